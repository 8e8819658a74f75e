package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Parsers and command builders for the Bluetooth SIG characteristics the controllers read. All
 * multi-byte values are little-endian unless a caller asks otherwise, and dates are read in the
 * default time zone because the SIG Date Time carries none.
 */
final class BLEStandard {

    private BLEStandard() {
    }

    static final class Util {

        private Util() {
        }

        static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset) {
            return readBigDecimalFromCharacteristic(data, format, offset, false);
        }

        /**
         * Reads one value of a BluetoothGattCharacteristic FORMAT_* type. SFLOAT and FLOAT are the
         * IEEE-11073 16 and 32 bit types. Returns null when the bytes are too short, the format is
         * unknown, or the value is one of the special values (NaN, NRes, infinities).
         */
        static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset, boolean bigEndian) {
            int size = format & 0xF;
            if (data == null || offset < 0 || size == 0 || offset + size > data.length) {
                return null;
            }
            long raw = 0;
            for (int i = 0; i < size; i++) {
                int b = data[offset + (bigEndian ? i : size - 1 - i)] & 0xFF;
                raw = (raw << 8) | b;
            }
            switch (format) {
                case BluetoothGattCharacteristic.FORMAT_UINT8:
                case BluetoothGattCharacteristic.FORMAT_UINT16:
                case BluetoothGattCharacteristic.FORMAT_UINT32:
                    return BigDecimal.valueOf(raw);
                case BluetoothGattCharacteristic.FORMAT_SINT8:
                case BluetoothGattCharacteristic.FORMAT_SINT16:
                case BluetoothGattCharacteristic.FORMAT_SINT32:
                    return BigDecimal.valueOf(signed(raw, size * 8));
                case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    // 0x07FF NaN, 0x0800 NRes, 0x07FE +INF, 0x0802 -INF, 0x0801 reserved
                    if (raw >= 0x07FE && raw <= 0x0802) {
                        return null;
                    }
                    return toDecimal(signed(raw & 0x0FFF, 12), (int) signed(raw >> 12, 4));
                case BluetoothGattCharacteristic.FORMAT_FLOAT:
                    long mantissa = raw & 0xFFFFFF;
                    if (mantissa >= 0x7FFFFE && mantissa <= 0x800002) {
                        return null;
                    }
                    return toDecimal(signed(mantissa, 24), (int) signed(raw >> 24, 8));
                default:
                    return null;
            }
        }

        private static long signed(long value, int bits) {
            return (value & (1L << (bits - 1))) != 0 ? value - (1L << bits) : value;
        }

        private static BigDecimal toDecimal(long mantissa, int exponent) {
            BigDecimal value = BigDecimal.valueOf(mantissa, -exponent);
            return value.scale() < 0 ? value.setScale(0) : value;
        }

        static int readInt(byte[] data, int format, int offset) {
            BigDecimal value = readBigDecimalFromCharacteristic(data, format, offset);
            return value == null ? 0 : value.intValue();
        }
    }

    static final class CurrentTimeService {

        private CurrentTimeService() {
        }

        /**
         * The 10-byte Current Time characteristic (0x2A2B) for now: Date Time, day of week
         * (Monday 1 to Sunday 7), fractions of 1/256 second and adjust reason 0.
         */
        static byte[] getCurrentTime() {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            return new byte[]{
                    (byte) year,
                    (byte) (year >> 8),
                    (byte) (calendar.get(Calendar.MONTH) + 1),
                    (byte) calendar.get(Calendar.DAY_OF_MONTH),
                    (byte) calendar.get(Calendar.HOUR_OF_DAY),
                    (byte) calendar.get(Calendar.MINUTE),
                    (byte) calendar.get(Calendar.SECOND),
                    (byte) (dayOfWeek == 0 ? 7 : dayOfWeek),
                    (byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000),
                    0
            };
        }
    }

    static final class DateTime {

        static final int LENGTH = 7;

        private DateTime() {
        }

        /**
         * Reads the 7-byte Date Time (0x2A08 layout: year uint16, month, day, hours, minutes,
         * seconds) at offset. Throws IllegalArgumentException when the bytes are too short or a
         * field is out of range (a zero year, month or day means "unknown" in the SIG format).
         */
        static Date parse(int offset, byte[] data) {
            if (data == null || offset < 0 || offset + LENGTH > data.length) {
                throw new IllegalArgumentException("Date Time needs 7 bytes at offset " + offset);
            }
            int year = Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            if (year == 0) {
                throw new IllegalArgumentException("Date Time year unknown");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(year, (data[offset + 2] & 0xFF) - 1, data[offset + 3] & 0xFF,
                    data[offset + 4] & 0xFF, data[offset + 5] & 0xFF, data[offset + 6] & 0xFF);
            // getTime throws IllegalArgumentException for a field out of range
            return calendar.getTime();
        }

        static Date parseOrNull(int offset, byte[] data) {
            try {
                return parse(offset, data);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    static final class BloodPressureService {

        private BloodPressureService() {
        }

        /**
         * Blood Pressure Measurement (0x2A35): flags, systolic, diastolic and mean arterial
         * pressure (SFLOAT, mmHg or kPa by flag bit 0), then the time stamp (bit 1), pulse rate
         * (bit 2), user id (bit 3) and status (bit 4) when flagged. kPa values are stored as mmHg.
         */
        static final class Measurement {

            private static final BigDecimal MMHG_PER_KPA = new BigDecimal("7.50061683");

            BigDecimal systolic;
            BigDecimal diastolic;
            BigDecimal meanArterialPressure;
            BigDecimal pulseRate;
            Date timestamp;

            static void parse(byte[] data, Measurement measurement) {
                if (data == null || data.length < 1) {
                    return;
                }
                int flags = data[0];
                boolean kPa = (flags & 0x01) != 0;
                measurement.systolic = toMmHg(Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1), kPa);
                measurement.diastolic = toMmHg(Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3), kPa);
                measurement.meanArterialPressure = toMmHg(Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 5), kPa);
                int offset = 7;
                if ((flags & 0x02) != 0) {
                    measurement.timestamp = DateTime.parseOrNull(offset, data);
                    offset += DateTime.LENGTH;
                }
                if ((flags & 0x04) != 0) {
                    measurement.pulseRate = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                }
            }

            private static BigDecimal toMmHg(BigDecimal value, boolean kPa) {
                if (value == null || !kPa) {
                    return value;
                }
                return value.multiply(MMHG_PER_KPA).setScale(0, RoundingMode.HALF_UP);
            }

            boolean isValid() {
                return systolic != null && diastolic != null;
            }

            Biometrics toRecord(BluetoothPeripheral peripheral) {
                Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setSystolic(systolic);
                biometrics.setDiastolic(diastolic);
                biometrics.setRestingHeartrate(pulseRate);
                if (timestamp != null) {
                    biometrics.setTimestamp(timestamp);
                }
                return biometrics;
            }
        }
    }

    static final class HealthThermometer {

        private HealthThermometer() {
        }

        /**
         * Temperature Measurement (0x2A1C): flags (bit 0 Fahrenheit, bit 1 time stamp present),
         * temperature FLOAT, then the time stamp when flagged.
         */
        static final class Measurement {

            final BigDecimal temperature;
            final Unit.Temperature unit;
            final Date timestamp;

            Measurement(byte[] data) {
                boolean fahrenheit = data != null && data.length > 0 && (data[0] & 0x01) != 0;
                boolean hasTimestamp = data != null && data.length > 0 && (data[0] & 0x02) != 0;
                temperature = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
                unit = fahrenheit ? Unit.Temperature.Fahrenheit : Unit.Temperature.Celsius;
                timestamp = hasTimestamp ? DateTime.parseOrNull(5, data) : null;
            }

            Biometrics toRecord(BluetoothPeripheral peripheral) {
                Biometrics biometrics = new Biometrics(peripheral);
                biometrics.setTemperature(temperature);
                biometrics.setTemperatureUnit(unit);
                if (timestamp != null) {
                    biometrics.setTimestamp(timestamp);
                }
                return biometrics;
            }
        }
    }

    static final class HeartRateService {

        private HeartRateService() {
        }

        static final class Measurement {

            private Measurement() {
            }

            /**
             * Heart Rate Measurement (0x2A37): flag bit 0 selects a uint8 or uint16 value at
             * offset 1. Unreadable bytes give zero, which the caller drops.
             */
            static BigDecimal parse(byte[] data) {
                if (data == null || data.length < 2) {
                    return BigDecimal.ZERO;
                }
                int format = (data[0] & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                BigDecimal value = Util.readBigDecimalFromCharacteristic(data, format, 1);
                return value == null ? BigDecimal.ZERO : value;
            }
        }
    }

    static final class WeightService {

        private WeightService() {
        }

        /**
         * Weight Measurement (0x2A9D): flags (bit 0 imperial, bit 1 time stamp, bit 2 user id,
         * bit 3 BMI and height), weight uint16 (SI 0.005 kg, imperial 0.01 lb; 0xFFFF means the
         * measurement failed), then the flagged fields. Stored in kilograms and metres.
         */
        static final class Measurement {

            BigDecimal weight;
            BigDecimal bmi;
            BigDecimal height;
            Date timestamp;

            static Measurement parse(byte[] data) {
                Measurement measurement = new Measurement();
                if (data == null || data.length < 3) {
                    return measurement;
                }
                int flags = data[0];
                boolean imperial = (flags & 0x01) != 0;
                int rawWeight = Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                if (rawWeight != 0xFFFF) {
                    if (imperial) {
                        measurement.weight = Unit.Weight.Pounds.convert(BigDecimal.valueOf(rawWeight, 2), Unit.Weight.Kilograms)
                                .setScale(2, RoundingMode.HALF_UP);
                    } else {
                        measurement.weight = BigDecimal.valueOf(rawWeight * 5L, 3);
                    }
                }
                int offset = 3;
                if ((flags & 0x02) != 0) {
                    measurement.timestamp = DateTime.parseOrNull(offset, data);
                    offset += DateTime.LENGTH;
                }
                if ((flags & 0x04) != 0) {
                    offset += 1;
                }
                if ((flags & 0x08) != 0 && offset + 4 <= data.length) {
                    measurement.bmi = BigDecimal.valueOf(Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, offset), 1);
                    int rawHeight = Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
                    measurement.height = imperial
                            ? BigDecimal.valueOf(rawHeight, 1).multiply(new BigDecimal("0.0254")).setScale(3, RoundingMode.HALF_UP)
                            : BigDecimal.valueOf(rawHeight, 3);
                }
                return measurement;
            }

            Weight toRecord(BluetoothPeripheral peripheral) {
                Weight record = new Weight(peripheral);
                record.setWeight(weight);
                record.setBmi(bmi);
                record.setHeight(height);
                if (timestamp != null) {
                    record.setTimestamp(timestamp);
                }
                return record;
            }
        }
    }

    static final class Glucose {

        private Glucose() {
        }

        /**
         * Glucose Measurement (0x2A18): flags, sequence number uint16, base time (Date Time), then
         * when flagged: time offset sint16 minutes (bit 0), concentration SFLOAT and type/sample
         * location (bit 1; kg/L, or mol/L when bit 2 is set), sensor status (bit 3).
         */
        static final class Measurement {

            int sequenceNumber;
            Date timestamp;
            BigDecimal concentration;
            boolean molPerLiter;

            static void parse(byte[] data, Measurement measurement) {
                if (data == null || data.length < 3) {
                    return;
                }
                int flags = data[0];
                measurement.sequenceNumber = Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                Date baseTime = DateTime.parseOrNull(3, data);
                int offset = 3 + DateTime.LENGTH;
                if ((flags & 0x01) != 0) {
                    BigDecimal minutes = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                    if (baseTime != null && minutes != null) {
                        baseTime = new Date(baseTime.getTime() + minutes.longValue() * 60000L);
                    }
                    offset += 2;
                }
                measurement.timestamp = baseTime;
                if ((flags & 0x02) != 0) {
                    measurement.concentration = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                    measurement.molPerLiter = (flags & 0x04) != 0;
                }
            }
        }

        /**
         * Glucose Measurement Context (0x2A34): flags, sequence number uint16, extended flags
         * (bit 7), carbohydrate id and SFLOAT (bit 0), then the meal (bit 1).
         */
        static final class MeasurementContext {

            int sequenceNumber;
            Integer meal;

            static void parse(byte[] data, MeasurementContext context) {
                if (data == null || data.length < 3) {
                    return;
                }
                int flags = data[0];
                context.sequenceNumber = Util.readInt(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                int offset = 3;
                if ((flags & 0x80) != 0) {
                    offset += 1;
                }
                if ((flags & 0x01) != 0) {
                    offset += 3;
                }
                if ((flags & 0x02) != 0 && offset < data.length) {
                    context.meal = data[offset] & 0xFF;
                }
            }
        }

        static final class GlucoseReading {

            private static final String[] MEALS = {null, "before_meal", "after_meal", "fasting", "casual", "bedtime"};

            final Measurement measurement;
            final MeasurementContext context;
            final int sequenceNumber;

            GlucoseReading(Measurement measurement, MeasurementContext context) {
                this.measurement = measurement;
                this.context = context;
                this.sequenceNumber = measurement.sequenceNumber;
            }

            boolean isValid() {
                return measurement.concentration != null && measurement.timestamp != null;
            }

            /**
             * kg/L becomes mg/dL (x 100,000) and mol/L becomes mmol/L (x 1,000). The context's
             * meal goes into the extras under "meal".
             */
            Diabetes toRecord(BluetoothPeripheral peripheral) {
                Diabetes diabetes = new Diabetes(peripheral);
                if (measurement.molPerLiter) {
                    diabetes.setBloodGlucose(measurement.concentration.movePointRight(3));
                    diabetes.setGlucoseUnit(Unit.Glucose.MmolPerLiter);
                } else {
                    diabetes.setBloodGlucose(measurement.concentration.movePointRight(5));
                    diabetes.setGlucoseUnit(Unit.Glucose.MgPerDeciliter);
                }
                diabetes.setTimestamp(measurement.timestamp);
                if (context != null && context.meal != null && context.meal > 0 && context.meal < MEALS.length) {
                    diabetes.getExtras().put("meal", MEALS[context.meal]);
                }
                return diabetes;
            }
        }

        /**
         * Newest first: callers take the first reading as the latest sequence number.
         */
        static final class GlucoseReadingComparator implements Comparator<GlucoseReading> {

            @Override
            public int compare(GlucoseReading first, GlucoseReading second) {
                return Integer.compare(second.sequenceNumber, first.sequenceNumber);
            }
        }

        /**
         * Record Access Control Point (0x2A52) commands: op code, operator, then the operand.
         */
        static final class RecordAccessControlPoint {

            private static final byte REPORT_STORED_RECORDS = 0x01;
            private static final byte REPORT_NUMBER_OF_STORED_RECORDS = 0x04;
            private static final byte OPERATOR_ALL_RECORDS = 0x01;
            private static final byte OPERATOR_GREATER_THAN_OR_EQUAL = 0x03;
            private static final byte OPERATOR_LAST_RECORD = 0x06;
            private static final byte FILTER_SEQUENCE_NUMBER = 0x01;

            private RecordAccessControlPoint() {
            }

            static byte[] getNumberOfStoredRecords() {
                return new byte[]{REPORT_NUMBER_OF_STORED_RECORDS, OPERATOR_ALL_RECORDS};
            }

            static byte[] getLatestRecordCommand() {
                return new byte[]{REPORT_STORED_RECORDS, OPERATOR_LAST_RECORD};
            }

            static byte[] getRecordsGreaterThanOrEqualCommand(int sequenceNumber) {
                return new byte[]{REPORT_STORED_RECORDS, OPERATOR_GREATER_THAN_OR_EQUAL, FILTER_SEQUENCE_NUMBER,
                        (byte) sequenceNumber, (byte) (sequenceNumber >> 8)};
            }
        }
    }
}
