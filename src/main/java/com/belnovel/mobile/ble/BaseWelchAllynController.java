package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

// Welch Allyn peripherals use a pairing password, and the format for the "characteristic data"
// (a single bluetooth packet) needs a special parsing method
class BaseWelchAllynController {
    // A few short strings and codes for communicating with Welch Allyn.

    // These are the characteristic values to read/write to for the pairing process.
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";

    // These are the characteristic value to read to get battery level
    static final String WELCH_ALLYN_BATTERY_CHARACTERISTIC = "00008A22-0000-1000-8000-00805F9B34FB";

    // Values for communicating with the pairing characteristic:
    static final int WELCH_ALLYN_COMMAND_PASSWORD = 0xA0;
    static final int WELCH_ALLYN_COMMAND_RANDOM_NUMBER = 0xA1;
    static final int WELCH_ALLYN_COMMAND_SET_DATE_TIME = 0x02;
    static final int WELCH_ALLYN_COMMAND_VERIFY = 0x20;
    static final int WELCH_ALLYN_COMMAND_DISCONNECT = 0x22;

    // The length and position of the command response in the pairing messages they send
    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_OFFSET = 0x0;
    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_LEN = 0x1;

    // The length and position of the data in the pairing messages
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET = 0x1;
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_LEN = 0x4;

    // The length of the pairing response (0x1 for command, 0x4 for data)
    static final int WELCH_ALLYN_PAIRING_RESPONSE_BYTE_LEN = 0x5;

    // In order to sync up times, the Welch Allyn BPM needs to have the current time sent to it in the
    // form of "count of seconds from the zero-time January 1, 2010".  These define the baseline used.
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR = 2010;
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH = 0;        /* January IS month 0 in GregorianCalendar */
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY = 1;
    static final long TIME_UNIT_MS_PER_SEC = 1000l;

    // When a reading is stored on a Welch Allyn BPM, it will be sent as a "count of seconds from 2010"
    // to minimize data size.  These constants are the offsets into the reading data to find each value.
    static final int WELCH_ALLYN_READING_SYSTOLIC_OFFSET = 1;
    static final int WELCH_ALLYN_READING_DIASTOLIC_OFFSET = 3;
    static final int WELCH_ALLYN_READING_HEART_RATE_OFFSET = 11;
    static final int WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET = 7;

    static final int WELCH_ALLYN_READING_WEIGHT_OFFSET = 1;
    static final int WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET = 5;

    // When a date/time is read from (or written to) the Welch Allyn BPM, it will be in the form of
    // "count of seconds from January 1, 2010"
    static Date getDateFrom2010Offset(BigDecimal timeSeconds) {
        // Zero is treated as an unset timestamp and throws, rather than returning the baseline
        // date itself.
        if (BigDecimal.ZERO.equals(timeSeconds)) {
            throw new IllegalStateException("tried to convert uninitialized measurement date");
        }

        // GregorianCalendar uses the default time zone, so the baseline is local midnight and
        // offsets are read relative to local time.
        Date baseline = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();
        // Any fractional seconds are dropped by longValue. For example, 86400 gives the baseline
        // plus 86,400,000 ms, which is midnight on the second day.
        return new Date(baseline.getTime() + timeSeconds.longValue() * TIME_UNIT_MS_PER_SEC);
    }

    static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, RxBleDevice device) {
        return getPasswordFromSessionData(peripheral, device.getBluetoothDevice());
    }

    static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, BluetoothDevice device) {
        // The password is kept per device address in the peripheral's session data under
        // "password". The method returns null when there is no session or no password. Any value
        // that is not a byte[] throws ClassCastException on the cast.
        ConcurrentHashMap<String, Object> sessionData = peripheral.getSessionData(device.getAddress());
        if (sessionData != null) {
            final Object password = sessionData.get("password");
            if (password != null) {
                return (byte[]) password;
            }
        }

        return null;
    }

    // Welch Allyn Specific - it uses a special format in the "characteristic data"
    // (a single bluetooth packet) that is incompatible with the existing code parsing Standard peripherals
    static Weight parseWeight(BluetoothPeripheral peripheral, byte[] characteristicData) {
        // A zero timestamp makes getDateFrom2010Offset throw IllegalStateException, so parsing
        // fails instead of producing a reading dated at the baseline.
        BigDecimal weightVal = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_FLOAT, WELCH_ALLYN_READING_WEIGHT_OFFSET, false);
        BigDecimal timeVal = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_UINT32, WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET, false);

        Weight currentWeight = new Weight(peripheral);
        currentWeight.setWeight(weightVal);
        currentWeight.setTimestamp(getDateFrom2010Offset(timeVal));

        return currentWeight;
    }

    // Welch Allyn Specific - it uses a special format in the "characteristic data"
    // (a single bluetooth packet) that is incompatible with the existing code parsing Standard peripherals
    static Biometrics parseBloodPressure(BluetoothPeripheral peripheral, byte[] characteristicData) {
        Biometrics currentMeasurement = new Biometrics(peripheral);
        // The blood pressure fields use the three-argument overload, while the weight fields pass
        // false explicitly.
        currentMeasurement.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_UINT16, WELCH_ALLYN_READING_SYSTOLIC_OFFSET));
        currentMeasurement.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_UINT16, WELCH_ALLYN_READING_DIASTOLIC_OFFSET));
        currentMeasurement.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_UINT16, WELCH_ALLYN_READING_HEART_RATE_OFFSET));

        BigDecimal timeVal = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristicData, BluetoothGattCharacteristic.FORMAT_UINT32, WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET);
        currentMeasurement.setTimestamp(getDateFrom2010Offset(timeVal));

        return currentMeasurement;
    }

    // Welch Allyn Specific - time from "January 1, 2010" is used as the standard for timestamps
    static byte[] getTimeOffset() {
        // Construct the baseline date to use
        final Date baseTime = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH,
                WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();

        // The Welch Allyn BPM counts the number of seconds from the "zero time" as the current time
        // Ex: if the time now is January 2, then the time offset sent to the BPM is 86400, the number of seconds in a day
        // So: construct now and the baseline as millis, convert the difference to seconds, then cast to an int
        final Date nowTime = new Date();
        // Integer division drops the sub-second remainder.
        final long secondsDiff = (nowTime.getTime() - baseTime.getTime()) / TIME_UNIT_MS_PER_SEC;
        // The narrowing cast stays correct only while the difference fits in a signed int, about
        // 68 years after the baseline.
        final int secondsDiffInt = (int) secondsDiff;

        // ByteBuffer writes big-endian; the device expects the uint32 little-endian
        final byte[] secondsDiffIntBytes = ByteBuffer.allocate(4).putInt(secondsDiffInt).array();

        // The layout is one command byte followed by four data bytes, matching the 5-byte pairing
        // message format. For example, 86400 is 0x00015180, which gives 02 80 51 01 00.
        final byte[] result = new byte[5];
        int pos = 0;

        result[pos++] = WELCH_ALLYN_COMMAND_SET_DATE_TIME;   // the Set Time command
        result[pos++] = secondsDiffIntBytes[3];     // reverse the byte order
        result[pos++] = secondsDiffIntBytes[2];
        result[pos++] = secondsDiffIntBytes[1];
        result[pos++] = secondsDiffIntBytes[0];

        return result;
    }
}
