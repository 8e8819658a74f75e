/*
 * Wraps RxBleClient scanning in three modes that all follow the adapter state. The background scan
 * covers many configured peripherals and waits while Bluetooth is not ready. The foreground scan
 * looks for one peripheral, fails fast on any non-ready state and times out. The third mode scans
 * for a single known MAC address. Each mode restarts its scan through switchMap whenever
 * observeScanState reports a new state. Results are matched to configured peripherals through
 * PeripheralScanHelper, and the foreground scan writes each result's scan time into the
 * lastSeenTimes map supplied by the caller.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.belnovel.common.BelnovelLog;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Scans for supported peripherals
 */
class RxBlePeripheralScanner {

    /**
     * Balanced mode for background scans; every matching advertisement is delivered, not only the
     * first.
     */
    private static final ScanSettings backgroundScanSettings =
            new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();

    /**
     * Low-latency mode, used by the foreground and single-device scans.
     */
    private static final ScanSettings foregroundScanSettings =
            new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();

    private final RxBleClient client;
    /**
     * Supplied by the caller and written by scanInForeground, keyed by MAC address.
     */
    private final Map<String, Long> lastSeenTimes;

    RxBlePeripheralScanner(@NonNull final RxBleClient client,
                           @NonNull final Map<String, Long> lastSeenTimes)
    {
        this.client = client;
        this.lastSeenTimes = lastSeenTimes;
    }

    Observable<PeripheralScanResult> createScanObservable(@NonNull final ScanSettings settings,
                                                          @NonNull final Collection<BluetoothPeripheral> peripherals)
    {
        // Filters are built from the peripherals so the scan itself drops unrelated devices.
        List<ScanFilter> gattServicesFilter = PeripheralScanHelper.createFilters(peripherals);

        return client.scanBleDevices(settings, gattServicesFilter.toArray(new ScanFilter[0]))
                .filter(new Predicate<ScanResult>() {
                    @Override
                    public boolean test(ScanResult scanResult) {
                        // A result is kept only if it maps to one of the given peripherals. The
                        // mapping runs again in map below, so it is computed twice per kept
                        // result.
                        return PeripheralScanHelper.mapToPeripheralResult(scanResult, peripherals) != null;
                    }
                })
                .map(new Function<ScanResult, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult apply(@NonNull ScanResult scanResult) {
                        return PeripheralScanHelper.mapToPeripheralResult(scanResult, peripherals);
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult result) {
                        BelnovelLog.i("Processed Scan result for peripheral");
                        BelnovelLog.d(result.toString());
                    }
                });
    }

    Observable<RxBleClient.State> observeScanState()
    {
        // Starts with the current state so a scan can begin at once. Merging with never keeps the
        // stream open even if the change stream completes, and distinctUntilChanged stops
        // switchMap from restarting the scan on a repeated state.
        return client.observeStateChanges()
                .mergeWith(Observable.<RxBleClient.State>never())
                .startWith(client.getState())
                .distinctUntilChanged();
    }

    /**
     * Scans for one known MAC address. READY and any state not listed start a scan. Location,
     * Bluetooth and permission problems fail with a BelnovelBluetoothException.
     */
    Observable<PeripheralScanResult> scanForDevice(final RxBleDevice device,
                                                   @NonNull final BluetoothPeripheral peripheral)
    {
        // Filters by MAC address only; each result is attributed to the given peripheral without
        // checking it against that peripheral's own filters.
        final ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(device.getMacAddress()).build();

        return observeScanState()
        .switchMap(new Function<RxBleClient.State, ObservableSource<ScanResult>>()
        {
            @Override
            public ObservableSource<ScanResult> apply(@NonNull RxBleClient.State scanState)
            {
                // A later state change cancels the running scan through switchMap, so moving into
                // an error state mid-scan still fails the stream.
                switch (scanState)
                {
                    case LOCATION_SERVICES_NOT_ENABLED:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.LocationIsOff));
                    case BLUETOOTH_NOT_ENABLED:
                    case BLUETOOTH_NOT_AVAILABLE:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.BluetoothTurnedOff));
                    case LOCATION_PERMISSION_NOT_GRANTED:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.InvalidPermissions));
                    default:
                        return client.scanBleDevices(foregroundScanSettings, scanFilter);
                }
            }
        })
        .map(new Function<ScanResult, PeripheralScanResult>()
        {
            @Override
            public PeripheralScanResult apply(@NonNull ScanResult scanResult)
            {
                return new PeripheralScanResult(peripheral, scanResult.getBleDevice(),
                        scanResult.getScanRecord(), scanResult.getCallbackType(),
                        scanResult.getTimestampNanos());
            }
        })
        .doOnNext(new Consumer<PeripheralScanResult>()
        {
            @Override
            public void accept(PeripheralScanResult result)
            {
                BelnovelLog.i("Processed Scan result for peripheral");
                BelnovelLog.d(result.toString());
            }
        });
    }

    Observable<PeripheralScanResult> scanInBackground(@NonNull final Collection<BluetoothPeripheral> peripherals)
    {
        return observeScanState().switchMap(new Function<RxBleClient.State, Observable<PeripheralScanResult>>()
        {
            @Override
            public Observable<PeripheralScanResult> apply(@NonNull final RxBleClient.State state)
            {
                switch (state)
                {
                    case READY:
                        // Only READY starts a scan. States other than the two handled here wait
                        // silently until the next state change replaces this inner stream.
                        return createScanObservable(backgroundScanSettings, peripherals);
                    case BLUETOOTH_NOT_AVAILABLE:
                        return Observable.error(new BluetoothStateException(state));
                    default:
                        return Observable.never();
                }
            }
        });
    }

    Observable<PeripheralScanResult> scanInForeground(@NonNull final BluetoothPeripheral peripheral)
    {
        return observeScanState().switchMap(new Function<RxBleClient.State, Observable<PeripheralScanResult>>()
        {
            @Override
            public Observable<PeripheralScanResult> apply(@NonNull RxBleClient.State state)
            {
                switch (state)
                {
                    case READY:
                        return createScanObservable(foregroundScanSettings, Collections.singleton(peripheral));
                    case LOCATION_SERVICES_NOT_ENABLED:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.LocationIsOff));
                    case BLUETOOTH_NOT_ENABLED:
                    case BLUETOOTH_NOT_AVAILABLE:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.BluetoothTurnedOff));
                    case LOCATION_PERMISSION_NOT_GRANTED:
                        return Observable.error(new BelnovelBluetoothException(BluetoothError.InvalidPermissions));
                    default:
                        // Unlike scanInBackground, any state other than READY fails at once,
                        // including states not listed.
                        return Observable.error(new BluetoothStateException(state));
                }
            }
        })
                .doOnNext(new Consumer<PeripheralScanResult>()
                {
                    @Override
                    public void accept(@NonNull PeripheralScanResult result)
                    {
                        // Stores the scan time under the device's MAC address; a repeat sighting
                        // overwrites the earlier time.
                        lastSeenTimes.put(result.getDevice().getMacAddress(), result.getScanTime());
                    }
                })
                .timeout(peripheral.getConnectionTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }

    Observable<PeripheralScanResult> createScanObservable(
            @NonNull final Collection<BluetoothPeripheral> peripherals)
    {
        // Uses balanced mode without setting a callback type, unlike the two static settings.
        return createScanObservable(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build(), peripherals);
    }
}
