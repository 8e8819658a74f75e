/*
 * Pairs with the device in scan mode and records no readings. The password sent by the device is
 * saved in session data under its MAC address, for later reading sessions. It is combined with the
 * random-number challenge and a completed account-ID write into the verification code, which is
 * then written. The time is written next, followed by a disconnect command. The whole exchange
 * must finish within the peripheral's reading timeout.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class RxBleWelchAllynScanningController extends RxBleWelchAllynController {

    RxBleWelchAllynScanningController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * take(1) stops after the first verification write, so later password or challenge
     * notifications do not repeat the exchange.
     */
    private Observable<byte[]> doPairing(RxBleDevice bluetoothDevice, RxBleConnection connection) {
        return setupIndications(bluetoothDevice, connection)
                .flatMap(passwordRequest -> getVerificationCode(bluetoothDevice, connection, passwordRequest)
                        .flatMap(verification -> writeRxCharacteristic(bluetoothDevice, connection, "", verification)))
                .take(1);
    }

    private Observable<byte[]> getVerificationCode(
            RxBleDevice device,
            RxBleConnection connection,
            Observable<byte[]> passwordRequest) {

        // Each password notification starts a new combination. combineLatest emits once a random
        // number has arrived and the account-ID write has returned, and it uses the password
        // captured from the outer stream.
        return getPassword(passwordRequest)
                .flatMap(password -> Observable.combineLatest(
                        getRandomNumber(passwordRequest),
                        writeAccountID(device, connection),
                        (randomNumber, accountResponse) -> RxBleWelchAllynController.createVerificationCode(password, randomNumber)));
    }

    Observable<byte[]> getPassword(Observable<byte[]> notifications) {
        return notifications
                .filter(bytes -> (byte) BaseWelchAllynController.WELCH_ALLYN_COMMAND_PASSWORD == bytes[0])
                .map(bytes -> Arrays.copyOfRange(bytes, 1, bytes.length))
                .doOnNext(bytes -> {
                    // A new map holding only the password is passed to setSessionData for this
                    // device's MAC address.
                    ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
                    data.put("password", bytes);
                    getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(), data);
                })
                .doOnNext(bytes -> {
                    BelnovelLog.i("Got Password");
                    BelnovelLog.d(bytes);
                });
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {

        // No records are emitted. The timeout therefore limits the time from subscription until
        // completion of the whole pairing, written time and disconnect included.
        return doPairing(bluetoothDevice, connection)
                .flatMapCompletable(verificationResponse -> writeTime(bluetoothDevice, connection))
                .andThen(writeDisconnect(bluetoothDevice, connection))
                .andThen(Observable.<Record>empty())
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(),
                        TimeUnit.SECONDS);
    }

    @Override
    protected boolean isCorrectName(String name) {
        // Both the inherited name check and a leading "1" are required; for example, "1ABC" passes
        // the prefix test.
        return super.isCorrectName(name) && name.startsWith("1");
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    Observable<Observable<byte[]>> setupIndications(
            RxBleDevice bluetoothDevice,
            RxBleConnection connection) {

        // Measurement indications are registered as well, but the zipper keeps only the pairing
        // stream.
        return Observable.zip(
                registerForPairing(bluetoothDevice, connection),
                registerForMeasurement(bluetoothDevice, connection),
                (password, measurement) -> password);
    }

    Observable<byte[]> writeAccountID(RxBleDevice device, RxBleConnection connection) {
        final byte[] creatorId = new byte[]{};
        return writeRxCharacteristic(device, connection, "", creatorId);
    }

    Completable writeDisconnect(RxBleDevice device, RxBleConnection connection) {
        // Write errors are replaced by an empty stream, so a failed disconnect write does not fail
        // the pairing.
        return writeRxCharacteristic(device, connection, "", new byte[]{})
                .onErrorResumeNext(Observable.empty())
                .ignoreElements();
    }

    @Override
    Record parseRecord(byte[] data) {
        // Scan mode parses nothing; handleConnection here never calls this.
        return null;
    }

}
