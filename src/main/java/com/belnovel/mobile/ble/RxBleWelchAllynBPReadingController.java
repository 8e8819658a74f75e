/*
 * Reads blood-pressure records over a persistent connection, reusing the inherited verification
 * and measurement pipeline and tagging each record with an identifier string read from a
 * characteristic. The inherited record stream completes quietly, rather than failing, once 2
 * seconds pass without a record. Only measurement indications are registered here; the base pairs
 * them with the pairing indications.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {

    RxBleWelchAllynBPReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral
            bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);

    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        Observable<String> sourceIdentifierObservable =
                readStringFromRxCharacteristic(bluetoothDevice, connection,
                        "");

        // The timeout restarts after each record, so a steady series of readings keeps the stream
        // open. A 2-second gap ends it with completion.
        Observable<Record> recordObservable =
                super.handleConnection(connection)
                        .timeout(2, TimeUnit.SECONDS, Observable.empty());

        // combineLatest holds records back until the identifier read emits. If that read errors,
        // the whole stream errors. If it completes without a value, no record is emitted.
        return Observable.combineLatest(
                sourceIdentifierObservable,
                recordObservable,
                (identifier, record) -> {
                    // The record is changed in place and the same object is passed on.
                    record.setSourcePeripheral(identifier);
                    return record;
                });
    }

    @Override
    Record parseRecord(byte[] data) {
        return BaseWelchAllynController.parseBloodPressure(bluetoothPeripheral, data);
    }

    @Override
    protected Observable<Observable<byte[]>> registerForMeasurement(
            RxBleDevice device,
            RxBleConnection connection) {
        return setupRxIndication(device, connection, bluetoothPeripheral.getCharacteristic().toString());
    }

    @Override
    Observable<Observable<byte[]>> setupIndications(
            RxBleDevice device,
            RxBleConnection connection) {

        return registerForMeasurement(device, connection);
    }

}
