/*
 * Base for rx BLE controllers. performOperation checks package access, connects, discovers
 * services, runs handleConnection and collects every emitted Record into one list for
 * handleSuccess, or passes the error to handleThrowable. Subclasses supply parseRecord and may
 * replace handleConnection with their own sequence.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

abstract class RxBleController extends BluetoothController
{
    protected RxBleController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral)
    {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    Completable createRxBond()
    {
        return RxBondReceiverKt.createRxBond(bluetoothDevice.getBluetoothDevice(), BelnovelMobile.getApplicationContext(), 1L);
    }

    protected Observable<Record> handleConnection(final RxBleConnection rxBleConnection)
    {

        // RxJava's timeout covers both the wait for the first item and each gap between items. A
        // silence longer than the interval ends the stream with an error, which reaches
        // handleThrowable.
        return findRxCharacteristic(rxBleConnection, bluetoothPeripheral.getCharacteristic())
                .flatMap(characteristic -> doRxCharacteristicAction(bluetoothDevice, rxBleConnection, characteristic))
                .filter(this::isValidBytes)
                .map(bytes -> parseRecord(bytes))
                .filter(this::isValidRecord)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS); // Open a window from the first read to capture subsequent reads
    }

    Boolean isValidBytes(final byte[] bytes)
    {
        return bytes != null && bytes.length > 0;
    }

    Boolean isValidRecord(Record record) {
        return record != null;
    }

    @Override
    public void performOperation(BluetoothOperationListener bluetoothOperationListener)
            throws PackageAccessException
    {
        // The access check runs before the listener is stored and before the state changes, so a
        // denied call leaves both untouched.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
        {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        this.bluetoothOperationListener = bluetoothOperationListener;

        setState(ControllerState.CONNECTING);

        // retry resubscribes the whole prepareRxDevice chain, including a new connection. For
        // example, a count of 1 means at most two attempts. toList emits only after the chain
        // completes.
        clientSubscriptions.add(prepareRxDevice(bluetoothDevice)
                .retry(numberOfGattConnectRetriesAllowed)
                .subscribeOn(Schedulers.newThread())
                .toList().subscribe(records -> handleSuccess(getBluetoothPeripheral(), Collections.unmodifiableList(records)), this::handleThrowable));
    }

    Observable<Record> prepareRxDevice(final RxBleDevice rxBleDevice) {
        // A new subject is made for each call. Completing it ends the connection observable
        // through takeUntil, so the outer stream can complete and toList can emit its list.
        final CompletableSubject disconnectSubject = CompletableSubject.create();
        return connectRxGatt(rxBleDevice, false).takeUntil(disconnectSubject.toObservable())
                .flatMap(rxBleConnection -> discoverRxServices(bluetoothDevice, rxBleConnection)
                .flatMap(deviceServices -> handleConnection(rxBleConnection).doOnComplete(disconnectSubject::onComplete))); // Stop observing the connection once handling completes
    }

    /**
     * May return null; such results are dropped by the isValidRecord filter in handleConnection.
     */
    abstract Record parseRecord(byte[] rawBytes);
}
