package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentTransaction;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Reads an {@link OCRPeripheral}'s display through the camera. The values of each frame go to the
 * listener, and the first frame that holds a value for every entry of the peripheral's record map
 * fills a {@link Record} through that map.
 */
public class BelnovelOCRController {

    private final OCRPeripheral peripheral;
    private Unit.Glucose glucoseUnit;
    private Unit.Temperature temperatureUnit;
    private BelnovelOCRResultListener listener;
    /**
     * Set once a reading is complete, so later frames give no second record until restartOCR.
     */
    private boolean readingComplete = false;

    private BelnovelOCRController(OCRPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    public static BelnovelOCRController initWithOCRPeripheral(OCRPeripheral peripheral) {
        return new BelnovelOCRController(peripheral);
    }

    /**
     * Glucose readings are recorded in the given unit
     */
    public static BelnovelOCRController initWithOCRPeripheral(OCRPeripheral peripheral, Unit.Glucose glucoseUnit) {
        BelnovelOCRController controller = new BelnovelOCRController(peripheral);
        controller.glucoseUnit = glucoseUnit;
        return controller;
    }

    /**
     * Temperature readings are recorded in the given unit
     */
    public static BelnovelOCRController initWithOCRPeripheral(OCRPeripheral peripheral, Unit.Temperature temperatureUnit) {
        BelnovelOCRController controller = new BelnovelOCRController(peripheral);
        controller.temperatureUnit = temperatureUnit;
        return controller;
    }

    public void setListener(BelnovelOCRResultListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the camera fragment to the container
     *
     * @return the transaction, for the caller to commit
     */
    public FragmentTransaction injectOCRFragment(FragmentTransaction transaction, int containerId) {
        BelnovelOCRFragment fragment = new BelnovelOCRFragment();
        fragment.setController(this);
        return transaction.add(containerId, fragment);
    }

    /**
     * Starts reading again, so the next complete frame gives a new record
     */
    public void restartOCR() {
        this.readingComplete = false;
    }

    OCRPeripheral getPeripheral() {
        return peripheral;
    }

    /**
     * Handles the values recognised in one camera frame
     */
    void processFrame(Bitmap frame, Map<String, String> values) {
        if (listener != null) {
            listener.didProcessResult(new VitalSnapResult(values, frame));
        }
        if (readingComplete || peripheral == null || peripheral.getRecordMap() == null) {
            return;
        }

        String[] recordMap = peripheral.getRecordMap();
        BigDecimal[] readings = new BigDecimal[recordMap.length];
        for (int i = 0; i < recordMap.length; i++) {
            readings[i] = parseValue(values.get(recordMap[i]));
            if (readings[i] == null) {
                return;
            }
        }

        Record record = createRecord();
        try {
            for (int i = 0; i < recordMap.length; i++) {
                // Each entry names a property of the record, filled through its setter.
                String property = recordMap[i];
                String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
                record.getClass().getMethod(setter, BigDecimal.class).invoke(record, readings[i]);
            }
        } catch (Exception ex) {
            BelnovelLog.e(ex);
            return;
        }

        readingComplete = true;
        if (listener != null) {
            listener.didCompleteReading(record, frame, peripheral);
        }
    }

    private Record createRecord() {
        switch (peripheral.getType()) {
            case GlucoseMeter:
                Diabetes diabetes = new Diabetes(peripheral);
                if (glucoseUnit != null) {
                    diabetes.setGlucoseUnit(glucoseUnit);
                }
                return diabetes;
            case WeightScale:
                return new Weight(peripheral);
            default:
                Biometrics biometrics = new Biometrics(peripheral);
                if (temperatureUnit != null) {
                    biometrics.setTemperatureUnit(temperatureUnit);
                }
                return biometrics;
        }
    }

    /**
     * The number in a recognised text, or null when there is none
     */
    private static BigDecimal parseValue(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
