/*
 * Base controller for scan-mode peripherals. After service discovery it creates a bond only when
 * the peripheral requires pairing and the device is not already in the bonded list. Otherwise it
 * goes straight to the bonded path.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

class BluetoothScanningController extends BluetoothController {

    protected BluetoothScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status) {
        if (bluetoothPeripheral.requiresPairing() && !existsInBondedList(device)) {
            createBond(device, connection);
        } else {
            onPeripheralBonded(device, connection);
        }
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

}
