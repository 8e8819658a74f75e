/*
 * Reads standard blood-pressure measurements. It finds the peripheral's characteristic and runs
 * the inherited characteristic action on it. Payloads of at least 5 bytes are parsed into
 * measurement objects, invalid measurements are dropped, and the rest are converted to records. A
 * disconnect ends the stream normally, and every other error is passed on.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

class RxBloodPressureReadingController extends RxBleReadingController {

    protected RxBloodPressureReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        return findRxCharacteristic(connection, bluetoothPeripheral.getCharacteristic())
                .flatMap(bluetoothGattCharacteristic ->
                        doRxCharacteristicAction(bluetoothDevice, connection, bluetoothGattCharacteristic))
                .filter(this::isValidBytes)
                .map(this::parseMeasurement)
                .filter(BLEStandard.BloodPressureService.Measurement::isValid)
                .map(measurement -> measurement.toRecord(bluetoothPeripheral))
                .cast(Record.class)
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof BleDisconnectedException) {
                        return Observable.empty();
                    }
                    return Observable.error(throwable);
                });
    }

    @Override
    protected Boolean isValidBytes(byte[] data) {
        // Payloads that are null or shorter than 5 bytes are rejected before parsing.
        return (data != null && data.length >= 5);
    }

    BLEStandard.BloodPressureService.Measurement parseMeasurement(byte[] data) {
        // parse fills the fresh instance passed to it, so a new object is created for every
        // payload.
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(data, measurement);
        return measurement;
    }

    @Override
    Record parseRecord(byte[] data) {
        // Records here come from parseMeasurement, so this override is not used by
        // handleConnection.
        return null;
    }
}
