package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

/**
 * Builds the Bluetooth peripherals for PeripheralFactory from the bundled list.
 */
class BLEPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral build(int peripheralID) {

        return BluetoothPeripheral.getPeripheralForID(peripheralID);
    }
}
