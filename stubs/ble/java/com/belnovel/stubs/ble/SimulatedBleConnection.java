// Stand-in for RxAndroidBle's RxBleConnection: a GATT connection to a simulated peripheral, playing its described reads, notifications and answers to writes.
package com.belnovel.stubs.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.polidea.rxandroidble2.ConnectionParameters;
import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleCustomOperation;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.polidea.rxandroidble2.exceptions.BleGattOperationType;
import com.polidea.rxandroidble2.internal.Priority;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Values the peripheral sends go out one after another on one computation worker, so a test can
 * move them on with RxJavaPlugins' computation scheduler. When the connection ends, its streams
 * fail with BleDisconnectedException.
 */
class SimulatedBleConnection implements RxBleConnection {

    private final SimulatedBleDevice device;
    private final SimulatedPeripheral peripheral;
    private final Runnable onDropped;
    private final Scheduler.Worker worker = Schedulers.computation().createWorker();
    private final SerialDisposable idle = new SerialDisposable();
    private final Map<UUID, PublishSubject<byte[]>> channels = new HashMap<>();
    private final Map<UUID, Integer> readCounts = new HashMap<>();
    private final Set<UUID> listened = new HashSet<>();
    private volatile boolean ended;

    SimulatedBleConnection(SimulatedBleDevice device, Runnable onDropped) {

        this.device = device;
        this.peripheral = device.peripheral;
        this.onDropped = onDropped;
        touch();
    }

