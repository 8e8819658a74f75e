/*
 * Declares the GATT steps a caller runs on an RxAndroidBle device and connection: connecting,
 * bonding, service discovery, characteristic lookup by service and characteristic UUID strings,
 * reads, writes, and enabling indications or notifications. findCharacteristic is the only method
 * that returns a value; every other method returns void, so none of them hands its outcome back to
 * the caller.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

/**
 * GATT actions in callback style: each one subscribes on its own and reports through the
 * BluetoothConnectionListener hooks.
 */
interface BluetoothConnection {

    void belnovelConnectGatt(RxBleDevice rxBleDevice, boolean autoConnect);

    void createBond(RxBleDevice rxBleDevice, RxBleConnection connection);

    void discoverServices(RxBleDevice rxBleDevice, RxBleConnection connection);

    BluetoothGattCharacteristic findCharacteristic(RxBleConnection connection, String serviceUUID,
            String characteristicUUID);

    void readCharacteristic(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    void writeCharacteristic(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic, byte[] value);

    void setupIndication(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    void setupNotification(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    /**
     * The client characteristic configuration descriptor is the standard GATT descriptor through
     * which a client turns a characteristic's notifications or indications on.
     */
    void writeClientCharacteristicConfigurationDescriptorProperty(RxBleDevice device,
            RxBleConnection connection, BluetoothGattCharacteristic characteristic);
}
