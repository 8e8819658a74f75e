/*
 * Reads one thermometer measurement through the inherited pipeline and keeps only the first
 * record. It emits that record while writing a disconnect command to a custom characteristic.
 * Errors from that write are swallowed, so the reading still gets through.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.Date;
import java.util.UUID;

class RxForacareThermometerReadingController extends RxBleReadingController {

    private static final UUID customCharacteristic = UUID.fromString("");
    private static final byte[] disconnectCommand = new byte[]{};

    RxForacareThermometerReadingController(RxBleDevice bluetoothDevice,
                                           BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        // take(1) ends the inherited stream after the first reading, so the disconnect command is
        // written only once.
        return super.handleConnection(connection)
                .take(1)
                .flatMap(reading -> Observable.<Record>just(reading)
                        .mergeWith(writeRxCharacteristic(bluetoothDevice, connection, customCharacteristic, disconnectCommand)
                                .onErrorReturnItem(new byte[]{})
                                .ignoreElement()));
    }

    @Override
    Record parseRecord(byte[] data) {
        Record record = new BLEStandard.HealthThermometer.Measurement(data).toRecord(bluetoothPeripheral);
        // The parsed timestamp is replaced with the phone's time at the moment of parsing.
        record.setTimestamp(new Date());
        return record;
    }
}
