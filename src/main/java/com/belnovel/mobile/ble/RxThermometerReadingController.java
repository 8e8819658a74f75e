/*
 * Keeps only the first record of the inherited connection handling, decoding each value as a
 * Health Thermometer Measurement.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * Reads one Temperature Measurement (0x2A1C) of the Health Thermometer service.
 */
class RxThermometerReadingController extends RxBleReadingController {

    RxThermometerReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        // take(1) ends the stream after one record, so each connection yields a single reading.
        return super.handleConnection(connection).take(1);
    }

    @Override
    Boolean isValidBytes(byte[] data) {
        // Five bytes are the minimum Measurement: one flags byte and a 4-byte FLOAT temperature. A
        // value whose temperature does not decode is rejected.
        return data != null && data.length >= 5 && new BLEStandard.HealthThermometer.Measurement(data).temperature != null;
    }

    @Override
    Record parseRecord(byte[] data) {
        return new BLEStandard.HealthThermometer.Measurement(data).toRecord(bluetoothPeripheral);
    }
}
