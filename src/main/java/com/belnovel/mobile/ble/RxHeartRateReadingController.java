/*
 * Connects to the peripheral, finds the characteristic given by its 16-bit code and streams its
 * values for a bounded window, then reduces them to one heart-rate biometrics record. Connection,
 * service discovery, characteristic lookup and the characteristic action are chained with flatMap,
 * so each step starts only after the one before emits. Raw bytes are checked with isValidBytes and
 * parsed into BigDecimal values. Non-positive values are dropped and the rest sorted, so the
 * minimum, median and maximum can be read by index.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.TimeUnit;

class RxHeartRateReadingController extends RxBleReadingController {

    public RxHeartRateReadingController(final RxBleDevice device, final BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    Observable<Record> prepareRxDevice(final RxBleDevice rxBleDevice) {

        // Caps the collection window at 60 seconds: a timeout of 90 gives 60 and a timeout of 30
        // gives 30. The take below closes the stream after this many seconds even if values keep
        // arriving.
        final int secondsToScan = Math.min(bluetoothPeripheral.getReadingTimeoutInterval(), 60);

        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, ObservableSource<byte[]>>() {

                    @Override
                    public ObservableSource<byte[]> apply(final RxBleConnection rxBleConnection) throws Exception {

                        return discoverRxServices(rxBleDevice, rxBleConnection)
                                .flatMap(new Function<RxBleDeviceServices, ObservableSource<BluetoothGattCharacteristic>>() {
                                    @Override
                                    public ObservableSource<BluetoothGattCharacteristic> apply(RxBleDeviceServices rxBleDeviceServices) throws Exception {
                                        // The peripheral stores a 16-bit code, which is widened to
                                        // a full UUID before the lookup.
                                        return findRxCharacteristic(rxBleConnection,
                                                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                                    }
                                })
                                //perform the action
                                .flatMap(new Function<BluetoothGattCharacteristic, ObservableSource<byte[]>>() {
                                    @Override
                                    public ObservableSource<byte[]> apply(final BluetoothGattCharacteristic bluetoothGattCharacteristic) throws Exception {
                                        return doRxCharacteristicAction(rxBleDevice, rxBleConnection, bluetoothGattCharacteristic);
                                    }
                                });
                    }
                })
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(final byte[] bytes) throws Exception {
                        return isValidBytes(bytes);
                    }
                })
                .take(secondsToScan, TimeUnit.SECONDS)
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends byte[]>>() {
                    @Override
                    public ObservableSource<? extends byte[]> apply(final Throwable throwable) throws Exception {
                        // A disconnect during the window counts as a normal end, so values already
                        // gathered still reach the sorted list. Any other error is passed on and
                        // no record is produced.
                        if (throwable instanceof BleDisconnectedException) {
                            return Observable.empty();
                        }
                        return Observable.error(throwable);
                    }
                })
                .map(BLEStandard.HeartRateService.Measurement::parse)
                .filter(new Predicate<BigDecimal>() {
                    @Override
                    public boolean test(final BigDecimal bigDecimal) throws Exception {
                        // Zero or negative readings are removed so they can never become the
                        // minimum or resting value.
                        return bigDecimal.compareTo(BigDecimal.ZERO) > 0;
                    }
                })
                .toSortedList()
                .filter(new Predicate<List<BigDecimal>>() {
                    @Override
                    public boolean test(final List<BigDecimal> bigDecimals) throws Exception {
                        // toSortedList always emits a list, even an empty one. This filter turns
                        // an empty list into no record, so get(0) below is never called on an
                        // empty list.
                        return !bigDecimals.isEmpty();
                    }
                })
                .map(new Function<List<BigDecimal>, Record>() {
                    @Override
                    public Record apply(final List<BigDecimal> bigDecimals) throws Exception {
                        // For an even count this picks the upper middle: [60, 70, 80, 90] gives
                        // index 2, which is 80. For [60, 70, 80] it gives 70.
                        final BigDecimal median = bigDecimals.get(bigDecimals.size() / 2);
                        final BigDecimal max = bigDecimals.get(bigDecimals.size() - 1);
                        final BigDecimal min = bigDecimals.get(0);
                        final Biometrics biometrics = new Biometrics(bluetoothPeripheral);
                        // Resting and minimum heart rate are both set to the lowest value in the
                        // window.
                        biometrics.setRestingHeartrate(min);
                        biometrics.setMaxHeartRate(max);
                        biometrics.setMinHeartRate(min);
                        biometrics.setMedianHeartRate(median);
                        return biometrics;
                    }
                })
                .toObservable();
    }

    @Override
    Record parseRecord(byte[] bytes) {
        return null;
    }
}
