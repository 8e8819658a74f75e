/*
 * Reads a pulse oximeter entirely through RxPulseOxReadingController's handling; this subclass
 * adds no behaviour of its own.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads the standard Pulse Oximeter service.
 */
class RxZewaPulseOxReadingController extends RxPulseOxReadingController {

    RxZewaPulseOxReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
