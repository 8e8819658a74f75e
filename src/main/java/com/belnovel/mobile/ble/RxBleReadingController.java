package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Base for controllers that connect to a peripheral to read its records.
 */
abstract class RxBleReadingController extends RxBleController
{
    protected RxBleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral)
    {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected ControllerMode operation()
    {
        return ControllerMode.READ;
    }
}
