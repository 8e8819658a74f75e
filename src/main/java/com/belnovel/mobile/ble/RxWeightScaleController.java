/*
 * Keeps only the first record of the inherited connection handling, decoding each value as a
 * Weight Measurement.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * Reads one Weight Measurement (0x2A9D) of the Weight Scale service.
 */
class RxWeightScaleController extends RxBleReadingController {

    RxWeightScaleController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        // take(1) ends the stream after one record, so each connection yields a single reading.
        return super.handleConnection(connection).take(1);
    }

    @Override
    Boolean isValidBytes(byte[] data) {
        // Three bytes are the minimum Measurement: one flags byte and a 16-bit weight. A value
        // whose weight does not decode is rejected.
        return data != null && data.length >= 3 && BLEStandard.WeightService.Measurement.parse(data).weight != null;
    }

    @Override
    Record parseRecord(byte[] data) {
        return BLEStandard.WeightService.Measurement.parse(data).toRecord(bluetoothPeripheral);
    }
}
