package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Told, on the main thread, how a pairing or reading of a BluetoothPeripheralController goes.
 */
public interface BluetoothPeripheralControllerListener {

    /**
     * The device of the peripheral was found and the operation on it starts.
     */
    void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * The operation ended with these records.
     *
     * @return true to have the records submitted to the current session
     */
    boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);

    void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);
}
