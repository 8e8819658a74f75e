// Stand-in for the Bluetooth radio behind RxAndroidBle's RxBleClient: scans, bonded list and devices of the simulated peripherals a run describes.
package com.belnovel.stubs.ble;

import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleScanResult;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.BackgroundScanner;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * An RxBleClient whose radio holds only the simulated peripherals given to it. Hand it to
 * BelnovelBluetoothInitializer.init(context, client) before App Startup runs that initializer.
 */
public class SimulatedBleClient extends RxBleClient {

    final Context context;
    private final Map<String, SimulatedBleDevice> devices = new LinkedHashMap<>();
    private final BehaviorSubject<State> state = BehaviorSubject.createDefault(State.READY);

    public SimulatedBleClient(Context context, List<SimulatedPeripheral> peripherals) {

        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (SimulatedPeripheral peripheral : peripherals) {
            devices.put(peripheral.address, new SimulatedBleDevice(this, peripheral));
        }
    }

    /**
     * @param peripherals a JSON array of SimulatedPeripheral objects
     */
    public static SimulatedBleClient fromJson(Context context, JsonArray peripherals) {

        List<SimulatedPeripheral> list = new ArrayList<>();
        for (JsonElement element : peripherals) {
            list.add(SimulatedPeripheral.fromJson(element.getAsJsonObject()));
        }
        return new SimulatedBleClient(context, list);
    }

    /**
     * Changes the state of the simulated radio (Bluetooth off, location off, ...).
     */
    public void setState(State newState) {

        state.onNext(newState);
    }

    @Override
    public synchronized RxBleDevice getBleDevice(String macAddress) {

        SimulatedBleDevice device = devices.get(macAddress);
        if (device == null) {
            // Any address gives a device, as on a phone; one nobody describes never answers.
            SimulatedPeripheral absent = new SimulatedPeripheral();
            absent.address = macAddress;
            absent.advertising = false;
            absent.connectable = false;
            device = new SimulatedBleDevice(this, absent);
            devices.put(macAddress, device);
        }
        return device;
    }

    @Override
    public synchronized Set<RxBleDevice> getBondedDevices() {

        Set<RxBleDevice> bonded = new LinkedHashSet<>();
        for (SimulatedBleDevice device : devices.values()) {
            if (device.peripheral.bonded) {
                bonded.add(device);
            }
        }
        return bonded;
    }

    @Override
    public synchronized Set<RxBleDevice> getConnectedPeripherals() {

        Set<RxBleDevice> connected = new LinkedHashSet<>();
        for (SimulatedBleDevice device : devices.values()) {
            if (device.isConnected()) {
                connected.add(device);
            }
        }
        return connected;
    }

    @Override
    public Observable<RxBleScanResult> scanBleDevices(UUID... filterServiceUUIDs) {

        // The legacy scan throws here, whereas RxAndroidBle starts a scan and emits
        // RxBleScanResult items.
        throw new UnsupportedOperationException();
    }

    /**
     * Each advertising device that a filter lets through (any, when no filter is set) is seen once,
     * or every advertisingIntervalMs. The scan runs until it is disposed.
     */
    @Override
    public Observable<ScanResult> scanBleDevices(ScanSettings scanSettings, ScanFilter... scanFilters) {

        // Only the radio state is checked and scanSettings is ignored, while RxAndroidBle also
        // checks location services and scan permission and applies the settings' scan mode and
        // callback type.
        if (state.getValue() != State.READY) {
            return Observable.error(new BleScanException(state.getValue() == State.BLUETOOTH_NOT_AVAILABLE
                    ? BleScanException.BLUETOOTH_NOT_AVAILABLE : BleScanException.BLUETOOTH_DISABLED));
        }
        List<Observable<ScanResult>> seen = new ArrayList<>();
        for (SimulatedBleDevice device : snapshot()) {
            if (device.peripheral.advertising && device.passes(scanFilters)) {
                Long interval = device.peripheral.advertisingIntervalMs;
                seen.add(interval == null
                        ? Observable.fromCallable(device::scanResult)
                        : Observable.interval(0, interval, TimeUnit.MILLISECONDS, Schedulers.computation())
                                .map(tick -> device.scanResult()));
            }
        }
        return Observable.merge(seen).mergeWith(Observable.never());
    }

    @Override
    public BackgroundScanner getBackgroundScanner() {

        return new BackgroundScanner() {
            @Override
            public void scanBleDeviceInBackground(PendingIntent callbackIntent, ScanSettings scanSettings,
                                                  ScanFilter... scanFilters) {
                // Background scans cannot be started or stopped in this stub, while RxAndroidBle
                // registers a PendingIntent scan with the platform scanner.
                throw new UnsupportedOperationException();
            }

            @Override
            public void stopBackgroundBleScan(PendingIntent callbackIntent) {
                throw new UnsupportedOperationException();
            }

            /**
             * The platform scanner's result intent names the devices it saw; each known one is
             * answered with its advertisement.
             */
            @Override
            public List<ScanResult> onScanResultReceived(Intent intent) {
                List<ScanResult> results = new ArrayList<>();
                List<android.bluetooth.le.ScanResult> platformResults =
                        intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                if (platformResults != null) {
                    for (android.bluetooth.le.ScanResult platformResult : platformResults) {
                        SimulatedBleDevice device;
                        synchronized (SimulatedBleClient.this) {
                            device = devices.get(platformResult.getDevice().getAddress());
                        }
                        // Unknown and non-advertising devices are dropped and each result is
                        // rebuilt from the device description, unlike RxAndroidBle, which converts
                        // every platform result it receives.
                        if (device != null && device.peripheral.advertising) {
                            results.add(device.scanResult());
                        }
                    }
                }
                return results;
            }
        };
    }

    @Override
    public Observable<State> observeStateChanges() {

        return state.skip(1).distinctUntilChanged();
    }

    @Override
    public State getState() {

        return state.getValue();
    }

    @Override
    public boolean isScanRuntimePermissionGranted() {

        // These permission queries all throw here, whereas RxAndroidBle answers them from the
        // permissions the app holds.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnectRuntimePermissionGranted() {

        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedScanRuntimePermissions() {

        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getRecommendedConnectRuntimePermissions() {

        throw new UnsupportedOperationException();
    }

    private synchronized List<SimulatedBleDevice> snapshot() {

        return new ArrayList<>(devices.values());
    }
}
