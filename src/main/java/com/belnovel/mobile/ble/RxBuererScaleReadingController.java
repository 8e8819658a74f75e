/*
 * Reads weight from a scale that was paired earlier, using the user index and consent code kept in
 * session data. It connects and writes the standard time. It then subscribes to measurement
 * indications and merges in the consent validation, so readings sent once the scale accepts the
 * user are captured. Records are gathered until one is timestamped within the last 10 seconds, or
 * until the connection timeout passes without a record. The list from the first connection is then
 * emitted one record at a time.
 */
package com.belnovel.mobile.ble;

import android.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

final class RxBuererScaleReadingController extends RxBleReadingController {

    protected RxBuererScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Get the last known user data and code.
     * Note: This data gets updated upon successful pairing with the BuererScalePairingController
     *
     * @return Pair object of integer user index and integer consent code
     */
    private Pair<Integer, Integer> getLastUserConsent() {
        // Both keys written by the pairing controller must be present. A missing session map, or a
        // non-positive index or code, ends in the RuntimeException below.
        ConcurrentHashMap<String, Object> database =
                bluetoothPeripheral.getSessionData(bluetoothDevice.getMacAddress());
        if (database != null) {
            int userIndex = (int) database.get("pairedUserIndex");
            //noinspection SuspiciousMethodCalls
            int code = ((Map<Integer, Integer>) database.get("consentCodes")).get(userIndex);
            if (userIndex > 0 && code > 0) {
                return new Pair<>(userIndex, code);
            }
        }
        throw new RuntimeException("Missing Previous paired consent");
    }

    private Observable<Observable<Record>> setupMeasurements(
            RxBleConnection connection) {
        // Each inner notification stream is mapped through parseRecord, giving a stream of record
        // streams.
        return setupRxIndication(bluetoothDevice, connection, bluetoothPeripheral.getCharacteristicUUID())
                .map(notificationObservable -> notificationObservable.map(this::parseRecord));
    }

    private Single<Pair<Integer, Integer>> validateUserCode(RxBleConnection connection,
                                                            int userIndex,
                                                            int code) {
        // Sends the same 4-byte consent command as the pairing controller, for example {0x02,
        // 0x03, 0xD2, 0x04} for user 3 with code 1234. Unlike pairing, any first indication on
        // this channel decides the result.
        return setupRxIndication(bluetoothDevice,
                connection,
                "")
                .flatMap(indications -> indications
                        .mergeWith(writeRxCharacteristic(bluetoothDevice,
                                connection,
                                CompatBluetoothUuid.getUUIDfrom16BitCode(""),
                                ByteBuffer.allocate(4)
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .put((byte) 0x02)
                                        .put((byte) userIndex)
                                        .putShort((short) code)
                                        .array())
                                .ignoreElement()))
                .flatMapSingle(result -> {
                    if (Arrays.equals(result, new byte[]{})) {
                        return Single.just(new Pair<>(userIndex, code));
                    }
                    return Single.error(new RuntimeException("Invalid Consent Code"));
                })
                .firstOrError();
    }

    @Override
    Record parseRecord(byte[] data) {
        // Height and BMI are set to null, so the record keeps only the parsed weight fields.
        Weight weight = BLEStandard.WeightService.Measurement.parse(data).toRecord(bluetoothPeripheral);
        weight.setBmi(null);
        weight.setHeight(null);
        return weight;
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice bluetoothDevice) {
        // takeUntil emits the matching record before completing. Example: a record stamped 3
        // seconds ago ends the session, while a stored one from an hour ago is kept and collection
        // goes on. Because the timeout falls back to empty, toList still emits whatever was
        // gathered. take(1) keeps only the first connection's list.
        return connectRxGatt(bluetoothDevice, false)
                .flatMapSingle(connection ->
                        writeBluetoothSIGTime(this.bluetoothDevice, connection)
                                .ignoreElements()
                                .andThen(setupMeasurements(connection))
                                .flatMap(records -> records
                                        .mergeWith(validateUserCode(
                                                connection,
                                                getLastUserConsent().first,
                                                getLastUserConsent().second)
                                                .ignoreElement()))
                                .takeUntil((Record record) -> DateTimeUtils
                                        .toInstant(record.getTimestamp())
                                        .isAfter(Instant.now().minus(10, ChronoUnit.SECONDS)))
                                .timeout(
                                        bluetoothPeripheral.getConnectionTimeoutInterval().intValue(),
                                        TimeUnit.SECONDS,
                                        Observable.<Record>empty())
                                .toList())
                .take(1)
                .flatMap(records -> Observable.fromIterable(records));
    }
}
