/*
 * Finds the Android device for a peripheral and runs an operation on it. A
 * BluetoothControllerFactory controller in scan mode does a pairing, and one in read mode does a
 * reading; the outcome goes to a BluetoothPeripheralControllerListener. The device lookup is an
 * RxJava Single whose disposable stays in deviceSearch until it emits, and the running driver
 * stays in driver, so cancel can stop either stage. start, runOperation and cancel are
 * synchronized on the instance, and every listener call is posted to the main looper.
 */
package com.belnovel.mobile.ble;

import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Pairs with or reads from the device of a Bluetooth peripheral. The device is the bonded one
 * whose name matches the peripheral, else the first one a scan finds; the peripheral's scanning
 * or reading controller then runs on it. One operation runs at a time, and starting one cancels
 * the one before.
 */
public class BluetoothPeripheralController {

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whatever thread the
     * lookup or the driver reports on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Disposable deviceSearch;
    private BluetoothOperationDriver driver;

    public void pairPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {

        start(peripheral, listener, BluetoothController.ControllerMode.SCAN);
    }

    public void readFromPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {

        start(peripheral, listener, BluetoothController.ControllerMode.READ);
    }

    /**
     * Stops the device search and the running operation. A running operation then reports
     * Cancelled.
     */
    public synchronized void cancel() {

        if (deviceSearch != null) {
            deviceSearch.dispose();
            deviceSearch = null;
        }
        if (driver != null) {
            driver.cancelOperation();
            driver = null;
        }
    }

    private synchronized void start(final BluetoothPeripheral peripheral,
                                    final BluetoothPeripheralControllerListener listener,
                                    final BluetoothController.ControllerMode mode) {
        // Cancelling first means a second pair or read call stops the earlier search or operation
        // before the new one begins.
        cancel();

        // A lookup error goes through toError. For example, a scan that ends without a match makes
        // firstOrError emit NoSuchElementException, which is reported as CommunicationFailure.
        deviceSearch = findDevice(peripheral).subscribe(
                device -> runOperation(peripheral, device, listener, mode),
                throwable -> fail(peripheral, listener, toError(throwable)));
    }

    private Single<RxBleDevice> findDevice(BluetoothPeripheral peripheral) {

        RxBluetoothModule module = BelnovelBluetoothInitializer.rxBluetoothModule;
        RxBleClient client = module.getClient();

        // Bonded devices win over scanning: the first bonded device whose name matches the
        // peripheral's pattern is used, and no scan starts.
        for (RxBleDevice device : client.getBondedDevices()) {
            if (peripheral.matchesRegexPattern(device.getName())) {
                return Single.just(device);
            }
        }
        return module.getPeripheralScanner().scanInForeground(peripheral)
                .firstOrError()
                .map(PeripheralScanResult::getDevice);
    }

    private synchronized void runOperation(final BluetoothPeripheral peripheral, RxBleDevice device,
                                           final BluetoothPeripheralControllerListener listener,
                                           BluetoothController.ControllerMode mode) {
        // The lookup has emitted, so there is nothing left for cancel to dispose.
        deviceSearch = null;
        handler.post(() -> listener.onPeripheralDiscovered(this, peripheral));

        driver = mode == BluetoothController.ControllerMode.SCAN
                ? BluetoothControllerFactory.makeScanningController(peripheral, device)
                : BluetoothControllerFactory.makeReadingController(peripheral, device);
        // The factory can hand back null. That is reported as CommunicationFailure, and no
        // operation starts.
        if (driver == null) {
            fail(peripheral, listener, BluetoothError.CommunicationFailure);
            return;
        }

        try {
            driver.performOperation(new BluetoothOperationListener() {
                @Override
                public void onSuccess(BluetoothOperationDriver bluetoothController, List<Record> records) {
                    // Copied at once: a controller clears its own list after this call.
                    final List<Record> gathered = new ArrayList<>(records);
                    handler.post(() -> {
                        // Records are submitted only when the listener returns true and at least
                        // one record was gathered. An empty success still reaches the listener.
                        if (listener.onSuccess(BluetoothPeripheralController.this, peripheral, gathered)
                                && !gathered.isEmpty()) {
                            Session.getInstance().submitRecords(gathered);
                        }
                    });
                }

                @Override
                public void onFail(BluetoothOperationDriver bluetoothController, BelnovelBluetoothException exception) {
                    // The driver's exception already carries its BluetoothError, so that error is
                    // passed on unchanged.
                    fail(peripheral, listener, exception.getError());
                }
            });
        } catch (Throwable throwable) {
            // performOperation may throw PackageAccessException or any other throwable as it
            // starts. Any such throwable is logged and reported as CommunicationFailure.
            BelnovelLog.e(throwable);
            fail(peripheral, listener, BluetoothError.CommunicationFailure);
        }
    }

    /**
     * Posts rather than calls, so the Rx error callback, the driver's listener and the catch block
     * can all use it from whatever thread they run on.
     */
    private void fail(final BluetoothPeripheral peripheral, final BluetoothPeripheralControllerListener listener,
                      final BluetoothError error) {
        handler.post(() -> listener.onFail(this, peripheral, error));
    }

    /**
     * Logs the throwable, then maps it: a BelnovelBluetoothException keeps its own error, a
     * TimeoutException becomes ConnectionTimeout, and anything else becomes CommunicationFailure.
     */
    private static BluetoothError toError(Throwable throwable) {

        BelnovelLog.e(throwable);
        if (throwable instanceof BelnovelBluetoothException) {
            return ((BelnovelBluetoothException) throwable).getError();
        } else if (throwable instanceof TimeoutException) {
            return BluetoothError.ConnectionTimeout;
        }
        return BluetoothError.CommunicationFailure;
    }
}
