/*
 * Connects only to bond with the peripheral. handleConnection completes after bonding without
 * emitting any Record, and the controller reports SCAN as its mode.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

class RxBleScanningController extends RxBleController
{
    protected RxBleScanningController(@NonNull final RxBleDevice device,
                                      @NonNull final BluetoothPeripheral peripheral)
    {
        super(device, peripheral);
    }

    @Override
    protected Observable<Record> handleConnection(@NonNull final RxBleConnection connection)
    {
        // Nothing is emitted after bonding, so success shows only as completion, and a bonding
        // error surfaces as the stream's error.
        return createRxBond().andThen(Observable.<Record>empty());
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
        return null;
    }
}
