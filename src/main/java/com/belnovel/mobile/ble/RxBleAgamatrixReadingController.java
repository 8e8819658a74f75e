/*
 * Downloads glucose readings from a meter over BLE, first unlocking it with a license read from
 * the app's assets when the meter asks for one. handleConnection runs the steps one after another:
 * authorization, setting the meter clock, reading display settings, reading device info, then
 * fetching readings newer than a per-device anchor kept through BLESharedPrefsManager. After each
 * download the anchor is moved forward, so the next connection asks only for newer sequence
 * numbers. Each valid reading becomes a Record whose activity id joins the device-info value under
 * "2A25" with the reading's sequence number.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

class RxBleAgamatrixReadingController extends RxBleGlucoseReadingController {
    /**
     * In the first byte of the feature characteristic, bit 0 means a license must be written. In
     * the first byte of the control characteristic, bit 0 means the meter is already waiting for
     * one. The control characteristic also takes the 0x00 reset and 0xDC disconnect writes.
     */
    protected static final UUID AUTH_CONTROL_CHAR_UUID = UUID.fromString("5d90e5d2-e240-4503-a824-19b1eeab6b87");
    protected static final UUID AUTH_FEATURE_CHAR_UUID = UUID.fromString("ca312059-b749-466d-9fc2-3b23f03bd3c4");
    protected static final UUID AUTH_DATA_UUID = UUID.fromString("521cd437-67bb-4acc-9ff8-d2d39c5ca158");
    /**
     * Receives the 9-byte clock packet built in writeCustomTime.
     */
    protected static final UUID CUSTOM_TIME_CHAR_UUID = UUID.fromString("5ec7ec13-0479-47fc-9d97-01e17afb4642");
    /**
     * Only bit 0 of the first byte of each of these three settings characteristics is decoded, in
     * AgamatrixSettings.
     */
    protected static final UUID CUSTOM_SETTINGS_DATE_UUID = UUID.fromString("783f700c-8152-4ea2-9a80-3cbd51c50a40");
    protected static final UUID CUSTOM_SETTINGS_TIME_UUID = UUID.fromString("c909a031-f513-4e21-8c2d-817c9fc2e46b");
    protected static final UUID CUSTOM_SETTINGS_UNIT_UUID = UUID.fromString("9a14aa21-3907-456a-a43d-3387de01a02a");

    /**
     * Used only to open the license asset in readLicense.
     */
    private final Context context;
    private final String licenseFilename;

    /**
     * Uses the default license asset name and allows one GATT connect retry, so performOperation
     * makes at most two connection attempts. The retry count is set only here, after delegation,
     * so the four-argument constructor keeps the inherited value.
     */
    protected RxBleAgamatrixReadingController(Context context, RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        this(context, bluetoothDevice, bluetoothPeripheral, "agamatrix.license");
        numberOfGattConnectRetriesAllowed = 1;
    }

    protected RxBleAgamatrixReadingController(Context context, RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral, String licenseFilename) {
        super(bluetoothDevice, bluetoothPeripheral);
        this.context = context;
        this.licenseFilename = licenseFilename;
    }

    /**
     * Reads the feature characteristic and checks bit 0 of its first byte. For example, 0x03
     * triggers a reset followed by a license write, while 0x02 completes without writing. An empty
     * read throws inside apply, which fails the returned Completable.
     */
    Completable handleAuthorization(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {

        return readRxCharacteristic(rxBleDevice, rxBleConnection, AUTH_FEATURE_CHAR_UUID)
                .flatMapCompletable(new Function<byte[], CompletableSource>() {
                    @Override
                    public CompletableSource apply(byte[] authFeaturesBytes) throws Exception {
                        boolean shouldUpdateLicense = (authFeaturesBytes[0] & 0x01) == 0x01; // check if bit 0 set
                        // The reset must finish before the license is written, because andThen
                        // subscribes to updateAuthorization only after resetAuthorization
                        // completes.
                        return shouldUpdateLicense ? resetAuthorization(rxBleDevice, rxBleConnection).andThen(updateAuthorization(rxBleDevice, rxBleConnection)) : Completable.complete();
                    }
                });
    }

    /**
     * Writes 0x00 to the control characteristic only when bit 0 of its first byte is clear. If the
     * meter already reports that it is waiting for a license, nothing is written. The bytes
     * returned by the write are discarded.
     */
    private Completable resetAuthorization(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return readRxCharacteristic(rxBleDevice, rxBleConnection, AUTH_CONTROL_CHAR_UUID)
                .flatMapCompletable(new Function<byte[], CompletableSource>() {
                    @Override
                    public CompletableSource apply(byte[] authControlBytes) throws Exception {
                        boolean isAlreadyWaitingForLicense = (authControlBytes[0] & 0x01) != 0x00;
                        return isAlreadyWaitingForLicense ? Completable.complete() : writeRxCharacteristic(rxBleDevice, rxBleConnection, AUTH_CONTROL_CHAR_UUID, new byte[]{0x00})
                                .ignoreElement();
                    }
                });
    }

    /**
     * Reads the license asset as UTF-8 text and joins its lines with no separator, so line breaks
     * in the file are dropped before the hex is turned into bytes. Any failure while opening or
     * reading the asset is delivered as the Single's error.
     */
    private Single<byte[]> readLicense()
    {
        return Single.create(new SingleOnSubscribe<String>()
        {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception
            {
                try
                {
                    InputStream inputStream = context.getAssets()
                            .open(licenseFilename);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        out.append(line);
                    }

                    reader.close();

                    emitter.onSuccess(out.toString());
                } catch (Throwable t)
                {
                    emitter.onError(t);
                }
            }
        }).map(new Function<String, byte[]>()
        {
            @Override
            public byte[] apply(String contents) throws Exception
            {
                return ByteUtil.hexStringToByteArray(contents);
            }
        });
    }

    /**
     * Sends the whole decoded license in a single write to the auth data characteristic. A failure
     * to read the license fails this step before anything is written.
     */
    private Completable updateAuthorization(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return readLicense()
                .flatMap(new Function<byte[], SingleSource<?>>() {
                    @Override
                    public SingleSource<?> apply(byte[] license) throws Exception {
                        return writeRxCharacteristic(rxBleDevice, rxBleConnection, AUTH_DATA_UUID, license);
                    }
                })
                .ignoreElement();
    }

    /**
     * Each step starts only after the previous one completes, and any error ends the chain, so no
     * readings are fetched unless authorization and the clock write succeed. The settings result
     * is discarded; only the device-info map is carried forward.
     */
    @Override
    protected Observable<Record> handleConnection(final RxBleConnection rxBleConnection) {
        return handleAuthorization(bluetoothDevice, rxBleConnection)
                .andThen(writeCustomTime(bluetoothDevice, rxBleConnection))
                .andThen(readSettings(bluetoothDevice, rxBleConnection).ignoreElement())
                .andThen(readDeviceInfo(bluetoothDevice, rxBleConnection))
                .flatMapObservable(new Function<Map<String, String>, ObservableSource<Record>>() {
                    @Override
                    public ObservableSource<Record> apply(final Map<String, String> map) {
                        return retrieveReadings(bluetoothDevice, rxBleConnection)
                                .doOnSuccess(new Consumer<List<BLEStandard.Glucose.GlucoseReading>>() {
                                    @Override
                                    public void accept(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings) throws Exception {
                                        // The anchor is saved only for a non-empty list, using the
                                        // first reading's sequence number plus one. For example, a
                                        // first reading numbered 41 saves 42, unless saveAnchor
                                        // finds a larger value already stored.
                                        if (!glucoseReadings.isEmpty()) {
                                            saveAnchor(bluetoothDevice.getMacAddress(), glucoseReadings.get(0).sequenceNumber + 1);
                                        }
                                    }
                                })
                                .flatMapObservable(new Function<List<BLEStandard.Glucose.GlucoseReading>, ObservableSource<Record>>() {
                                    @Override
                                    public ObservableSource<Record> apply(List<BLEStandard.Glucose.GlucoseReading> glucoseReadings) throws Exception {
                                        // Invalid readings are filtered out only after the anchor
                                        // has been saved, so they still move the anchor forward.
                                        return Observable.fromIterable(glucoseReadings)
                                                .filter(BLEStandard.Glucose.GlucoseReading::isValid)
                                                .map(new Function<BLEStandard.Glucose.GlucoseReading, Record>() {
                                                    @Override
                                                    public Record apply(BLEStandard.Glucose.GlucoseReading reading) throws Exception {
                                                        Record record = reading.toRecord(bluetoothPeripheral);
                                                        // For example, a serial "ABC" and sequence number 41
                                                        // give "ABC-41". If the map has no "2A25" entry,
                                                        // String.format writes "null" in its place.
                                                        record.setHashedActivityId(String.format("%s-%s", map.get("2A25"),
                                                                reading.sequenceNumber));
                                                        return record;
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Reads the stored anchor only when subscribed, not when the Single is built. If the
     * subscriber has already disposed, nothing is emitted.
     */
    private Single<Integer> getAnchor(final String bluetoothMacAddress)
    {
        return Single.create(new SingleOnSubscribe<Integer>()
        {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception
            {
                if(!emitter.isDisposed())
                {
                    emitter.onSuccess(BLESharedPrefsManager.getAnchorForDevice(bluetoothMacAddress));
                }
            }
        });
    }

    private Single<List<BLEStandard.Glucose.GlucoseReading>> retrieveReadings(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return getAnchor(rxBleDevice.getMacAddress())
                .flatMap(new Function<Integer, SingleSource<List<BLEStandard.Glucose.GlucoseReading>>>() {
                    @Override
                    public SingleSource<List<BLEStandard.Glucose.GlucoseReading>> apply(final Integer anchor) throws Exception {
                        // A negative stored anchor skips the download and yields an empty list,
                        // which leaves the anchor unchanged. Zero or more requests records with
                        // higher sequence numbers.
                        if (anchor >= 0) {
                            return recordsGreaterThan(rxBleDevice, rxBleConnection, anchor);
                        } else {
                            return Single.just(Collections.<BLEStandard.Glucose.GlucoseReading>emptyList());
                        }
                    }
                });
    }

    /**
     * Taking the maximum stops the anchor from moving backwards. For example, with 50 stored and
     * 42 passed in, 50 is kept.
     */
    private void saveAnchor(final String bluetoothMacAddress, final int anchor) {
        BLESharedPrefsManager.saveAnchorForDevice(bluetoothMacAddress, Math.max(BLESharedPrefsManager.getAnchorForDevice(bluetoothMacAddress), anchor));
    }

    /**
     * The three reads are combined by zip, so one failed read fails the whole settings result.
     */
    Single<AgamatrixSettings> readSettings(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return Single.zip(readRxCharacteristic(rxBleDevice, rxBleConnection, CUSTOM_SETTINGS_DATE_UUID),
                readRxCharacteristic(rxBleDevice, rxBleConnection, CUSTOM_SETTINGS_TIME_UUID),
                readRxCharacteristic(rxBleDevice, rxBleConnection, CUSTOM_SETTINGS_UNIT_UUID),
                new Function3<byte[], byte[], byte[], AgamatrixSettings>() {
                    @Override
                    public AgamatrixSettings apply(byte[] dateBytes, byte[] timeBytes, byte[] unitBytes) throws Exception {
                        return new AgamatrixSettings(dateBytes, timeBytes, unitBytes);
                    }
                });
    }

    Completable writeCustomTime(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        // Packet layout: the GMT year as a little-endian short, then one byte each for month, day,
        // hour, minute and second, then the default zone's UTC offset in minutes as a
        // little-endian short, 2+5+2 = 9 bytes. For example, UTC+5:30 gives 330. The offset comes
        // from a second now() call in the default zone, not from the GMT value.
        final ZonedDateTime now = ZonedDateTime.now(ZoneId.of("GMT"));
        final byte[] timeBytes = ByteBuffer.allocate(9)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) now.getYear())
                .put((byte) now.getMonthValue())
                .put((byte) now.getDayOfMonth())
                .put((byte) now.getHour())
                .put((byte) now.getMinute())
                .put((byte) now.getSecond())
                .putShort((short) (ZonedDateTime.now().getOffset().getTotalSeconds() / 60))
                .array();
        return writeRxCharacteristic(rxBleDevice, rxBleConnection, CUSTOM_TIME_CHAR_UUID, timeBytes)
                .ignoreElement();
    }

    Completable writeDisconnect(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        // A failed write is replaced by the same byte array, so this Completable completes even
        // when the disconnect command cannot be delivered.
        return writeRxCharacteristic(rxBleDevice, rxBleConnection, AUTH_CONTROL_CHAR_UUID, new byte[]{(byte) 0xDC})
                .onErrorReturnItem(new byte[]{(byte) 0xDC})
                .ignoreElement();
    }

    /**
     * Decodes bit 0 of the first byte of each settings read. For example, 0x01 gives mg/dL,
     * month-first dates and a 12-hour clock, while 0x00 gives mmol/L, day-first dates and a
     * 24-hour clock. An empty array throws in the constructor, which fails the zip in
     * readSettings.
     */
    protected static final class AgamatrixSettings {
        enum Unit {
            MGDL, MMOL
        }

        enum DateFormat {
            DDMM, MMDD
        }

        enum TimeFormat {
            h24, h12
        }

        private final Unit glucoseUnit;
        private final DateFormat dateFormat;
        private final TimeFormat timeFormat;

        AgamatrixSettings(byte[] dateBytes, byte[] timeBytes, byte[] unitBytes) {
            if ((unitBytes[0] & 0x01) != 0x00) {
                this.glucoseUnit = Unit.MGDL;
            } else {
                this.glucoseUnit = Unit.MMOL;
            }

            if ((dateBytes[0] & 0x01) != 0x00) {
                this.dateFormat = DateFormat.MMDD;
            } else {
                this.dateFormat = DateFormat.DDMM;
            }

            if ((timeBytes[0] & 0x01) != 0x00) {
                this.timeFormat = TimeFormat.h12;
            } else {
                this.timeFormat = TimeFormat.h24;
            }
        }

        public DateFormat getDateFormat() {
            return dateFormat;
        }

        public Unit getGlucoseUnit() {
            return glucoseUnit;
        }

        public TimeFormat getTimeFormat() {
            return timeFormat;
        }
    }

}
