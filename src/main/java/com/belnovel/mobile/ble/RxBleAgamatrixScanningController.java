/*
 * Scanning variant that reports SCAN mode and, on connection, bonds with the device, runs the
 * inherited authorization and clock write, then completes with no records. It skips settings,
 * device info and the reading download. The base performOperation then collects an empty list.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

final class RxBleAgamatrixScanningController extends RxBleAgamatrixReadingController
{
    RxBleAgamatrixScanningController(Context context, RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral)
    {
        super(context, bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    protected ControllerMode operation()
    {
        return ControllerMode.SCAN;
    }


    RxBleAgamatrixScanningController(Context context, RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral, String licenseName)
    {
        super(context, bluetoothDevice, bluetoothPeripheral, licenseName);
    }

    @Override
    protected Observable<Record> handleConnection(final RxBleConnection rxBleConnection)
    {
        // Bonding completes before authorization starts. Observable.empty ends the stream without
        // records once the clock write finishes.
        return createRxBond()
                .andThen(handleAuthorization(bluetoothDevice, rxBleConnection).andThen(writeCustomTime(bluetoothDevice, rxBleConnection)))
                .andThen(Observable.<Record>empty());
    }
}
