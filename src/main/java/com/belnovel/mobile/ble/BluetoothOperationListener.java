package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Told once how an operation of a BluetoothOperationDriver ended.
 */
interface BluetoothOperationListener {

    void onSuccess(BluetoothOperationDriver bluetoothController, List<Record> records);

    void onFail(BluetoothOperationDriver bluetoothController, BelnovelBluetoothException exception);
}
