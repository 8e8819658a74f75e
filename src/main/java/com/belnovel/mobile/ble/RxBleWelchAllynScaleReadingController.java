/*
 * Reads weight records. Battery indications are registered alongside measurements, and their
 * stream is dropped. When the first connection's pipeline completes, a second connection is
 * attempted 2 seconds later. That connection's records are accepted until 5 seconds pass without
 * one, and then it ends with completion.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

class RxBleWelchAllynScaleReadingController extends RxBleWelchAllynReadingController {

    RxBleWelchAllynScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    static Observable<Observable<byte[]>> registerForBattery(RxBleConnection connection) {
        return connection.setupIndication(UUID.fromString(""));
    }

    Observable<Record> handleSecondConnection(RxBleDevice bluetoothDevice) {
        // The super call skips this class's override, so the second connection is not followed by
        // a third.
        return super.prepareRxDevice(bluetoothDevice)
                .timeout(5, TimeUnit.SECONDS, Observable.empty())
                .delaySubscription(2, TimeUnit.SECONDS)
                .doOnSubscribe(disposable -> BelnovelLog.i("Attempting second connection"));
    }

    @Override
    Record parseRecord(byte[] data) {
        return BaseWelchAllynController.parseWeight(bluetoothPeripheral, data);
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice bluetoothDevice) {
        // concatWith starts the second connection only after the first completes normally. An
        // error from the first connection skips it.
        return super.prepareRxDevice(bluetoothDevice)
                .concatWith(handleSecondConnection(bluetoothDevice));
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(
            RxBleDevice device,
            RxBleConnection connection) {

        // zip emits only once both registrations succeed, keeping just the measurement stream.
        return Observable.zip(
                registerForMeasurement(device, connection),
                registerForBattery(connection),
                (measurement, battery) -> measurement);
    }
}
