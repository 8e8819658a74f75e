/*
 * Pairs a scale in scan mode. After the inherited scanning handshake finishes, it writes the
 * standard time and registers a new user with a random consent code. It then validates that code
 * and stores the user index and code in session data, keyed by MAC address, where the reading
 * controller's getLastUserConsent reads them. Each step starts only after the previous one
 * completes, and any error stops the chain before anything is saved. No records are emitted.
 */
package com.belnovel.mobile.ble;

import android.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RxBuererScalePairingController extends RxBleScanningController {

    protected RxBuererScalePairingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Reuses the device's existing session map if there is one, so other keys such as a saved
     * password stay. consentCodes is replaced by a map holding only this user, and pairedUserIndex
     * is set to match.
     */
    private void saveConsentCode(Pair<Integer, Integer> userCodePair) {

        BelnovelLog.i("Saving Consent Code");
        final String mac = bluetoothDevice.getMacAddress();
        ConcurrentHashMap<String, Object> database = bluetoothPeripheral.getSessionData(mac);
        if (database == null) {
            database = new ConcurrentHashMap<>();
        }
        Map<Integer, Integer> pairingCodes = new HashMap<>();
        pairingCodes.put(userCodePair.first, userCodePair.second);
        database.put("consentCodes", pairingCodes);
        database.put("pairedUserIndex", userCodePair.first);
        bluetoothPeripheral.setSessionData(mac, database);
    }

    private Single<Pair<Integer, Integer>> validateUserCode(RxBleConnection connection,
                                                            int userIndex,
                                                            int code) {
        // The 4-byte command is 0x02, the user index, and the code as a little-endian short.
        // Example: user 3 with code 1234 (0x04D2) gives {0x02, 0x03, 0xD2, 0x04}. Indications are
        // subscribed before the write is merged in, so the reply is not missed.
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
                .filter(value -> value[1] == 2)
                .flatMapSingle(result -> {
                    if (Arrays.equals(result, new byte[]{})) {
                        return Single.just(new Pair<>(userIndex, code));
                    }
                    return Single.error(new RuntimeException("Invalid Consent Code"));
                })
                .firstOrError();
    }

    private Single<Pair<Integer, Integer>> writeNewUser(RxBleConnection connection) {
        // The 3-byte command is 0x01 followed by the consent as a little-endian short. Example:
        // consent 500 (0x01F4) gives {0x01, 0xF4, 0x01}.
        return getConsent()
                .flatMap(consent -> setupRxIndication(bluetoothDevice,
                        connection,
                        "")
                        .flatMap(indications -> indications
                                .mergeWith(
                                        writeRxCharacteristic(
                                                bluetoothDevice,
                                                connection,
                                                "",
                                                ByteBuffer.allocate(3)
                                                        .order(ByteOrder.LITTLE_ENDIAN)
                                                        .put((byte) 0x01)
                                                        .putShort(consent.shortValue())
                                                        .array())
                                        .ignoreElements()))
                        .filter(result -> result[1] == 1)
                        .flatMapSingle(
                                result -> {
                                    // A third byte of 1 means success, and the fourth byte is
                                    // taken as the user index the scale assigned. Any other status
                                    // becomes a PairingFailure error.
                                    if (result[2] == 1) {
                                        return Single.just(
                                                new Pair<>((int) result[3], consent)
                                        );
                                    } else {
                                        return Single.error(
                                                new BelnovelBluetoothException(BluetoothError.PairingFailure)
                                        );
                                    }
                                })
                        .firstOrError());
    }

    Single<Integer> getConsent() {
        // nextInt(9999) + 1 gives a value from 1 to 9999. It fits in a positive short and passes
        // the code > 0 check in the reading controller.
        return Single.just(new SecureRandom().nextInt(9999) + 1);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {

        // The inherited scan handshake is drained, its elements ignored, before the time write.
        // The consent code is saved only after validation succeeds.
        return super.handleConnection(connection)
                .ignoreElements()
                .andThen(writeBluetoothSIGTime(bluetoothDevice, connection)
                        .ignoreElements())
                .andThen(writeNewUser(connection))
                .flatMapCompletable(userCodePair ->
                        validateUserCode(connection, userCodePair.first, userCodePair.second)
                                .doOnSuccess(this::saveConsentCode)
                                .ignoreElement()
                )
                .andThen(Observable.<Record>empty());
    }
}
