/*
 * Bonds with the peripheral, then runs the inherited time, battery and measurement flow, and
 * reports SCAN as its mode.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * Controller that bonds with the peripheral before reading its measurements
 */
class RxBleOmronScanningController extends RxBleOmronController
{
    protected RxBleOmronScanningController(@NonNull final RxBleDevice device,
                                           @NonNull final BluetoothPeripheral peripheral)
    {
        super(device, peripheral);
    }

    @Override
    protected Observable<Record> handleConnection(@NonNull final RxBleConnection connection)
    {
        // andThen subscribes to the record stream only after bonding completes, so a bonding error
        // ends the stream before any setup.
        return createRxBond().andThen(super.handleConnection(connection));
    }

    @Override
    protected BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    @Nullable
    Record parseRecord(@NonNull byte[] bytes)
    {
        // Returning null makes the inherited flow skip every measurement indication, since a null
        // parse gives an empty Maybe.
        return null;
    }
}
