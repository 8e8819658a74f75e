/*
 * Reads glucose records from a peripheral through the Record Access Control Point. It first sets
 * up subscriptions for measurement notifications, context notifications and RACP indications. It
 * then writes a command and collects everything that arrives before the first RACP response.
 * Measurements and contexts are joined by sequence number into GlucoseReadings, which are sorted
 * and returned as one list per command. handleConnection asks for the latest record and derives a
 * start sequence number from it to request up to the last 20 readings. It then turns each valid
 * reading into a Diabetes record stamped with device-info values. Each command builds its own
 * subscriptions through sendCommand, and the second command is started only from the first one's
 * result through flatMap.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.ble.BLEStandard.Glucose.GlucoseReading;
import com.belnovel.mobile.ble.BLEStandard.Glucose.GlucoseReadingComparator;
import com.belnovel.mobile.ble.BLEStandard.Glucose.Measurement;
import com.belnovel.mobile.ble.BLEStandard.Glucose.MeasurementContext;
import com.belnovel.mobile.ble.BLEStandard.Glucose.RecordAccessControlPoint;
import com.belnovel.mobile.ble.BLEStandard.Util;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Controller to sync readings from devices via the Glucose Service
 */
class RxBleGlucoseReadingController extends RxBleReadingController
{
    /**
     * Used both for writing commands and for receiving their indicated responses, in the string
     * form that the setup and write helpers take.
     */
    static final String RACP_UUID = CompatBluetoothUuid.getUUIDfrom16BitCode("2A52").toString();

    RxBleGlucoseReadingController(@NonNull final RxBleDevice device,
                                  @NonNull final BluetoothPeripheral peripheral)
    {
        super(device, peripheral);
        // These assign connection timing and retry fields inherited from RxBleReadingController;
        // nothing in this class reads them.
        delayBeforeCallingDiscoverSevicesInMs = 300;
        delayBeforeCallingConnectGatt = 200;
        numberOfGattConnectRetriesAllowed = 2;
    }

    /**
     * Joins each measurement with the context that has the same sequence number. A measurement
     * with no matching context gets null from Map.get and is still kept, while a context with no
     * matching measurement is dropped. The order follows the map's iteration, so sendCommand sorts
     * afterwards.
     */
    @NonNull
    private List<GlucoseReading> generateGlucoseReadings(@NonNull final Map<Integer, Measurement> measurements,
                                                         @NonNull final Map<Integer, MeasurementContext> contexts)
    {
        final List<GlucoseReading> readings = new ArrayList<>();
        for(Measurement measurement : measurements.values())
        {
            readings.add(new GlucoseReading(measurement, contexts.get(measurement.sequenceNumber)));
        }
        return readings;
    }

    /**
     * Parses each raw notification into a new Measurement object, so no instance is reused across
     * notifications.
     */
    @NonNull
    private Observable<Measurement> getMeasurement(@NonNull final Observable<byte[]> notification)
    {
        return notification.map(new Function<byte[], Measurement>() {
            @Override
            public Measurement apply(byte[] bytes) {
                final Measurement msg = new Measurement();
                Measurement.parse(bytes, msg);
                return msg;
            }
        });
    }

    /**
     * Same per-notification parsing as getMeasurement, applied to context notifications.
     */
    @NonNull
    private Observable<MeasurementContext> getMeasurementContext(@NonNull final Observable<byte[]> notification)
    {
        return notification.map(new Function<byte[], MeasurementContext>() {
            @Override
            public MeasurementContext apply(byte[] bytes) {
                final MeasurementContext msg = new MeasurementContext();
                MeasurementContext.parse(bytes, msg);
                return msg;
            }
        });
    }

    /**
     * Runs one RACP command end to end. It takes the collecting Single from setupReadings and zips
     * it with the write, so the result is the sorted list once collection has ended and the write
     * has succeeded; either failing fails the command.
     */
    @NonNull
    private Single<List<GlucoseReading>> sendCommand(@NonNull final RxBleDevice device,
                                                     @NonNull final RxBleConnection connection,
                                                     @NonNull final byte[] command)
    {
        return setupReadings(device, connection)
                .flatMapSingle(new Function<Single<List<GlucoseReading>>, SingleSource<List<GlucoseReading>>>() {
                    @Override
                    public SingleSource<List<GlucoseReading>> apply(Single<List<GlucoseReading>> listSingle)
                            throws Exception {
                        // Single.zip subscribes its sources in order, so the collectors are
                        // already listening when the command is written and early notifications
                        // are not missed.
                        return Single.zip(listSingle,
                                writeCommand(device, connection, command),
                                new BiFunction<List<GlucoseReading>, byte[], List<GlucoseReading>>() {
                                    @Override
                                    public List<GlucoseReading> apply(List<GlucoseReading> glucoseReadings, byte[] bytes) {
                                        // Sorts in place with GlucoseReadingComparator because the
                                        // list arrives in hash-map iteration order.
                                        Collections.sort(glucoseReadings, new GlucoseReadingComparator());
                                        return glucoseReadings;
                                    }
                                });
                    }
                })
                .firstOrError();
    }

