/*
 * Feeds hand-built byte frames, written as hex and turned into bytes by bytes(), straight into the
 * BLEStandard parsers and checks the decoded numbers, dates and records. The number cases cover
 * the IEEE 11073 SFLOAT and FLOAT layouts: a signed exponent sits in the top 4 or 8 bits and a
 * signed mantissa in the rest, stored low byte first. The measurement cases build flags, optional
 * fields and unit conversions on those readers. Blood pressure and glucose fill an object the test
 * creates and then become records through toRecord, while thermometer and weight expose parsed
 * fields directly.
 */
package com.belnovel.mobile.ble;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_FLOAT;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SFLOAT;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT8;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static org.junit.Assert.*;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.hc360.start.HostApplication;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SIG characteristic parsers the reading controllers rest on, for the flags and units the
 * controller tests do not send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BLEStandardTest {

    @Test
    public void numbersReadExponentsSignsByteOrderAndSpecialValues() {
        // 0xB078 has exponent 0xB = -5 and mantissa 0x078 = 120, giving 120 × 10^-5; BigDecimal
        // equality also compares scale, here 5.
        assertEquals(new BigDecimal("0.00120"), read(FORMAT_SFLOAT, "78B0"));
        assertEquals(new BigDecimal(10), read(FORMAT_SFLOAT, "0110"));
        // 0x0FFF: the 12-bit mantissa 0xFFF is signed, so with exponent 0 it is -1.
        assertEquals(new BigDecimal(-1), read(FORMAT_SFLOAT, "FF0F"));
        // 0x07FD = 2045 is the largest mantissa below the reserved values, so it still reads as a
        // number.
        assertEquals(new BigDecimal(2045), read(FORMAT_SFLOAT, "FD07"));
        // 0x07FE and 0x0802 are the standard's positive and negative infinity, for which the
        // reader gives null.
        for (String special : new String[]{"FE07", "0208"}) {
            assertNull(special, read(FORMAT_SFLOAT, special));
        }
        // 0xFF00016E: 8-bit exponent -1 and 24-bit mantissa 0x00016E = 366 give 36.6.
        assertEquals(new BigDecimal("36.6"), read(FORMAT_FLOAT, "6E0100FF"));
        // 0x03FFFFFF: mantissa -1 and exponent 3 give -1000.
        assertEquals(new BigDecimal(-1000), read(FORMAT_FLOAT, "FFFFFF03"));
        // Mantissa 0x7FFFFF with exponent 0 is the FLOAT NaN value, read as null.
        assertNull(read(FORMAT_FLOAT, "FFFF7F00"));
        assertEquals(new BigDecimal(-1), read(FORMAT_SINT8, "FF"));
        // With the extra true argument the bytes 01 02 read as 0x0102, first byte highest, not the
        // low-byte-first 0x0201.
        assertEquals(new BigDecimal(0x0102), BLEStandard.Util.readBigDecimalFromCharacteristic(bytes("0102"), FORMAT_UINT16, 0, true));
        // At offset 1 only one of the two bytes a UINT16 needs is left, so the read gives null
        // instead of throwing.
        assertNull(BLEStandard.Util.readBigDecimalFromCharacteristic(bytes("0102"), FORMAT_UINT16, 1));
    }

    @Test
    public void dateTimeRejectsShortUnknownAndOutOfRangeFields() {
        // Offset 1 skips the FF; year 0x07E8 = 2024, month 2, day 0x1D = 29, then 23:59:58, a
        // valid leap day. GregorianCalendar counts months from 0, hence the 1.
        assertEquals(new GregorianCalendar(2024, 1, 29, 23, 59, 58).getTime(), BLEStandard.DateTime.parse(1, bytes("FF E80702 1D173B3A")));
        // Six bytes lack the seconds, year 0 marks an unknown year, and month 0x0D = 13 is out of
        // range.
        for (String invalid : new String[]{"E807021D173B", "0000021D173B3A", "E8070D1D173B3A"}) {
            assertNull(invalid, BLEStandard.DateTime.parseOrNull(0, bytes(invalid)));
        }
        // parse throws where parseOrNull returns null; these two bytes hold only the year.
        assertThrows(IllegalArgumentException.class, () -> BLEStandard.DateTime.parse(0, bytes("E807")));
    }

    @Test
    public void bloodPressureInKilopascalsIsStoredInMillimetresOfMercury() {
        // no time stamp: the pulse follows the mean arterial pressure
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        // Flags 0x05 select kilopascals and a pulse field; systolic 0xF0A0 is 160 × 10^-1 = 16.0
        // kPa and diastolic 0xF06B is 10.7 kPa, held as 120 and 80 mmHg; the mean 0x07FF is NaN
        // and the pulse 0x0048 is 72.
        BLEStandard.BloodPressureService.Measurement.parse(bytes("05 A0F0 6BF0 FF07 4800"), measurement);
        Biometrics record = measurement.toRecord(new BluetoothPeripheral());

        assertEquals(new BigDecimal(120), record.getSystolic());
        assertEquals(new BigDecimal(80), record.getDiastolic());
        assertEquals(new BigDecimal(72), record.getRestingHeartrate());
        assertNull(measurement.timestamp);

        // Reusing the same object, this mmHg frame has systolic 120 but a NaN diastolic, which
        // makes the measurement invalid.
        BLEStandard.BloodPressureService.Measurement.parse(bytes("00 7800 FF07 FF07"), measurement);
        assertFalse(measurement.isValid());
    }

    @Test
    public void thermometerWithoutFlagsReadsCelsiusAndNoTimestamp() {
        // Flag byte 0 means Celsius and no time stamp; the FLOAT is the 36.6 from the number test.
        BLEStandard.HealthThermometer.Measurement measurement = new BLEStandard.HealthThermometer.Measurement(bytes("00 6E0100FF"));

        assertEquals(new BigDecimal("36.6"), measurement.temperature);
        assertEquals(Unit.Temperature.Celsius, measurement.unit);
        assertNull(measurement.timestamp);
    }

    @Test
    public void weightReadsBmiAndHeightAfterTheOptionalFieldsInEitherUnitSystem() {
        // SI with time stamp and user id; imperial height in inches
        BLEStandard.WeightService.Measurement si = BLEStandard.WeightService.Measurement.parse(bytes("0E B036 E807030F0A1E00 01 F100 B206"));
        // Flags 0x09: imperial units with BMI and height but no optional fields before them;
        // height 0x02A8 = 680 × 0.1 in = 68.0 in, stored as 1.727 m.
        BLEStandard.WeightService.Measurement imperial = BLEStandard.WeightService.Measurement.parse(bytes("09 483C F100 A802"));

        assertEquals(new BigDecimal("70.000"), si.weight);
        assertEquals(new GregorianCalendar(2024, 2, 15, 10, 30).getTime(), si.timestamp);
        assertEquals(new BigDecimal("24.1"), si.bmi);
        assertEquals(new BigDecimal("1.714"), si.height);
        assertEquals(new BigDecimal("24.1"), imperial.bmi);
        assertEquals(new BigDecimal("1.727"), imperial.height);
    }

    @Test
    public void glucoseAppliesANegativeTimeOffsetMolesPerLitreAndTheContextAfterCarbohydrates() {
        BLEStandard.Glucose.Measurement measurement = new BLEStandard.Glucose.Measurement();
        // Flags 0x07: time offset, concentration and mol/L. Sequence 1, base time 2024-03-15
        // 10:30:00 and offset 0xFFE2 = -30 minutes give 10:00; concentration 0xC041 = 65 × 10^-4
        // mol/L is held as 6.5 mmol/L.
        BLEStandard.Glucose.Measurement.parse(bytes("07 0100 E807030F0A1E00 E2FF 41C0 11"), measurement);
        BLEStandard.Glucose.MeasurementContext context = new BLEStandard.Glucose.MeasurementContext();
        // Flags 0x83: carbohydrate, meal and extended flags; the extended-flags byte 00 follows
        // the sequence number, then carbohydrate id 01 and amount 0x000A, and the meal byte 03
        // comes last, read as fasting.
        BLEStandard.Glucose.MeasurementContext.parse(bytes("83 0100 00 01 0A00 03"), context);
        Diabetes record = new BLEStandard.Glucose.GlucoseReading(measurement, context).toRecord(new BluetoothPeripheral());

        assertEquals(new BigDecimal("6.5"), record.getBloodGlucose());
        assertEquals(Unit.Glucose.MmolPerLiter, record.getGlucoseUnit());
        assertEquals(new GregorianCalendar(2024, 2, 15, 10, 0).getTime(), record.getTimestamp());
        assertEquals("fasting", record.getExtras().get("meal"));

        // Flags 0 carry no concentration, so the reading is invalid even without a context.
        BLEStandard.Glucose.Measurement.parse(bytes("00 0200 E807030F0A1E00"), measurement = new BLEStandard.Glucose.Measurement());
        assertFalse(new BLEStandard.Glucose.GlucoseReading(measurement, null).isValid());
        // Opcode 01 (report stored records), operator 03 (greater than or equal), filter type 01
        // (sequence number), then 300 = 0x012C low byte first.
        assertArrayEquals(bytes("0103012C01"), BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(300));
    }

    private static BigDecimal read(int format, String hex) {
        return BLEStandard.Util.readBigDecimalFromCharacteristic(bytes(hex), format, 0);
    }

    private static byte[] bytes(String hex) {
        // Spaces only group fields; an odd trailing digit would be dropped by the halving below.
        String digits = hex.replace(" ", "");
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each digit pair parses as 0 to 255 and is narrowed to a byte, so FF becomes -1.
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
