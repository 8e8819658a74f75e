/*
 * Sets the meter's clock to the phone's local time once the base scanning connection handling has
 * finished. The write characteristic is chosen from the software revision the meter reports.
 * handleConnection discards any base records, then runs setTime, then completes without emitting,
 * so this controller yields no records. setTime reads the revision, picks the V1 or V2
 * characteristic and writes the 10-byte packet built by getTime.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

class RxReliOnGlucosePairingController extends RxBleScanningController {

    static final String SOFTWARE_REVISION_CHARACTERISTIC = "00002A28-0000-1000-8000-00805F9B34FB";

    static final String CUSTOM_SERVICE_V1 = "0000FFF0-0000-1000-8000-00805F9B34FB";
    static final String CUSTOM_SERVICE_V2 = "C4DEA010-5A9D-11E9-8647-D663BD873D93";

    static final String TIME_SYNC_CHARACTERISTIC_WRITE_V1 = "0000FFF1-0000-1000-8000-00805F9B34FB";
    static final String TIME_SYNC_CHARACTERISTIC_WRITE_V2 = "C4DEA3BC-5A9D-11E9-8647-D663BD873D93";

    static final byte CUSTOM_SERVICE_WRITE_OP_CODE = (byte)0xC0;
    static final byte CUSTOM_SERVICE_WRITE_OPERATOR = 0x03;
    static final byte CUSTOM_SERVICE_WRITE_OPERAND = 0x01;
    static final byte CUSTOM_SERVICE_WRITE_NULL= 0x00;

    @Override
    protected Observable<Record> handleConnection(final RxBleConnection rxBleConnection) {
        // ignoreElements plus andThen means setTime subscribes only after the base stream
        // completes. If the base stream errors, the time is never written.
        return super.handleConnection(rxBleConnection)
                .ignoreElements()
                .andThen(setTime(bluetoothDevice, rxBleConnection))
                .andThen(Observable.<Record>empty());
    }

    protected RxReliOnGlucosePairingController(final RxBleDevice rxBleDevice, final BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    private byte[] getTime() {

        final ZonedDateTime time = ZonedDateTime.now(ZoneId.systemDefault());

        // Four header bytes are followed by the year as two bytes, low byte first, then month (1
        // to 12), day, hour and minute. Seconds are not sent. Each put of a single byte ignores
        // the byte order setting, so the low-then-high year order comes only from the explicit
        // cast and the shift by 8.
        return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .put(CUSTOM_SERVICE_WRITE_OP_CODE)
                .put(CUSTOM_SERVICE_WRITE_OPERATOR)
                .put(CUSTOM_SERVICE_WRITE_OPERAND)
                .put(CUSTOM_SERVICE_WRITE_NULL)
                .put((byte)time.getYear())
                .put((byte)(time.getYear() >> 8))
                .put((byte)time.getMonthValue())
                .put((byte)time.getDayOfMonth())
                .put((byte)time.getHour())
                .put((byte)time.getMinute())
                .array();
    }

    private Completable setTime(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        return findRxCharacteristic(rxBleConnection, UUID.fromString(SOFTWARE_REVISION_CHARACTERISTIC))
                .flatMap(new Function<BluetoothGattCharacteristic, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(final BluetoothGattCharacteristic bluetoothGattCharacteristic) throws Exception {
                        return readRxCharacteristic(rxBleDevice, rxBleConnection, bluetoothGattCharacteristic);
                    }

                })
                .flatMap(new Function<byte[], ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(final byte[] bytes) throws Exception {

                        // Only the first three characters are parsed: "1.4.2" gives 1.4 and
                        // selects V1, while "1.5" or "2.0" selects V2. A string shorter than three
                        // characters, or a non-numeric one, throws here and fails the Completable.
                        final String revision = ByteUtil.bytesToString(bytes).substring(0, 3);

                        final String uuid;
                        if (Float.parseFloat(revision) <= 1.4) {
                            uuid = TIME_SYNC_CHARACTERISTIC_WRITE_V1;
                        } else {
                            uuid = TIME_SYNC_CHARACTERISTIC_WRITE_V2;
                        }

                        // getTime is called here, so the timestamp is taken after the revision
                        // read rather than when the chain is built.
                        return writeRxCharacteristic(rxBleDevice, rxBleConnection, uuid, getTime());
                    }
                })
                .ignoreElements();
    }
}
