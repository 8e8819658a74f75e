/*
 * Handles a scale that uses the Welch Allyn reading flow, parsing each indication into a weight
 * record. Measurement and battery indications are registered together, though only the measurement
 * stream is passed on. The record stream stops at the first record whose timestamp is recent.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Predicate;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;

class ZewaScaleReadingController extends RxBleWelchAllynReadingController {

    ZewaScaleReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection rxBleConnection) {
        // takeUntil emits the matching record and then completes. A record stamped 5 or more
        // seconds in the past passes through and the stream keeps waiting, so it ends only on one
        // from the last 5 seconds.
        return super.handleConnection(rxBleConnection).takeUntil(new Predicate<Record>() {
            @Override
            public boolean test(@NonNull Record record) throws Exception {
                return DateTimeUtils.toInstant(record.getTimestamp()).isAfter(Instant.now().minusSeconds(5));
            }
        });
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return BaseWelchAllynController.parseWeight(bluetoothPeripheral, bytes);
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        // zip emits only after both registrations have produced their stream. The battery stream
        // is discarded, and if battery registration never emits, no measurement stream is
        // returned.
        return Observable.zip(registerForMeasurement(rxBleDevice, rxBleConnection), RxBleWelchAllynScaleReadingController.registerForBattery(rxBleConnection), new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(@NonNull Observable<byte[]> measurement, @NonNull Observable<byte[]> battery) throws Exception {
                return measurement;
            }
        });
    }
}
