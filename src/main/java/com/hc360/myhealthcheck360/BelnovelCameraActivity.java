/*
 * This screen starts or reuses the SDK session from the intent's credentials, gets the camera
 * permission if it is missing, and then runs startOCR. The first startOCR call builds the OCR
 * controller for the requested peripheral, attaches the listener and places the OCR fragment in
 * fragment_container; later calls only restart OCR on the existing controller. Results arrive on
 * OCR_RESULT_LISTENER, where a completed reading becomes a string map keyed by measurement. That
 * map goes to receivedOcrData, and the activity closes.
 */
package com.hc360.myhealthcheck360;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ocr.OCRPeripheral;
import com.belnovel.mobile.ocr.BelnovelOCRController;
import com.belnovel.mobile.ocr.BelnovelOCRResultListener;
import com.belnovel.mobile.ocr.VitalSnapResult;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.util.HashMap;

/**
 * Shows the Belnovel OCR camera fragment for the peripheral named by the "peripheralId" extra,
 * sends the first completed reading to the interface as strings, then finishes.
 */
public class BelnovelCameraActivity extends AppCompatActivity {

    /**
     * Null until startOCR first runs; once set, startOCR restarts OCR instead of injecting a
     * second fragment.
     */
    private BelnovelOCRController ocr;
    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from others.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private OCRPeripheral ocrPeripheral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hides the status and navigation bars; the sticky flag brings them back only briefly
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        Intent intent = getIntent();
        Session session = Session.getInstance();
        User currentUser = session.getUser();
        User user = new User(intent.getStringExtra("orgId"), intent.getStringExtra("userId"), intent.getStringExtra("accessToken"));
        // The session is restarted only when there is no user or a different one, so repeated
        // launches with the same credentials reuse it.
        if (currentUser == null || !currentUser.equals(user)) {
            session.startSessionWithUser(user);
        }
        requestCameraPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // OCR cannot run without the camera, so a denial, or an interrupted request with no
                // results, closes the activity.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Camera permission denied!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    startOCR();
                }
                break;
            default:
                // Other request codes go to the superclass so fragments can still receive their
                // own results.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Request camera permissions
     */
    private void requestCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A granted camera permission starts OCR at once; otherwise the request's answer
            // continues in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startOCR();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else {
            // Below Android M the camera permission is granted at install time.
            startOCR();
        }
    }

    /**
     * Request Belnovel SDK start vitalsnap session
     */
    private void startOCR() {
        if (ocr == null) {
            // Integer.parseInt throws when the extra is missing or not numeric, which ends the
            // activity with an exception.
            ocrPeripheral = OCRPeripheral.getPeripheralForID(Integer.parseInt(getIntent().getStringExtra("peripheralId")));
            this.ocr = BelnovelOCRController.initWithOCRPeripheral(ocrPeripheral);
            ocr.setListener(OCR_RESULT_LISTENER);
            // commit schedules the fragment transaction to run later on the main thread rather
            // than adding the fragment immediately.
            ocr.injectOCRFragment(getSupportFragmentManager().beginTransaction(), R.id.fragment_container).commit();
        } else {
            ocr.restartOCR();
        }
    }

    /**
     * Listener for handling results
     */
    private final BelnovelOCRResultListener OCR_RESULT_LISTENER = new BelnovelOCRResultListener() {
        @Override
        public void didProcessResult(VitalSnapResult vitalSnapResult) {
        }

        @Override
        public void didCompleteReading(final Record reading, final Bitmap image, final OCRPeripheral ocrPeripheral) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> jsonData = new HashMap<>();
                    // The switch uses the peripheral passed to the callback, not the field. A type
                    // outside these cases sends an empty map.
                    switch (ocrPeripheral.getType()) {
                        case BloodPressure:
                            // The cast expects a record class that matches the peripheral type;
                            // any other class throws ClassCastException.
                            Biometrics bloodPressure = (Biometrics) reading;
                            jsonData.put("systolic", bloodPressure.getSystolic().toPlainString());
                            jsonData.put("diastolic", bloodPressure.getDiastolic().toPlainString());
                            break;
                        case HeartRate:
                            Biometrics beat = (Biometrics) reading;
                            jsonData.put("restingHeartRate", beat.getRestingHeartrate().toPlainString());
                            jsonData.put("normalHeartRate", beat.getMedianHeartRate().toPlainString());
                            jsonData.put("exertiveHeartRate", beat.getMaxHeartRate().toPlainString());
                            break;
                        case WeightScale:
                            Weight weight = (Weight) reading;
                            jsonData.put("weight", weight.getWeight().toPlainString());
                            break;
                        case GlucoseMeter:
                            Diabetes diabetes = (Diabetes) reading;
                            jsonData.put("glucose", diabetes.getBloodGlucose().toPlainString());
                            break;
                    }
                    HCBelnovelModule.BELNOVEL_INTERFACE.receivedOcrData(jsonData);
                    // Finishing right after sending closes the camera screen once a reading has
                    // been handed over.
                    finish();
                }
            });
        }
    };
}
