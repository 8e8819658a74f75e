package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * The Bluetooth client is in a state in which the operation cannot run.
 */
class BluetoothStateException extends Exception {

    private final RxBleClient.State state;

    BluetoothStateException(RxBleClient.State state) {

        super("Bluetooth client state: " + state);
        this.state = state;
    }

    RxBleClient.State getState() {

        return state;
    }
}
