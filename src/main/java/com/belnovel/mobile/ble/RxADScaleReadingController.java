/*
 * Reads one weight from a scale. prepareRxDevice connects, discovers services, writes the current
 * time and subscribes for readings, and parseRecord turns each received byte array into a Weight
 * until a valid one arrives.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

class RxADScaleReadingController extends RxBaseADController {

    protected RxADScaleReadingController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    @Override
    protected BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    @Override
    Record parseRecord(byte[] data) {
        Weight weight = new Weight(bluetoothPeripheral);

        //timestamp is parsed from offset 3
        Date weighDate = BLEStandard.DateTime.parse(3, data);

        //parse weight
        BigDecimal measurement = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SINT16, 1);
        if (measurement != null) {
            // The raw value is in tenths: a raw 725 becomes 72.5.
            measurement = measurement.movePointLeft(1);
            // Bit 0 of the first byte selects pounds; when it is set, the value goes through the
            // pounds/kilograms conversion and is rounded half-up to one decimal place.
            boolean inPounds = (data[0] & 1) == 1;
            if (inPounds) {
                measurement = Unit.Weight.Pounds.convert(measurement, Unit.Weight.Kilograms).setScale(1, RoundingMode.HALF_UP);
            }
            weight.setWeight(measurement);
            weight.setTimestamp(weighDate);
        } else {
            BelnovelLog.d("Unable to parse weight");
            // Returning null makes Maybe.fromCallable in prepareRxDevice complete empty, so the
            // packet is skipped.
            return null;
        }
        return weight;
    }

    /**
     * <p>
     *     Connects, writes the current time and returns the first valid weight reading received from the scale.
     * </p>
     */
    @Override
    Observable<Record> prepareRxDevice(RxBleDevice device) {
        return connectRxGatt(device, false)
                .flatMap(connection -> discoverRxServices(device, connection)
                        .flatMap(services -> writeTime(device, connection))
                        .flatMap(time -> subscribeForReadings(device, connection)))
                .filter(result -> isValidBytes(result))
                .flatMapMaybe(data -> Maybe.fromCallable(() -> parseRecord(data)).onErrorComplete())
                .filter(result -> isValidRecord(result))
                .take(1);
    }
}