    @NonNull
    private Observable<Observable<MeasurementContext>> setupContext(@NonNull final RxBleDevice device,
                                                                    @NonNull final RxBleConnection connection)
    {
        // Context notifications are optional. If their setup fails, an empty stream is used
        // instead, so the context map comes out empty and readings carry no context rather than
        // the whole command failing.
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A34").toString())
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Observable<byte[]>>>() {
                    @Override
                    public ObservableSource<? extends Observable<byte[]>> apply(Throwable throwable) throws Exception {
                        return Observable.just(Observable.<byte[]>empty());
                    }
                })
                .map(new Function<Observable<byte[]>, Observable<MeasurementContext>>(){
                    @Override
                    public Observable<MeasurementContext> apply(Observable<byte[]> observable) throws Exception {
                        return getMeasurementContext(observable);
                    }
                });
    }

    @NonNull
    private Observable<Observable<Measurement>> setupMeasurement(@NonNull final RxBleDevice device,
                                                                 @NonNull final RxBleConnection connection)
    {
        // Unlike the context setup, a failure here is not caught and fails the command.
        return setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A18").toString())
                .map(new Function<Observable<byte[]>, Observable<Measurement>>(){
                    @Override
                    public Observable<Measurement> apply(Observable<byte[]> observable) throws Exception {
                        return getMeasurement(observable);
                    }
                });
    }

    @NonNull
    private Observable<Observable<RACPResponse>> setupRacpIndication(@NonNull final RxBleDevice device,
                                                                     @NonNull final RxBleConnection connection)
    {
        // Turns RACP indications into response codes; setupReadings ends collection at the first
        // of them.
        return setupRxIndication(device, connection, RACP_UUID)
                .map(new Function<Observable<byte[]>, Observable<RACPResponse>>() {
                    @Override
                    public Observable<RACPResponse> apply(Observable<byte[]> indication) {
                        return indication.map(new Function<byte[], RACPResponse>() {
                            @Override
                            public RACPResponse apply(byte[] bytes) {
                                // The response code is read from byte 3, and any value without a
                                // case maps to Unknown. A payload shorter than four bytes throws
                                // ArrayIndexOutOfBoundsException inside the stream.
                                switch (bytes[3]) {
                                    case 0x1: // Success
                                        return RACPResponse.Success;
                                    case 0x2: // Op Code not supported
                                        return RACPResponse.OpCodeNotSupported;
                                    case 0x3: // Invalid Operator
                                        return RACPResponse.InvalidOperator;
                                    case 0x4:
                                        return RACPResponse.OperatorNotSupported;
                                    case 0x5:
                                        return RACPResponse.InvalidOperand;
                                    case 0x6:
                                        return RACPResponse.NoReadings;
                                    case 0x7:
                                        return RACPResponse.AbortUnsuccessful;
                                    case 0x8:
                                        return RACPResponse.ProcedureNotCompleted;
                                    case 0x9:
                                        return RACPResponse.OperandNotSupported;
                                    default:
                                        return RACPResponse.Unknown;
                                }
                            }
                        }).doOnNext(new Consumer<RACPResponse>() {
                            @Override
                            public void accept(RACPResponse response) {
                                // NoReadings is treated like Success and not logged;
                                // getLast20Readings deals with an empty result itself.
                                if(response != RACPResponse.Success && response != RACPResponse.NoReadings)
                                {
                                    BelnovelLog.w("Non Success RACP response received: %s", response.getMessage());
                                }
                            }
                        });
                    }
                });
    }

    @NonNull
    private Observable<Single<List<GlucoseReading>>> setupReadings(@NonNull final RxBleDevice device,
                                                                   @NonNull final RxBleConnection connection)
    {
        // combineLatest emits only after all three subscriptions have been set up, handing back
        // one collecting Single per combination for sendCommand to subscribe to.
        return Observable.combineLatest(
                setupMeasurement(device, connection),
                setupContext(device, connection),
                setupRacpIndication(device, connection),
                new Function3<
                        Observable<Measurement>,
                        Observable<MeasurementContext>,
                        Observable<RACPResponse>,
                        Single<List<GlucoseReading>>>()
                {
                    @Override
                    public Single<List<GlucoseReading>> apply(Observable<Measurement> measurementObservable,
                                                              Observable<MeasurementContext> measurementContextObservable,
                                                              final Observable<RACPResponse> racpResponseObservable) {
                        // Both collectors are zipped, so the list is built only when both maps are
                        // ready. toMap keys each item by sequence number, and a repeated sequence
                        // number keeps the later item.
                        return Single.zip(
                            measurementObservable
                                    .takeUntil(racpResponseObservable.take(1))
                                    .toMap(new Function<Measurement, Integer>() {
                                        @Override
                                        public Integer apply(Measurement message) {
                                            return message.sequenceNumber;
                                        }
                                    }),
                            measurementContextObservable
                                    .takeUntil(racpResponseObservable.take(1))
                                    .toMap(new Function<MeasurementContext, Integer>() {
                                        @Override
                                        public Integer apply(MeasurementContext message) {
                                            return message.sequenceNumber;
                                        }
                                    }),
                            new BiFunction<Map<Integer, Measurement>, Map<Integer, MeasurementContext>, List<GlucoseReading>>() {
                                @Override
                                public List<GlucoseReading> apply(Map<Integer, Measurement> measurements,
                                                                  Map<Integer, MeasurementContext> measurementContexts) {
                                    return generateGlucoseReadings(measurements, measurementContexts);
                                }
                            });
                    }
                });
    }

    @NonNull
    private Single<byte[]> writeCommand(@NonNull final RxBleDevice device,
                                        @NonNull final RxBleConnection connection,
                                        @NonNull final byte[] command)
    {
        // Only the first write result is taken; sendCommand's zip ignores its bytes.
        return writeRxCharacteristic(device, connection, RACP_UUID, command).firstOrError();
    }

    /**
     * Emits up to the last 20 readings one at a time, or nothing if the peripheral returns no
     * latest record.
     */
    @NonNull
    Observable<GlucoseReading> getLast20Readings(@NonNull final RxBleDevice device,
                                                 @NonNull final RxBleConnection connection)
    {
        return latestRecord(device, connection)
                .flatMap(new Function<GlucoseReading, Maybe<List<GlucoseReading>>>() {
                    @Override
                    public Maybe<List<GlucoseReading>> apply(final GlucoseReading message) {
                        // The requested range includes start. A latest sequence number of 57 gives
                        // start 38, which asks for 38 through 57, twenty records; a latest of 12
                        // gives -7, which is clamped to 0.
                        int start = Math.max(message.sequenceNumber - 19, 0);
                        return recordsGreaterThan(device, connection, start)
                                .flatMap(new Function<List<GlucoseReading>, SingleSource<List<GlucoseReading>>>() {
                                    @Override
                                    public SingleSource<List<GlucoseReading>> apply(List<GlucoseReading> readings) {
                                        if(readings.size() > 0)
                                        {
                                            return Single.just(readings);
                                        }
                                        else
                                        {
                                            // nothing came back for that range,
                                            // try to fetch all readings in that case
                                            return recordsGreaterThan(device, connection, 1);
                                        }
                                    }
                                })
                                .toMaybe();
                    }
                })
                .switchIfEmpty(Single.just(Collections.<GlucoseReading>emptyList()))
                .flatMapObservable(new Function<List<GlucoseReading>, ObservableSource<GlucoseReading>>() {
                    @Override
                    public ObservableSource<GlucoseReading> apply(List<GlucoseReading> readings) {
                        return Observable.fromIterable(readings);
                    }
                });
    }

    @NonNull
    Single<Integer> getNumberOfRecords(@NonNull final RxBleDevice device,
                                       @NonNull final RxBleConnection connection)
    {
        // Subscribes to RACP indications before writing the stored-record count request. The write
        // is merged in as a completion-only stream, so its result bytes never reach the filter.
        return setupRxIndication(device, connection, RACP_UUID)
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> response) {
                        return response
                                .mergeWith(writeCommand(device, connection, RecordAccessControlPoint.getNumberOfStoredRecords()).ignoreElement())
                                .filter(new Predicate<byte[]>() {
                                    @Override
                                    public boolean test(byte[] bytes) {
                                        // Keeps only responses whose first byte is 5; any other
                                        // indication on this characteristic is skipped.
                                        return bytes[0] == 5;
                                    }
                                });
                    }
                })
                .map(new Function<byte[], Integer>() {
                    @Override
                    public Integer apply(byte[] bytes) {
                        // The count is read as an unsigned 16-bit field starting at byte 2 and
                        // converted to an int.
                        return Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT16, 2).intValue();
                    }
                })
                .take(1)
                .firstOrError();
    }

    @Override
    protected Observable<Record> handleConnection(@NonNull final RxBleConnection connection)
    {
        // combineLatest pairs every valid reading with the device-info map, so each reading yields
        // one Record once device info has been read. An error from either side ends the stream
        // with that error.
        return Observable.combineLatest(
                readDeviceInfo(bluetoothDevice, connection).toObservable(),
                getLast20Readings(bluetoothDevice, connection)
                        .filter(new Predicate<GlucoseReading>() {
                                    @Override
                                    public boolean test(GlucoseReading reading) {
                                        return reading.isValid();
                                    }
                                }),
                new BiFunction<Map<String, String>, GlucoseReading, Record>()
                {
                    @Override public Record apply(Map<String, String> map, GlucoseReading message)
                    {
                        final Diabetes record = message.toRecord(bluetoothPeripheral);
                        // Device-info values are looked up by characteristic code, and a missing
                        // entry gives null.
                        final String serialNumber = map.get("2A25");

                        try
                        {
                            // The id is built from serial number and sequence number. For example,
                            // serial ABC and sequence 42 give "ABC-42", and a null serial formats
                            // as "null-42".
                            record.setHashedActivityId(String.format("%s-%s", serialNumber, message.sequenceNumber));
                            // Also stores, under deprecated_activity_ids, an id built the same way
                            // from the MAC address and hashed with Record.getHashedString.
                            record.getExtras().put("deprecated_activity_ids",
                                    new String[]{ Record.getHashedString(String.format("%s-%s",
                                            bluetoothDevice.getMacAddress(), message.sequenceNumber))});

                            // Extra source metadata is set only for peripheral IDs of 1000 and
                            // above. Objects.toString turns missing values into empty strings.
                            if(bluetoothPeripheral.getPeripheralID() >= 1000)
                            {
                                record.setSourcePeripheral(map.get("2A24"));
                                record.setOriginalSource(map.get("2A29"));
                                record.getExtras().put("advertised_name", Objects.toString(bluetoothDevice.getName(), ""));
                                record.getExtras().put("serial_number", Objects.toString(serialNumber, ""));
                                record.getExtras().put("firmware_version", Objects.toString(map.get("2A26"), ""));
                            }
                        }
                        catch(NoSuchAlgorithmException e)
                        {
                            // A missing hash algorithm is only logged. The record is still
                            // returned with whatever fields were set before the exception.
                            BelnovelLog.w(e.getMessage());
                        }

                        return record;
                    }
                });
    }

    @Override
    @Nullable
    Record parseRecord(@NonNull byte[] bytes)
    {
        return null;
    }

    @NonNull
    Maybe<GlucoseReading> latestRecord(@NonNull final RxBleDevice device,
                                       @NonNull final RxBleConnection connection)
    {
        // Takes the first reading of the sorted list returned for the latest-record command; an
        // empty list gives an empty Maybe.
        return sendCommand(device, connection, RecordAccessControlPoint.getLatestRecordCommand())
                .flatMapMaybe(new Function<List<GlucoseReading>, MaybeSource<? extends GlucoseReading>>() {
                    @Override
                    public MaybeSource<? extends GlucoseReading> apply(List<GlucoseReading> list) {
                        return Observable.fromIterable(list).firstElement();
                    }
                });
    }

    @NonNull
    protected Single<List<GlucoseReading>> recordsGreaterThan(@NonNull final RxBleDevice device,
                                                              @NonNull final RxBleConnection connection,
                                                              int start)
    {
        // Asks for every record whose sequence number is at least start, returned sorted.
        return sendCommand(device, connection, RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(start));
    }

    /**
     * Pairs each RACP response code with the message used in the warning log.
     */
    private enum RACPResponse
    {
        Unknown("Unknown Response code"),
        Success("Success"),
        OpCodeNotSupported("Op Code is not supported"),
        InvalidOperator("Invalid Operator"),
        OperatorNotSupported("Operator not supported"),
        InvalidOperand("Invalid Operand"),
        NoReadings("No readings"),
        AbortUnsuccessful("Abort unsuccessful"),
        ProcedureNotCompleted("Procedure did not complete"),
        OperandNotSupported("Operand is not supported");

        private final String message;

        RACPResponse(String message)
        {
            this.message = message;
        }

        String getMessage()
        {
            return this.message;
        }
    }
}
