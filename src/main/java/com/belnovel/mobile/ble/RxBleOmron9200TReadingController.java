/*
 * Turns indicated Blood Pressure Measurements into records in READ mode. isValidBytes accepts a
 * value only when the parent's check passes and the parsed measurement reports itself valid, and
 * parseRecord converts a fresh parse of the same bytes.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

/**
 * Turns the Blood Pressure Measurements (0x2A35) the peripheral indicates into records, once the
 * Omron time and battery subscriptions are in place.
 */
class RxBleOmron9200TReadingController extends RxBleOmronController
{
    RxBleOmron9200TReadingController(@NonNull final RxBleDevice device,
                                     @NonNull final BluetoothPeripheral peripheral)
    {
        super(device, peripheral);
    }

    @Override
    protected BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.READ;
    }

    @Override
    Boolean isValidBytes(byte[] bytes)
    {
        // The && order runs the parent's check first, so parseMeasurement only sees bytes the
        // parent accepted.
        return super.isValidBytes(bytes) && parseMeasurement(bytes).isValid();
    }

    @Override
    Record parseRecord(@NonNull byte[] bytes)
    {
        return parseMeasurement(bytes).toRecord(bluetoothPeripheral);
    }

    /**
     * Each call builds a new Measurement, so validation and record parsing share no parsed state.
     */
    private BLEStandard.BloodPressureService.Measurement parseMeasurement(byte[] bytes)
    {
        final BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(bytes, measurement);
        return measurement;
    }
}
