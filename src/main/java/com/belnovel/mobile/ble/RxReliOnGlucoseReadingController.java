/*
 * Fetches up to the latest 20 glucose readings and emits them one at a time. It first asks the
 * meter for its record count, then requests records from a start index computed from that count.
 * If that range returns nothing, it asks again starting from 1. The count and range requests come
 * from the parent glucose controller.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;

class RxReliOnGlucoseReadingController extends RxBleGlucoseReadingController {

    RxReliOnGlucoseReadingController(final RxBleDevice rxBleDevice, final BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    Observable<BLEStandard.Glucose.GlucoseReading> getLast20Readings(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return getNumberOfRecords(rxBleDevice, rxBleConnection)
                .flatMap(new Function<Integer, SingleSource<? extends List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public SingleSource<? extends List<BLEStandard.Glucose.GlucoseReading>> apply(final Integer numberOfRecords) throws Exception {
                        // There are no readings on the meter
                        if (numberOfRecords == 0) {
                            return Single.just(Collections.<BLEStandard.Glucose.GlucoseReading>emptyList());
                        }
                        // 35 records give a start of 15, and 12 records give a start of 0. The
                        // value is passed as is to recordsGreaterThan.
                        final int start = numberOfRecords >= 20 ? numberOfRecords - 20 : 0;
                        // The nested flatMap means the fallback request is chosen only after the
                        // first range response has arrived.
                        return recordsGreaterThan(rxBleDevice, rxBleConnection, start)
                                .flatMap(new Function<List<BLEStandard.Glucose.GlucoseReading>, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>() {
                                    @Override
                                    public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final List<BLEStandard.Glucose.GlucoseReading> readings) throws Exception {
                                        // The fallback's result is used without a further check,
                                        // so if it is also empty the stream ends with no readings.
                                        if (readings.size() > 0) {
                                            // There are some readings and we are done fetching
                                            return Single.just(readings);
                                        }
                                        // Nothing came back for that range, so fall back to fetching from record 1
                                        return recordsGreaterThan(rxBleDevice, rxBleConnection, 1);
                                    }
                                });
                    }
                })
                .flatMapObservable(new Function<List<BLEStandard.Glucose.GlucoseReading>, ObservableSource<BLEStandard.Glucose.GlucoseReading>>() {
                    @Override
                    public ObservableSource<BLEStandard.Glucose.GlucoseReading> apply(final List<BLEStandard.Glucose.GlucoseReading> readings) throws Exception {
                        // Emits the readings in list order. An empty list completes with nothing.
                        return Observable.fromIterable(readings);
                    }
                });
    }
}
