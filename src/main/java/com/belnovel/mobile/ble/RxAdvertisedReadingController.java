/*
 * Obtains a reading from advertising data instead of a GATT session. prepareRxDevice ignores its
 * argument and returns a scan for this controller's device, takes the first matching result and
 * hands it to the subclass's parseScan.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

abstract class RxAdvertisedReadingController extends RxBleReadingController {
    private final RxBlePeripheralScanner peripheralScanner;

    protected RxAdvertisedReadingController(RxBlePeripheralScanner scanner, RxBleDevice device, BluetoothPeripheral bluetoothPeripheral) {
        super(device, bluetoothPeripheral);
        this.peripheralScanner = scanner;
    }

    /**
     * Called with the first scan result; its return value becomes the emitted record and must not
     * be null, since RxJava's map rejects null values.
     */
    protected abstract Record parseScan(PeripheralScanResult peripheralScanResult);

    @Override
    Observable<Record> prepareRxDevice(RxBleDevice rxBleDevice) {
        return getScanObservable();
    }

    protected Observable<Record> getScanObservable() {
        return peripheralScanner.scanForDevice(bluetoothDevice, bluetoothPeripheral)
                .take(1)
                .map(new Function<PeripheralScanResult, Record>() {
                    @Override
                    public Record apply(PeripheralScanResult peripheralScanResult) {
                        return parseScan(peripheralScanResult);
                    }
                });
    }

    /**
     * Per-model settings for reading advertised scale data; the fields are package-private,
     * default to zero, and the constructor sets all six.
     */
    public static class ScaleConfig {
        int manufacturerId = 0;
        int xorValue = 0;
        int kilogramsCase = 0;
        int poundsCase = 0;
        int stonesCase = 0;
        int settledBitValue = 0;

        ScaleConfig(int manufacturerId, int xorValue, int kilogramsCase, int poundsCase, int stonesCase,
                    int settledBitValue) {
            this.manufacturerId = manufacturerId;
            this.xorValue = xorValue;
            this.kilogramsCase = kilogramsCase;
            this.poundsCase = poundsCase;
            this.stonesCase = stonesCase;
            this.settledBitValue = settledBitValue;
        }
    }
}
