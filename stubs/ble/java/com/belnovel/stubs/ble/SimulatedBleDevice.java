// Stand-in for RxAndroidBle's RxBleDevice: one simulated peripheral as the phone sees it, its connection and its answers to bonding.
package com.belnovel.stubs.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattOperationType;
import com.polidea.rxandroidble2.internal.ScanResultInterface;
import com.polidea.rxandroidble2.internal.util.ScanRecordParser;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One connection at a time. A device that is bonded, or accepts or refuses a bonding, answers as
 * the platform would once connected: a sticky ACTION_BOND_STATE_CHANGED broadcast for it.
 */
class SimulatedBleDevice implements RxBleDevice {

    final SimulatedBleClient client;
    final SimulatedPeripheral peripheral;
    private final BehaviorSubject<RxBleConnectionState> connectionState =
            BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED);
    private BluetoothDevice bluetoothDevice;
    private List<BluetoothGattService> gattServices;
    private SimulatedBleConnection connection;

    SimulatedBleDevice(SimulatedBleClient client, SimulatedPeripheral peripheral) {

        this.client = client;
        this.peripheral = peripheral;
    }

    @Override
    public Observable<RxBleConnectionState> observeConnectionStateChanges() {

        return connectionState.distinctUntilChanged().skip(1);
    }

    @Override
    public RxBleConnectionState getConnectionState() {

        return connectionState.getValue();
    }

    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {

        return establishConnection(autoConnect, new Timeout(30, TimeUnit.SECONDS));
    }

    /**
     * Emits the connection and stays open until it is disposed or the peripheral drops it, which
     * ends it with BleDisconnectedException.
     */
    @Override
    public Observable<RxBleConnection> establishConnection(boolean autoConnect, Timeout timeout) {

        if (!peripheral.connectable) {
            return Observable.timer(timeout.timeout, timeout.timeUnit, Schedulers.computation())
                    .flatMap(tick -> Observable.<RxBleConnection>error(
                            new BleGattCallbackTimeoutException(null, BleGattOperationType.CONNECTION_STATE)));
        }
        return Observable.create(emitter -> {
            SimulatedBleConnection opened = open(() ->
                    emitter.tryOnError(new BleDisconnectedException(peripheral.address)));
            if (opened == null) {
                emitter.onError(new BleAlreadyConnectedException(peripheral.address));
                return;
            }
            emitter.setCancellable(() -> close(opened));
            answerBonding();
            emitter.onNext(opened);
        });
    }

    @Override
    public String getName() {

        return peripheral.name;
    }

    @Override
    public String getMacAddress() {

        return peripheral.address;
    }

    @Override
    public synchronized BluetoothDevice getBluetoothDevice() {

        if (bluetoothDevice == null) {
            BluetoothManager manager = (BluetoothManager) client.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothDevice = manager.getAdapter().getRemoteDevice(peripheral.address);
        }
        return bluetoothDevice;
    }

    synchronized boolean isConnected() {

        return connection != null;
    }

    synchronized List<BluetoothGattService> gattServices() {

        if (gattServices == null) {
            gattServices = peripheral.gattServices();
        }
        return gattServices;
    }

    ScanResult scanResult() {

        ScanRecord record = new ScanRecordParser().parseFromBytes(peripheral.advertisement());
        return new ScanResult(this, peripheral.rssi, SystemClock.elapsedRealtimeNanos(),
                ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, record,
                peripheral.connectable ? IsConnectable.CONNECTABLE : IsConnectable.NOT_CONNECTABLE);
    }

    /**
     * Filters are matched by the library's own rules.
     */
    boolean passes(ScanFilter[] filters) {

        if (filters.length == 0) {
            return true;
        }
        final ScanResult result = scanResult();
        ScanResultInterface seen = new ScanResultInterface() {
            @Override public String getAddress() { return peripheral.address; }
            @Override public String getDeviceName() { return peripheral.name; }
            @Override public int getRssi() { return result.getRssi(); }
            @Override public ScanRecord getScanRecord() { return result.getScanRecord(); }
            @Override public long getTimestampNanos() { return result.getTimestampNanos(); }
            @Override public ScanCallbackType getScanCallbackType() { return result.getCallbackType(); }
        };
        for (ScanFilter filter : filters) {
            if (filter.matches(seen)) {
                return true;
            }
        }
        return false;
    }

    private synchronized SimulatedBleConnection open(Runnable onDropped) {

        if (connection != null) {
            return null;
        }
        connectionState.onNext(RxBleConnectionState.CONNECTING);
        connection = new SimulatedBleConnection(this, onDropped);
        connectionState.onNext(RxBleConnectionState.CONNECTED);
        return connection;
    }

    private void close(SimulatedBleConnection closed) {

        synchronized (this) {
            if (connection != closed) {
                return;
            }
            connection = null;
        }
        closed.end();
        connectionState.onNext(RxBleConnectionState.DISCONNECTED);
    }

    private void answerBonding() {

        int answer;
        if (peripheral.bonded || "accept".equals(peripheral.bondAnswer)) {
            peripheral.bonded = true;
            answer = BluetoothDevice.BOND_BONDED;
        } else if ("refuse".equals(peripheral.bondAnswer)) {
            answer = BluetoothDevice.BOND_NONE;
        } else {
            return;
        }
        client.context.sendStickyBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, getBluetoothDevice())
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, answer)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }
}
