package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

/**
 * Told of the results of a {@link BelnovelOCRController}
 */
public interface BelnovelOCRResultListener {

    /**
     * Called for every camera frame with the values recognised in it
     *
     * @param result the frame's values
     */
    void didProcessResult(VitalSnapResult result);

    /**
     * Called once, for the first frame that holds every value of the peripheral's record map
     *
     * @param record     the record filled from the frame
     * @param image      the frame the values were read from
     * @param peripheral the peripheral that was read
     */
    void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral);
}
