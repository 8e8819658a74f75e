/*
 * Drives BelnovelOCRController's fragment inside a Robolectric activity. A peripheral is loaded
 * from the bundled ocrdevices.json, the controller's fragment is committed into activity_ocr, and
 * StandInCamera is fed queued frames that map labels to recognised text. The listener stores each
 * processed frame result and each completed Record, and the tests check when a frame becomes a
 * record, which unit it carries, and that a reading completes once until restartOCR. The activity
 * started by one test is destroyed before the next start and in @After, which also ends the
 * session.
 */
package com.belnovel.mobile.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovel.common.GsonUtil;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;
import com.belnovel.stubs.camera.StandInCamera;
import com.hc360.myhealthcheck360.BelnovelCameraActivity;
import com.hc360.start.HostApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class BelnovelOCRControllerTest {

    /**
     * Holds one entry per frame the controller processed, whether or not it yielded a record.
     */
    private final List<VitalSnapResult> processed = new ArrayList<>();
    /**
     * Holds one entry per completed reading.
     */
    private final List<Record> records = new ArrayList<>();
    private final BelnovelOCRResultListener listener = new BelnovelOCRResultListener() {
        @Override
        public void didProcessResult(VitalSnapResult result) {
            processed.add(result);
        }

        @Override
        public void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral) {
            records.add(record);
        }
    };
    private ActivityController<AppCompatActivity> activity;

    @After
    public void closeCamera() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // Ends the session so no user carries over into another test.
        Session.getInstance().endSession();
    }

    /* The peripheral as OCRPeripheral's loader reads it from the bundled json (the lookups past the licence gate) */
    private static OCRPeripheral peripheral(int id) throws Exception {
        // Returns the first entry with the given id; try-with-resources closes the asset stream on
        // that early return too, and a missing id fails the test.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("json/ocrdevices.json")) {
            OCRPeripheral[] all = GsonUtil.getInstance().fromJson(GsonUtil.getInstance()
                    .newJsonReader(new InputStreamReader(in)), OCRPeripheral[].class);
            for (OCRPeripheral p : all) {
                if (p.getPeripheralID() == id) {
                    return p;
                }
            }
        }
        throw new AssertionError("no OCR peripheral " + id);
    }

    /* Shows the controller's fragment in a running activity */
    private BelnovelOCRController start(BelnovelOCRController ocr) {
        // Only one controller fragment is live at a time, and the lists are cleared so that index
        // 0 always refers to this run's first result.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        processed.clear();
        records.clear();
        ocr.setListener(listener);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity.get().setContentView(R.layout.activity_ocr);
        // The commit is asynchronous; idling the main looper lets the fragment attach before any
        // frames are shown.
        ocr.injectOCRFragment(activity.get().getSupportFragmentManager().beginTransaction(), R.id.ocr_container).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return ocr;
    }

    /* The camera sees these frames, each given as label, text, label, text... */
    private static void show(String[]... frames) {
        List<Map<String, String>> values = new ArrayList<>();
        for (String[] frame : frames) {
            Map<String, String> map = new HashMap<>();
            // Reads label-text pairs, e.g. ("systolic", "120", "diastolic", "80") gives
            // {systolic=120, diastolic=80}. A repeated label keeps its last text, and an
            // odd-length array throws at frame[i + 1].
            for (int i = 0; i < frame.length; i += 2) {
                map.put(frame[i], frame[i + 1]);
            }
            values.add(map);
        }
        StandInCamera.queue(values);
        // Idling after queueing lets the camera frames be processed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] frame(String... labelsAndTexts) {
        return labelsAndTexts;
    }

    @Test
    public void bloodPressureFramesGiveEachResultAndOneBiometrics() throws Exception {
        start(BelnovelOCRController.initWithOCRPeripheral(peripheral(2)));

        // The first frame lacks a diastolic value, so it is processed without a record; the second
        // has both values and gives the single Biometrics.
        show(frame("systolic", "120"), frame("systolic", "120", "diastolic", "80"));

        assertEquals(2, processed.size());
        assertEquals("80", processed.get(1).getValues().get("diastolic"));
        assertEquals(1, records.size());
        Biometrics reading = (Biometrics) records.get(0);
        assertEquals(new BigDecimal("120"), reading.getSystolic());
        assertEquals(new BigDecimal("80"), reading.getDiastolic());
        assertEquals("Blood Pressure Monitor", reading.getSourcePeripheral());
    }

    @Test
    public void activitiesStartedWithPeripheralIdEndInLicenceRefusal() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera permission is granted so the activities get past it and reach the peripheral
        // lookup, which the licence refuses.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Intent host = new Intent(app, BelnovelOCRActivity.class).putExtra(BelnovelOCRActivity.PERIPHERAL_ID, 2);
        assertThrows(PackageAccessException.class, () -> Robolectric.buildActivity(BelnovelOCRActivity.class, host).setup());

        // The bridge activity takes the id as a string along with org, user and token extras, yet
        // it ends in the same refusal.
        Intent bridge = new Intent(app, BelnovelCameraActivity.class).putExtra("peripheralId", "2")
                .putExtra("orgId", "org").putExtra("userId", "user").putExtra("accessToken", "token");
        assertThrows(PackageAccessException.class, () -> Robolectric.buildActivity(BelnovelCameraActivity.class, bridge).setup());
    }

    @Test
    public void eachTypeFillsItsRecordInTheGivenUnit() throws Exception {
        start(BelnovelOCRController.initWithOCRPeripheral(peripheral(1), Unit.Glucose.MmolPerLiter));
        show(frame("bloodGlucose", "5.6"));
        Diabetes glucose = (Diabetes) records.get(0);
        assertEquals(new BigDecimal("5.6"), glucose.getBloodGlucose());
        assertEquals(Unit.Glucose.MmolPerLiter, glucose.getGlucoseUnit());

        start(BelnovelOCRController.initWithOCRPeripheral(peripheral(3)));
        // The padded text " 70.5 " still gives 70.5.
        show(frame("weight", " 70.5 "));
        assertEquals(new BigDecimal("70.5"), ((Weight) records.get(0)).getWeight());

        start(BelnovelOCRController.initWithOCRPeripheral(peripheral(4), Unit.Temperature.Fahrenheit));
        show(frame("temperature", "98.6"));
        Biometrics temperature = (Biometrics) records.get(0);
        assertEquals(new BigDecimal("98.6"), temperature.getTemperature());
        assertEquals(Unit.Temperature.Fahrenheit, temperature.getTemperatureUnit());
    }

    @Test
    public void unreadableFramesGiveNoRecordAndAReadingCompletesOnceUntilRestarted() throws Exception {
        BelnovelOCRController ocr = start(BelnovelOCRController.initWithOCRPeripheral(peripheral(3)));

        // A letter O inside the number, an empty text and the unknown label "kg" are each
        // processed but yield no record.
        show(frame("weight", "7O.5"), frame("weight", ""), frame("kg", "70.5"));
        assertEquals(3, processed.size());
        assertTrue(records.isEmpty());

        // 70.5 completes the reading, and 71.0 is processed but ignored. After restartOCR, 72.0
        // completes a second reading: 3 + 2 + 1 = 6 results and 2 records.
        show(frame("weight", "70.5"), frame("weight", "71.0"));
        ocr.restartOCR();
        show(frame("weight", "72.0"));
        assertEquals(6, processed.size());
        assertEquals(2, records.size());
        assertEquals(new BigDecimal("70.5"), ((Weight) records.get(0)).getWeight());
        assertEquals(new BigDecimal("72.0"), ((Weight) records.get(1)).getWeight());
    }
}
