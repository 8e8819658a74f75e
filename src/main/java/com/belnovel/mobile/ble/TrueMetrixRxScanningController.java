/*
 * Sets the meter's clock over a custom characteristic once the base scanning connection handling
 * has finished. writeTime enables notifications on that characteristic first, then writes a
 * configuration request followed by a date-time packet. It finishes on the first notification
 * paired with the write result. handleConnection discards any base records, runs writeTime and
 * completes without emitting records.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;

class TrueMetrixRxScanningController extends RxBleScanningController {

    protected static final String TRUE_METRIX_CUSTOM_SERVICE = "00A215BD-9B02-4E5A-9A65-98F1095F4755";
    protected static final String TRUE_METRIX_CUSTOM_CHARACTERISTIC = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    private static final int CONFIGURATION_REQUEST_OPERATOR = 0x0B;
    private static final int SET_DATE_TIME_OPERAND = 0x01;

    private static final int DATE_TIME_OPCODE = 0x07;

    protected TrueMetrixRxScanningController(final RxBleDevice rxBleDevice, final BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    private Observable<byte[]> configureAndWriteTime(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {
        // The date-time packet is written only after the configuration request write emits, so the
        // meter always receives the two writes in that order.
        return writeRxCharacteristic(rxBleDevice, rxBleConnection, TRUE_METRIX_CUSTOM_CHARACTERISTIC, new byte[]{CONFIGURATION_REQUEST_OPERATOR, SET_DATE_TIME_OPERAND})
                .flatMap(new Function<byte[], ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(final byte[] bytes) throws Exception {
                        return writeRxCharacteristic(rxBleDevice, rxBleConnection, TRUE_METRIX_CUSTOM_CHARACTERISTIC, configureTimeInCharacteristic());
                    }
                });
    }

    private byte[] configureTimeInCharacteristic() {
        final GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // Calendar months are zero-based, hence the +1. The year keeps only its last two digits,
        // and hours run 0 to 23 in the phone's default time zone.
        return new byte[]{
                DATE_TIME_OPCODE,
                (byte) (gregorianCalendar.get(Calendar.YEAR) % 100), // two-digit year
                (byte) (gregorianCalendar.get(Calendar.MONTH) + 1), // month
                (byte) gregorianCalendar.get(Calendar.DAY_OF_MONTH), // day
                (byte) gregorianCalendar.get(Calendar.HOUR_OF_DAY), // hours
                (byte) gregorianCalendar.get(Calendar.MINUTE), // minutes
                (byte) gregorianCalendar.get(Calendar.SECOND) // seconds
        };
    }

    private Observable<byte[]> writeTime(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection) {

        // take(1) ends the chain after the first paired item, which also drops the notification
        // subscription.
        return setupRxNotification(rxBleDevice, rxBleConnection, TRUE_METRIX_CUSTOM_CHARACTERISTIC)
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(final Observable<byte[]> bytesObservable) throws Exception {
                        // The writes are subscribed inside this flatMap, so notifications are
                        // already enabled when they go out and a reply cannot be missed. zip pairs
                        // the first notification with the single item from the write chain and
                        // keeps the notification.
                        return Observable.zip(bytesObservable, configureAndWriteTime(rxBleDevice, rxBleConnection), new BiFunction<byte[], byte[], byte[]>() {
                            @Override
                            public byte[] apply(final byte[] reply, final byte[] writeResult) throws Exception {
                                return reply;
                            }
                        });
                    }
                })
                .take(1);
    }

    @Override
    protected Observable<Record> handleConnection(final RxBleConnection rxBleConnection) {
        // writeTime subscribes only after the base stream completes. Its items are discarded, so
        // only its completion or error matters.
        return super.handleConnection(rxBleConnection).ignoreElements()
                .andThen(writeTime(bluetoothDevice, rxBleConnection).ignoreElements())
                .andThen(Observable.<Record>empty());
    }
}
