/*
 * Scan-mode controller that runs the inherited connection handling only for its side effects. It
 * discards any records, waits three seconds and then completes empty.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

class RocheRxAccuCheckScanningController extends RxBleScanningController {

    protected RocheRxAccuCheckScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
    }

    /**
     * Waits three more seconds after the connection handling completes, then completes without emitting records.
     */
    @Override
    protected Observable<Record> handleConnection(RxBleConnection connection) {
        // The timer starts only after the parent stream completes, and an error from the parent
        // skips the wait and propagates.
        return super.handleConnection(connection).ignoreElements()
                .andThen(Observable.timer(3, TimeUnit.SECONDS).take(1)
                        .ignoreElements())
                .andThen(Observable.empty());
    }

}
