package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads the standard Glucose service through its Record Access Control Point.
 */
class ForaCareGlucoseReadingController extends RxBleGlucoseReadingController {

    ForaCareGlucoseReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
