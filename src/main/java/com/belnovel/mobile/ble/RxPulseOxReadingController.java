package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * Reads one measurement of the Pulse Oximeter service (0x1822): PLX Spot-Check (0x2A5E) or PLX
 * Continuous (0x2A5F). Both begin with flags, SpO2 and pulse rate (SFLOAT); the record is stamped
 * with the time it arrives.
 */
class RxPulseOxReadingController extends RxBleReadingController {

    RxPulseOxReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        return super.handleConnection(connection).take(1);
    }

    @Override
    Boolean isValidBytes(byte[] data) {
        return data != null && data.length >= 5
                && BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1) != null
                && BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3) != null;
    }

    @Override
    Record parseRecord(byte[] data) {
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setBloodOxygen(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3));
        return biometrics;
    }
}
