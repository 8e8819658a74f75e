/*
 * Receives the result of each GATT step as a callback, and each callback names the device and
 * connection it belongs to. Connection, disconnection, service discovery, characteristic read and
 * write, and descriptor read and write events carry an int status. Bonding and
 * characteristic-changed events carry none.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

/**
 * GATT events reported by the BluetoothConnection actions.
 */
interface BluetoothConnectionListener {

    void onGattConnected(RxBleDevice device, RxBleConnection connection, int status);

    void onGattDisconnected(RxBleDevice device, RxBleConnection connection, int status);

    void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status);

    void onPeripheralBonded(RxBleDevice rxBleDevice, RxBleConnection connection);

    /**
     * Has no status parameter, unlike the characteristic read and write results below.
     */
    void onCharacteristicChanged(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorRead(RxBleDevice device, RxBleConnection connection,
            BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(RxBleDevice device, RxBleConnection connection,
            BluetoothGattDescriptor descriptor, int status);
}
