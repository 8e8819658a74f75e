/*
 * Reads a scale entirely through RxWeightScaleController's Weight Measurement handling; this
 * subclass adds no behaviour of its own.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads the standard Weight Scale service.
 */
class ChoiceMMedScaleReadingController extends RxWeightScaleController {

    ChoiceMMedScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
