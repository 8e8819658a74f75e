/*
 * Scan-mode controller that runs a fixed command sequence over one custom characteristic and emits
 * no records. The chain connects, bonds, discovers services, writes the current time, writes a
 * buffer-check command, reads the characteristic and then writes a buffer-delete command. Each
 * step starts only after the previous one emits. take(1) ends the chain after the first
 * delete-write result, which is then mapped to an empty stream, so subscribers see only completion
 * or an error.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.UUID;

class RxADScanningController extends RxBaseADController {

    private static final byte[] CHECK_BUFFER_COMMAND = {0x02, 0x00, (byte) 0xD6};
    private static final byte[] DELETE_BUFFER_COMMAND = {0x03, 0x01, (byte) 0xA6, 0x00};

    protected RxADScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(connection -> createRxBond()
                        .andThen(discoverRxServices(device, connection))
                        .flatMap(services -> writeTime(device, connection))
                        .flatMap(time -> checkReadingBuffer(device, connection))
                        .flatMap(readyToReadBuffer -> readCustomService(device, connection))
                        .flatMap(readCommandResult -> clearBuffer(device, connection)))
                .take(1)
                .flatMap(it -> Observable.<Record>empty());
    }

    @Override
    Record parseRecord(byte[] data) {
        // No readings are parsed here; prepareRxDevice never calls this.
        return null;
    }

    /**
     * All three helpers look up the same characteristic afresh on each call and emit the write or
     * read result.
     */
    Observable<byte[]> clearBuffer(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4"))
                .flatMap(characteristic -> writeRxCharacteristic(device, connection, characteristic, DELETE_BUFFER_COMMAND));
    }

    Observable<byte[]> checkReadingBuffer(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4"))
                .flatMap(characteristic -> writeRxCharacteristic(device, connection, characteristic, CHECK_BUFFER_COMMAND));
    }

    Observable<byte[]> readCustomService(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4"))
                .flatMap(characteristic -> readRxCharacteristic(device, connection, characteristic));
    }
}
