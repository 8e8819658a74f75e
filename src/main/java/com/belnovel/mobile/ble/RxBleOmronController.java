/*
 * Base flow for peripherals that send readings on their own after connecting. It sets up
 * current-time notifications, battery notifications and measurement indications. It rewrites the
 * peripheral clock when that clock is unparseable or more than ten minutes off. Each measurement
 * indication passes through the isValidBytes, parseRecord and isValidRecord hooks to become a
 * Record. The clock check runs alongside the measurement stream, so readings can arrive while the
 * time is being compared or written. A disconnect ends the record stream normally, while any other
 * error is passed on.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

abstract class RxBleOmronController extends RxBleController
{
    protected RxBleOmronController(@NonNull final RxBleDevice rxBleDevice,
                                   @NonNull final BluetoothPeripheral peripheral)
    {
        super(rxBleDevice, peripheral);
    }

    @Override
    protected Observable<Record> handleConnection(@NonNull final RxBleConnection connection)
    {
        // zip emits once each of the three setups has produced its stream. If any setup completes
        // without emitting, no records follow.
        return Observable.zip(registerTime(bluetoothDevice, connection),
                        registerBattery(bluetoothDevice, connection),
                        registerMeasurement(bluetoothDevice, connection),
                        new Function3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>()
                        {
                            @Override
                            public Observable<byte[]> apply(Observable<byte[]> timeNotifications,
                                                            Observable<byte[]> batteryNotifications,
                                                            Observable<byte[]> measurementNotifications)
                            {
                                // The time check is merged in as an item-less stream, so a write
                                // error other than the tolerated status also ends the record
                                // stream.
                                return measurementNotifications
                                        .mergeWith(updateTime(bluetoothDevice, connection, timeNotifications)
                                                .toObservable());
                            }
                        })
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>()
                {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> notifications) {
                        // Flattens the inner stream of raw measurement bytes into the outer chain.
                        return notifications;
                    }
                })
                .filter(new Predicate<byte[]>()
                {
                    @Override
                    public boolean test(byte[] bytes)
                    {
                        return isValidBytes(bytes);
                    }
                })
                .flatMapMaybe(new Function<byte[], Maybe<Record>>()
                {
                    @Override
                    public Maybe<Record> apply(final byte[] bytes)
                    {
                        // A null from parseRecord becomes an empty Maybe, so that indication is
                        // skipped instead of failing the stream.
                        return Maybe.fromCallable(() -> parseRecord(bytes));
                    }
                })
                .filter(new Predicate<Record>()
                {
                    @Override
                    public boolean test(Record record)
                    {
                        return isValidRecord(record);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Record>>()
                {
                    @Override
                    public ObservableSource<? extends Record> apply(Throwable throwable) {
                        // A disconnect turns into plain completion, so records already emitted
                        // stand and subscribers see no error.
                        if (throwable instanceof BleDisconnectedException) {
                            return Observable.empty();
                        } else {
                            return Observable.error(throwable);
                        }
                    }
                });
    }

    @NonNull
    Observable<Observable<byte[]>> registerBattery(@NonNull final RxBleDevice device,
                                                            @NonNull final RxBleConnection connection)
    {
        // The characteristic is looked up first and notifications are set up on the object found.
        // If the lookup completes empty, the zip in handleConnection completes without records.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid())
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>()
                {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                        return setupRxNotification(device, connection, characteristic);
                    }
                });
    }

    @NonNull
    Observable<Observable<byte[]>> registerMeasurement(@NonNull final RxBleDevice device,
                                                                @NonNull final RxBleConnection connection)
    {
        // The measurement characteristic comes from the peripheral's configured code and uses
        // indications, unlike the battery and time streams.
        return findRxCharacteristic(connection,
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>()
                {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndication(device, connection, characteristic);
                    }
                });
    }

    @NonNull
    Observable<Observable<byte[]>> registerTime(@NonNull final RxBleDevice device,
                                                        @NonNull final RxBleConnection connection)
    {
        // Subscribes by UUID string directly, without the lookup step used for battery and
        // measurement.
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B").toString());
    }

    @NonNull
    Completable updateTime(@NonNull final RxBleDevice device,
                                   @NonNull final RxBleConnection connection,
                                   @NonNull final Observable<byte[]> timeNotifications)
    {
        // Only the first time notification is compared; later ones are ignored.
        return timeNotifications
                .take(1)
                .flatMapCompletable(new Function<byte[], CompletableSource>()
                {
                    @Override
                    public CompletableSource apply(byte[] bytes)
                    {
                        final Date date = BLEStandard.DateTime.parseOrNull(0, bytes);

                        // The clock is left alone when it parses and lies within ten minutes of
                        // now in either direction, bounds included. A clock 12 minutes behind, or
                        // one that does not parse, triggers writeTime.
                        if(date != null &&
                                !DateTimeUtils.toInstant(date).isBefore(Instant.now().minus(10, ChronoUnit.MINUTES)) &&
                                !DateTimeUtils.toInstant(date).isAfter(Instant.now().plus(10, ChronoUnit.MINUTES)))
                        {
                            return Completable.complete();
                        }
                        else
                        {
                            return writeTime(device, connection);
                        }
                    }
                });
    }

    @NonNull
    Completable writeTime(@NonNull final RxBleDevice device,
                          @NonNull final RxBleConnection connection)
    {
        // Starts from the current-time bytes, padded or truncated to ten; the last three bytes are
        // overwritten below.
        final byte[] timeWrite = Arrays.copyOf(BLEStandard.CurrentTimeService.getCurrentTime(), 10);
        final Calendar calendar = Calendar.getInstance();
        // Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and mapping 0 to 7
        // gives Monday 1 through Sunday 7.
        byte day = (byte)(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        day = day == 0 ? 0x07 : day;
        // The next byte scales milliseconds to 1/256 s. For example, 500 ms gives 128, and 999 ms
        // gives 255, which the byte cast stores as -1.
        timeWrite[7] = day;
        // fractions of a second, in 1/256 s
        timeWrite[8] = (byte)(calendar.get(Calendar.MILLISECOND) * 256 / 1000);
        timeWrite[9] = 0x01; //Adjust Reason bitwise flags.
        //Bit0: manual time update
        //Bit1: ext ref time update
        //Bit2: change of time zone
        //Bit3: change of DST

        return writeRxCharacteristic(device, connection,
                CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid(), timeWrite)
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends byte[]>>()
                {
                    @Override
                    public SingleSource<? extends byte[]> apply(Throwable throwable)
                    {
                        // GATT status 128 on this write is logged and treated as done, so a
                        // refused clock update does not end the record stream. Every other error
                        // is passed on.
                        if(throwable instanceof BleGattException &&
                                ((BleGattException)throwable).getStatus() == 128)
                        {
                            BelnovelLog.w("Could not update time on the peripheral");
                            return Single.just(timeWrite);
                        }
                        else
                        {
                            return Single.error(throwable);
                        }
                    }
                })
                .ignoreElement();
    }
}
