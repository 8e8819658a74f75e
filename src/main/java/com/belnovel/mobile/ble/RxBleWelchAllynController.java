/*
 * Shared base for one device family's controllers. It tunes the service-discovery delays, builds
 * the verification reply, extracts random-number notifications, and wraps indication setup and the
 * time write. Subclasses register pairing indications with registerForPairing and pull the random
 * number out with getRandomNumber. They then XOR that number with a stored password in
 * createVerificationCode, write the result, and write the time.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.UUID;

/**
 * Base class for all welch allyn devices
 */
abstract class RxBleWelchAllynController extends RxBleController {

    RxBleWelchAllynController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
        // Overrides the inherited delays around service discovery for every controller built on
        // this class.
        delayBeforeCallingDiscoverSevicesInMs = 200;
        delayAfterDiscoverServicesMs = 100;
    }


    /**
     * Reply is the verify command byte followed by four bytes, each the XOR of the matching
     * password and random-number bytes. Both arrays need at least 4 bytes, and any bytes past the
     * fourth are ignored. Example: password byte 0x0F with random byte 0x05 gives 0x0A.
     */
    protected static byte[] createVerificationCode(
            byte[] password,
            byte[] randomNumber
    ) {
        return new byte[]{
                (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_VERIFY,
                (byte) (password[0] ^ randomNumber[0]),
                (byte) (password[1] ^ randomNumber[1]),
                (byte) (password[2] ^ randomNumber[2]),
                (byte) (password[3] ^ randomNumber[3])
        };
    }


    /**
     * Keeps only notifications whose first byte is the random-number command and drops that byte.
     * Example: {CMD, 1, 2, 3, 4} becomes {1, 2, 3, 4}. The first byte is read without a length
     * check.
     */
    protected Observable<byte[]> getRandomNumber(Observable<byte[]> notifications) {
        return notifications
                .filter(bytes -> (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_RANDOM_NUMBER == bytes[0])
                .map(bytes -> Arrays.copyOfRange(bytes, 1, bytes.length))
                .doOnNext(bytes -> {
                    BelnovelLog.i("Got random number");
                    BelnovelLog.d(bytes);
                });
    }


    protected Observable<Observable<byte[]>> registerForMeasurement(
            RxBleDevice device,
            RxBleConnection connection) {
        return setupRxIndication(device, connection, bluetoothPeripheral.getCharacteristic().toString());
    }

    /**
     * Pairing uses the quick-setup variant so that a challenge sent right after subscription still
     * reaches the returned stream.
     */
    protected Observable<Observable<byte[]>> registerForPairing(
            RxBleDevice device,
            RxBleConnection connection) {
        return setupRxIndicationRaceCondition(device, connection, "");
    }

    protected Completable writeTime(RxBleDevice device, RxBleConnection connection) {
        // ignoreElements turns the write into a Completable that finishes when the write does.
        return writeRxCharacteristic(device, connection, "", BaseWelchAllynController.getTimeOffset()).ignoreElements();
    }

    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(
            RxBleDevice device,
            RxBleConnection connection,
            String uuid) {
        return findRxCharacteristic(connection, UUID.fromString(uuid))
                .flatMap(bluetoothGattCharacteristic -> setupRxIndicationRaceCondition(device, connection, bluetoothGattCharacteristic));
    }

    Observable<Observable<byte[]>> setupRxIndicationRaceCondition(
            RxBleDevice device,
            RxBleConnection connection,
            BluetoothGattCharacteristic characteristic) {
        // With QUICK_SETUP, RxAndroidBle emits the notification stream before the descriptor write
        // is confirmed. Each inner stream is then passed through getNotificationFromObservable.
        return connection.setupIndication(characteristic, NotificationSetupMode.QUICK_SETUP)

                .doOnNext(notificationObservable -> BelnovelLog.i("Set up indications for %s", characteristic.getUuid()))
                .map(notificationObservable -> getNotificationFromObservable(device, connection, characteristic, notificationObservable));
    }
}
