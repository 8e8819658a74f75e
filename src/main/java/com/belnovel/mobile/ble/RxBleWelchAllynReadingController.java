/*
 * Runs the reading session. It registers pairing and measurement indications together, answers the
 * device's random-number challenge with a code built from the password kept in session data,
 * writes the time, and then streams parsed, validated records. Measurement notifications are
 * merged with the verification step, so readings sent during verification are still caught. The
 * time write runs only after verification has completed. The session ends normally when the device
 * disconnects, and with an error when no record arrives within the peripheral's reading timeout.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Reading controller that establishes a persistent connection with a device.
 * Subclasses should override {@link #setupIndications(RxBleDevice, RxBleConnection)}
 * to register for any measurement types that may come from the device.
 * This controller takes care of verification with the device subscribing for measurements,
 * and parsing new records.
 */
abstract class RxBleWelchAllynReadingController extends RxBleWelchAllynController {


    RxBleWelchAllynReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * A null password from session data becomes a PairingFailure error, so verification never runs
     * without a password.
     */
    Observable<byte[]> getPasswordFromSession(RxBleDevice device) {
        byte[] data = BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, device);
        if (data == null) {
            return Observable.error(new BelnovelBluetoothException(BluetoothError.PairingFailure));
        }
        return Observable.just(data)
                .doOnNext(bytes -> {
                    BelnovelLog.i("Password from session");
                    if (bytes != null) {
                        BelnovelLog.d(bytes);
                    }
                });
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {

        // zip waits until both indication setups have emitted once. Completable.delay holds back
        // only the completion of verification, so the time write starts 500 ms after the
        // verification write. A disconnect during verification is reported as a verification
        // failure rather than ending the session quietly.
        Observable<Observable<byte[]>> preparationObservable = Observable.zip(
                registerForPairing(bluetoothDevice, connection),
                setupIndications(bluetoothDevice, connection),
                (passwordRequest, measurements) -> measurements.mergeWith(sendVerification(
                        bluetoothDevice,
                        connection,
                        passwordRequest)
                        .delay(500, TimeUnit.MILLISECONDS)
                        .onErrorResumeNext(throwable -> {
                            if (throwable instanceof BleDisconnectedException) {
                                return Completable.error(new WelchAllynVerificationFailedException());
                            } else {
                                return Completable.error(throwable);
                            }
                        })
                        .andThen(writeTime(bluetoothDevice, connection))));

        // Inner measurement streams are flattened, and only payloads that pass isValidBytes are
        // parsed. The timeout is measured in seconds between records, and on expiry it fails with
        // a TimeoutException. Only a disconnect is turned into normal completion; every other
        // error passes through.
        return preparationObservable
                .flatMap(bytesObservable -> bytesObservable)
                .filter(this::isValidBytes)
                .map(this::parseRecord)
                .filter(this::isValidRecord)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(),
                        TimeUnit.SECONDS)
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof BleDisconnectedException) {
                        return Observable.empty();
                    }
                    return Observable.error(throwable);
                });
    }

    /**
     * Must return a stream of measurement notification streams. It is zipped with the pairing
     * registration, so it has to emit at least once or the session stalls.
     */
    abstract Observable<Observable<byte[]>> setupIndications(RxBleDevice device, RxBleConnection connection);

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    /**
     * zip pairs the single session password with the first random number only, because the
     * password stream emits once. The code is therefore written at most once per subscription.
     */
    protected Completable sendVerification(
            RxBleDevice device, RxBleConnection connection,
            final Observable<byte[]> passwordRequest) {
        return Observable.zip(
                getPasswordFromSession(device),
                getRandomNumber(passwordRequest),
                RxBleWelchAllynController::createVerificationCode)
                .flatMap(verification -> writeRxCharacteristic(device, connection, "", verification))
                .ignoreElements();
    }
}
