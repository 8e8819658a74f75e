package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values recognised in one camera frame, by display label
 */
public class VitalSnapResult {

    private final Map<String, String> values;
    private final Bitmap image;

    VitalSnapResult(Map<String, String> values, Bitmap image) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.image = image;
    }

    /**
     * The recognised text of each label in the frame
     *
     * @return the values by label
     */
    public Map<String, String> getValues() {
        return values;
    }

    /**
     * The frame the values were read from
     *
     * @return the frame
     */
    public Bitmap getImage() {
        return image;
    }
}
