/*
 * Reads a pulse oximeter entirely through RxPulseOxReadingController's handling; this subclass
 * adds no behaviour of its own.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads the standard Pulse Oximeter service.
 */
class ChoiceMmedSPO2ReadingController extends RxPulseOxReadingController {

    ChoiceMmedSPO2ReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
