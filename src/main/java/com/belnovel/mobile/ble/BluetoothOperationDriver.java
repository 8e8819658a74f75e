package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * One Bluetooth operation (a pairing or a reading) on one device, as the controller factory hands
 * it out. The outcome goes to the listener given to performOperation.
 */
interface BluetoothOperationDriver {

    void performOperation(BluetoothOperationListener listener) throws PackageAccessException;

    void cancelOperation();

    boolean operationInProgress();

    RxBleDevice getBluetoothDevice();

    BluetoothPeripheral getBluetoothPeripheral();

    void handleSuccess(BluetoothPeripheral peripheral, List<Record> records);

    void handleThrowable(Throwable throwable);
}
