/*
 * Extends the blood-pressure reading flow by writing the current time to the standard 2A08
 * characteristic alongside the parent's connection handling, and allows three GATT connect
 * retries.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

class RXADBloodPressureReadingController extends RxBloodPressureReadingController {

    RXADBloodPressureReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
        numberOfGattConnectRetriesAllowed = 3;
    }

    @Override
    protected Observable<Record> handleConnection(final RxBleConnection connection) {
        // combineLatest emits only once both sources have emitted; each record is paired with the
        // latest time-write result and the bytes are dropped, so no record comes out until the
        // time write succeeds.
        return Observable.combineLatest(writeTime(bluetoothDevice, connection),
                super.handleConnection(connection),
                (bytes, record) -> record);
    }

    Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"))
                .flatMap(characteristic -> writeRxCharacteristic(device, connection, characteristic,
                        BLEStandard.CurrentTimeService.getCurrentTime()));
    }

}
