/*
 * Reads a blood pressure monitor entirely through RxBloodPressureReadingController's handling;
 * this subclass adds no behaviour of its own.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads the standard Blood Pressure service.
 */
class ForaCareBPReadingController extends RxBloodPressureReadingController {

    ForaCareBPReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
