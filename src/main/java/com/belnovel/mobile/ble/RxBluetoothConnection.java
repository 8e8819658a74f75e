/*
 * Declares the GATT operations that controllers chain as RxJava streams: connect, discover
 * services, locate a characteristic, then read, write or subscribe to it, or write a descriptor.
 * Every method after connectRxGatt takes the RxBleConnection that connectRxGatt emits. Most
 * actions come as overloads that take either a BluetoothGattCharacteristic or an identifier for
 * it. Callers can therefore resolve the characteristic first, as RxBaseADController does with
 * findRxCharacteristic and flatMap, or pass its UUID directly.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;
import java.util.UUID;

/**
 * GATT actions as Rx streams over an RxAndroidBle connection. String UUIDs are 16-bit codes or
 * full UUID text.
 */
interface RxBluetoothConnection {

    /**
     * Emits the RxBleConnection that every other method here takes.
     */
    Observable<RxBleConnection> connectRxGatt(RxBleDevice rxBleDevice, boolean autoConnect);

    Observable<RxBleDeviceServices> discoverRxServices(RxBleDevice rxBleDevice, RxBleConnection connection);

    /**
     * Emits the characteristic with this UUID, ready to be flatMapped into the characteristic
     * overloads below.
     */
    Observable<BluetoothGattCharacteristic> findRxCharacteristic(RxBleConnection connection,
            UUID characteristicUUID);

    /**
     * RxBaseADController.subscribeForReadings uses this to get the values of the peripheral's
     * measurement characteristic.
     */
    Observable<byte[]> doRxCharacteristicAction(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    Single<Map<String, String>> readDeviceInfo(RxBleDevice device, RxBleConnection connection);

    /**
     * Takes an existing byte stream along with the characteristic, which is given as UUID text
     * here and as a found characteristic in the next overload.
     */
    Observable<byte[]> getNotificationFromObservable(RxBleDevice device, RxBleConnection connection,
            String characteristicUUID, Observable<byte[]> observable);

    Observable<byte[]> getNotificationFromObservable(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic, Observable<byte[]> observable);

    /**
     * The nested type follows RxAndroidBle's setup shape: the outer stream emits once the
     * subscription is set up, and the inner stream carries the values.
     */
    Observable<Observable<byte[]>> setupRxIndication(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    Observable<Observable<byte[]>> setupRxIndication(RxBleDevice device, RxBleConnection connection,
            String characteristicUuid);

    Observable<Observable<byte[]>> setupRxIndicationCompat(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    Observable<Observable<byte[]>> setupRxIndicationCompat(RxBleDevice device, RxBleConnection connection,
            UUID characteristic);

    Observable<Observable<byte[]>> setupRxNotification(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    Observable<Observable<byte[]>> setupRxNotification(RxBleDevice device, RxBleConnection connection,
            String characteristicUuid);

    Observable<Observable<byte[]>> setupRxNotificationCompat(RxBleDevice device, RxBleConnection connection,
            UUID charUUID);

    /**
     * A descriptor is given either by its service, characteristic and descriptor UUIDs or as one
     * already found. Both forms only signal completion or failure.
     */
    Completable writeRxDescriptor(RxBleDevice device, RxBleConnection connection, UUID service,
            UUID characteristic, UUID descriptor, byte[] value);

    Completable writeRxDescriptor(RxBleDevice rxBleDevice, RxBleConnection connection,
            BluetoothGattDescriptor descriptor, byte[] value);

    /**
     * The UUID forms of read and write give a Single. The characteristic and text forms give an
     * Observable.
     */
    Single<byte[]> readRxCharacteristic(RxBleDevice device, RxBleConnection connection, UUID characteristic);

    Observable<byte[]> readRxCharacteristic(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic);

    Single<byte[]> writeRxCharacteristic(RxBleDevice device, RxBleConnection connection,
            UUID characteristic, byte[] bytes);

    Observable<byte[]> writeRxCharacteristic(RxBleDevice device, RxBleConnection connection,
            BluetoothGattCharacteristic characteristic, byte[] bytes);

    Observable<byte[]> writeRxCharacteristic(RxBleDevice device, RxBleConnection connection,
            String uuid, byte[] bytes);
}
