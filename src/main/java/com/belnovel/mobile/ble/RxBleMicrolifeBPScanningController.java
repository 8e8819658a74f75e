package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;

/**
 * Pairs by bonding, as the standard peripherals do.
 */
class RxBleMicrolifeBPScanningController extends RxBleScanningController {

    RxBleMicrolifeBPScanningController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }
}
