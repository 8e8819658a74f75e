/*
 * Reads a weight from a scale's advertisement data without connecting. A scan result is accepted
 * only if the parent's checks pass and the manufacturer data for the configured id has at least 9
 * bytes. parseScan hands that same byte array to parseRecord. Byte 6 holds a settled flag and a
 * unit code, and bytes 7 and 8 hold four decimal digits that are XOR-masked. ScaleConfig supplies
 * the manufacturer id, settled bit value, XOR mask and unit codes.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class RxScaleAdvertisedController extends RxAdvertisedReadingController {

    final ScaleConfig config;

    RxScaleAdvertisedController(final RxBlePeripheralScanner scanner, final RxBleDevice rxBleDevice, final BluetoothPeripheral bluetoothPeripheral, final ScaleConfig config) {
        super(scanner, rxBleDevice, bluetoothPeripheral);
        this.config = config;
    }

    private boolean checkScanRecord(final ScanRecord scanRecord) {
        // At least 9 bytes are required because decoding reads indices 6 through 8.
        return scanRecord != null &&
                scanRecord.getManufacturerSpecificData() != null &&
                scanRecord.getManufacturerSpecificData().get(config.manufacturerId) != null &&
                scanRecord.getManufacturerSpecificData().get(config.manufacturerId).length >= 9;
    }

    @Override
    protected boolean isCorrectPeripheral(final PeripheralScanResult peripheralScanResult) {
        return super.isCorrectPeripheral(peripheralScanResult) && checkScanRecord(peripheralScanResult.getScanRecord());
    }

    @Override
    Record parseRecord(final byte[] bytes) {

        final Weight weight = new Weight(bluetoothPeripheral);

        final BigDecimal measuredweight = weightKgReadingFromData(bytes);

        // intValue truncates, so anything under 1 kg, such as 0.5, is rejected the same way as an
        // unsettled reading or an unknown unit, which decode to zero.
        if (measuredweight.intValue() != 0) {
            weight.setWeight(measuredweight);
        } else {
            throw new RuntimeException("Could not evaluate weight");
        }

        return weight;
    }

    @Override
    protected Record parseScan(final PeripheralScanResult peripheralScanResult) {
        // Reads the same manufacturer entry that checkScanRecord confirmed is present and at least
        // 9 bytes long.
        return parseRecord(peripheralScanResult.getScanRecord().getManufacturerSpecificData().get(config.manufacturerId));
    }

    protected BigDecimal weightKgReadingFromData(final byte[] data) {
        BigDecimal reading = BigDecimal.ZERO;
        // Bit 0 of byte 6 must equal the configured settled value. Otherwise decoding is skipped
        // and zero is returned.
        if ((data[6] & 1) == config.settledBitValue) {

            // un-xor the weight bytes
            data[7] ^= config.xorValue;
            // The XOR changes the passed array in place, so the caller's bytes hold the unmasked
            // digits afterwards.
            data[8] ^= config.xorValue;

            // Each nibble is one decimal digit: byte 7 holds thousands (high) and hundreds (low),
            // and byte 8 holds tens (high) and units (low). For example, unmasked bytes 0x07 and
            // 0x25 give 700 + 20 + 5 = 725, which is 72.5 in the kilogram case.
            int hundreds = ((data[7] & 0x000f)) * 100;
            int thousands = ((data[7] & 0x00f0) >> 4) * 1000;
            int units = ((data[8] & 0x000F)) * 1;
            int tens = ((data[8] & 0x00f0) >> 4) * 10;

            // Bits 1 and 2 of byte 6 select the unit. A value matching none of the three
            // configured cases leaves reading at zero.
            if ((data[6] & 6) == config.kilogramsCase) {
                reading = new BigDecimal(hundreds + thousands + units + tens).movePointLeft(1);
            } else if ((data[6] & 6) == config.poundsCase) {
                final BigDecimal pounds = new BigDecimal(hundreds + thousands + units + tens).movePointLeft(1);
                reading = Unit.Weight.Pounds.convert(pounds, Unit.Weight.Kilograms);
            } else if ((data[6] & 6) == config.stonesCase) {
                // In stones mode, byte 7's digits are whole stones and byte 8's digits are extra
                // pounds at 14 per stone. Bytes 0x11 and 0x07 give 1100/100 + 7/14 = 11.5 stones.
                // The double-based BigDecimal is rounded below.
                final BigDecimal stones = new BigDecimal((hundreds + thousands) / 100.0 + (units + tens) / 14.0);
                reading = Unit.Weight.Stones.convert(stones, Unit.Weight.Kilograms);
            }
            if (reading != null) {
                // Rounds to one decimal place, half up, so a converted kilogram value such as
                // 72.57 becomes 72.6.
                reading = reading.setScale(1, BigDecimal.ROUND_HALF_UP);
            } else {
                reading = new BigDecimal(0);
            }
        }
        return reading;
    }
}
