package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Reads Blood Pressure Measurements as the other Omron reading controller does.
 */
class RxBleOmron290TReadingController extends RxBleOmron9200TReadingController
{
    RxBleOmron290TReadingController(RxBleDevice device, BluetoothPeripheral peripheral)
    {
        super(device, peripheral);
    }
}