    synchronized void end() {

        ended = true;
        worker.dispose();
        idle.dispose();
        for (PublishSubject<byte[]> channel : channels.values()) {
            channel.onError(new BleDisconnectedException(peripheral.address));
        }
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices() {

        return Single.fromCallable(() -> {
            alive();
            return new RxBleDeviceServices(device.gattServices());
        });
    }

    @Override
    public Single<RxBleDeviceServices> discoverServices(long timeout, TimeUnit timeUnit) {

        // The timeout is ignored here, unlike RxAndroidBle, which fails discovery with a timeout
        // error when it runs longer.
        return discoverServices();
    }

    @Override
    public Single<BluetoothGattCharacteristic> getCharacteristic(UUID characteristicUuid) {

        return Single.fromCallable(() -> {
            alive();
            for (BluetoothGattService service : device.gattServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    return characteristic;
                }
            }
            throw new BleCharacteristicNotFoundException(characteristicUuid);
        });
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid) {

        return getCharacteristic(characteristicUuid).flatMapObservable(this::listenTo);
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic) {

        return listenTo(characteristic);
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(UUID characteristicUuid, NotificationSetupMode setupMode) {

        // The setup mode is ignored and no client configuration descriptor is written, while
        // RxAndroidBle honours the mode and writes that descriptor to enable notifications.
        return setupNotification(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupNotification(BluetoothGattCharacteristic characteristic,
                                                           NotificationSetupMode setupMode) {
        return listenTo(characteristic);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid) {

        // Indications are set up exactly like notifications here, whereas RxAndroidBle writes the
        // indication value to the client configuration descriptor.
        return setupNotification(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic) {

        return listenTo(characteristic);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(UUID characteristicUuid, NotificationSetupMode setupMode) {

        return setupNotification(characteristicUuid);
    }

    @Override
    public Observable<Observable<byte[]>> setupIndication(BluetoothGattCharacteristic characteristic,
                                                         NotificationSetupMode setupMode) {
        return listenTo(characteristic);
    }

    @Override
    public Single<byte[]> readCharacteristic(UUID characteristicUuid) {

        return getCharacteristic(characteristicUuid).flatMap(this::readCharacteristic);
    }

    /**
     * Successive reads return the described values in turn; the last one repeats.
     */
    @Override
    public Single<byte[]> readCharacteristic(BluetoothGattCharacteristic characteristic) {

        return Single.fromCallable(() -> {
            alive();
            touch();
            List<String> values = script(characteristic).read;
            // With no described read values the result is an empty array, where a real peripheral
            // returns whatever the characteristic holds.
            byte[] value = new byte[0];
            if (!values.isEmpty()) {
                synchronized (this) {
                    int count = readCounts.containsKey(characteristic.getUuid()) ? readCounts.get(characteristic.getUuid()) : 0;
                    readCounts.put(characteristic.getUuid(), count + 1);
                    value = SimulatedPeripheral.bytes(values.get(Math.min(count, values.size() - 1)));
                }
            }
            characteristic.setValue(value);
            return value;
        });
    }

    @Override
    public Single<byte[]> writeCharacteristic(UUID characteristicUuid, byte[] data) {

        return getCharacteristic(characteristicUuid).flatMap(characteristic -> writeCharacteristic(characteristic, data));
    }

    /**
     * Plays the first answer whose match is a prefix of the value: its status fails the write, else
     * its values are sent after it.
     */
    @Override
    public Single<byte[]> writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {

        return Single.fromCallable(() -> {
            alive();
            touch();
            for (SimulatedPeripheral.WriteAnswer answer : script(characteristic).onWrite) {
                byte[] match = SimulatedPeripheral.bytes(answer.match);
                if (answer.match == null || (data.length >= match.length
                        && Arrays.equals(Arrays.copyOf(data, match.length), match))) {
                    if (answer.status != null) {
                        throw new BleGattException(answer.status, BleGattOperationType.CHARACTERISTIC_WRITE);
                    }
                    long delay = 0;
                    for (SimulatedPeripheral.Send send : answer.send) {
                        delay += send.delayMs;
                        UUID target = send.characteristic == null
                                ? characteristic.getUuid() : SimulatedPeripheral.uuid(send.characteristic);
                        byte[] value = SimulatedPeripheral.bytes(send.value);
                        worker.schedule(() -> send(target, value), delay, TimeUnit.MILLISECONDS);
                    }
                    break;
                }
            }
            characteristic.setValue(data);
            return data;
        });
    }

    @Override
    public Completable writeDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] data) {

        // Nothing is written beyond checking the connection, while RxAndroidBle looks up the
        // descriptor and writes the data to it.
        return Completable.fromAction(this::alive);
    }

    @Override
    public Completable writeDescriptor(BluetoothGattDescriptor descriptor, byte[] data) {

        return Completable.fromAction(() -> {
            alive();
            descriptor.setValue(data);
        });
    }

    @Override
    public LongWriteOperationBuilder createNewLongWriteBuilder() {

        // This and every connection operation below it throw here, where RxAndroidBle performs the
        // long write, descriptor read, priority, parameter, RSSI, MTU and custom queue operations.
        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readDescriptor(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {

        throw new UnsupportedOperationException();
    }

    @Override
    public Single<byte[]> readDescriptor(BluetoothGattDescriptor descriptor) {

        throw new UnsupportedOperationException();
    }

    @Override
    public Completable requestConnectionPriority(int connectionPriority, long delay, TimeUnit timeUnit) {

        throw new UnsupportedOperationException();
    }

    @Override
    public Observable<ConnectionParameters> observeConnectionParametersUpdates() {

        throw new UnsupportedOperationException();
    }

    @Override
    public Single<Integer> readRssi() {

        throw new UnsupportedOperationException();
    }

    @Override
    public Single<Integer> requestMtu(int mtu) {

        throw new UnsupportedOperationException();
    }

    @Override
    public int getMtu() {

        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation) {

        throw new UnsupportedOperationException();
    }

    @Override
    public <T> Observable<T> queue(RxBleCustomOperation<T> operation, Priority priority) {

        throw new UnsupportedOperationException();
    }

    /**
     * The values the characteristic sends. Its described notify values start going out the first
     * time the app listens on this connection.
     */
    private Observable<Observable<byte[]>> listenTo(BluetoothGattCharacteristic characteristic) {

        Observable<byte[]> values = Observable.create(emitter -> {
            alive();
            emitter.setDisposable(channel(characteristic.getUuid()).subscribe(emitter::onNext, emitter::tryOnError));
            startNotifying(characteristic);
        });
        return Observable.just(values).concatWith(Observable.never());
    }

    private synchronized void startNotifying(BluetoothGattCharacteristic characteristic) {

        if (!listened.add(characteristic.getUuid())) {
            return;
        }
        long delay = 0;
        for (String notification : script(characteristic).notify) {
            delay += peripheral.notifyIntervalMs;
            byte[] value = SimulatedPeripheral.bytes(notification);
            worker.schedule(() -> send(characteristic.getUuid(), value), delay, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void send(UUID characteristicUuid, byte[] value) {

        if (ended) {
            return;
        }
        touch();
        for (BluetoothGattService service : device.gattServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                characteristic.setValue(value);
                break;
            }
        }
        channel(characteristicUuid).onNext(value);
    }

    private synchronized PublishSubject<byte[]> channel(UUID characteristicUuid) {

        PublishSubject<byte[]> channel = channels.get(characteristicUuid);
        if (channel == null) {
            channel = PublishSubject.create();
            channels.put(characteristicUuid, channel);
        }
        return channel;
    }

    private SimulatedPeripheral.Characteristic script(BluetoothGattCharacteristic characteristic) {

        return peripheral.characteristic(characteristic.getUuid());
    }

    private void alive() throws BleDisconnectedException {

        if (ended) {
            throw new BleDisconnectedException(peripheral.address);
        }
    }

    /**
     * Restarts the idle time after which a peripheral with disconnectAfterMs drops the connection.
     */
    private void touch() {

        if (peripheral.disconnectAfterMs != null) {
            idle.set(worker.schedule(onDropped, peripheral.disconnectAfterMs, TimeUnit.MILLISECONDS));
        }
    }
}
