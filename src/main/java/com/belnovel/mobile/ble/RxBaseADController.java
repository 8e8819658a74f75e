package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;

import java.util.Arrays;

/**
 * Base for the A&D controllers: they set the peripheral's clock before reading or clearing its
 * stored readings.
 */
abstract class RxBaseADController extends RxBleController {

    protected RxBaseADController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    /**
     * Writes the phone's time to the standard Date Time characteristic (0x2A08).
     */
    Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08"))
                .flatMap(characteristic -> writeRxCharacteristic(device, connection, characteristic,
                        Arrays.copyOf(BLEStandard.CurrentTimeService.getCurrentTime(), BLEStandard.DateTime.LENGTH)));
    }

    /**
     * Values of the peripheral's measurement characteristic, read, notified or indicated as its
     * properties allow.
     */
    Observable<byte[]> subscribeForReadings(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, bluetoothPeripheral.getCharacteristic())
                .flatMap(characteristic -> doRxCharacteristicAction(device, connection, characteristic));
    }
}
