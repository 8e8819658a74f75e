/*
 * Runs a camera reading of one peripheral, chosen by an int extra, with optional glucose or
 * temperature units and an image path from the launching intent. onCreate reads these extras and
 * then either shows a dialog for an unknown peripheral id or asks for camera permission. onResume
 * starts OCR only when no such dialog exists and the camera permission is held. The OCR controller
 * is built, and its fragment placed in ocr_container, on the first start; later resumes only
 * restart it. When the controller reports a finished reading, the listener sends the peripheral,
 * the record and the saved image path back to the caller and closes the activity.
 */
package com.belnovel.mobile.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BelnovelOCRActivity extends AppCompatActivity {

    public static final String PERIPHERAL_ID = "peripheral_id";
    public static final String GLUCOSE_UNIT_KEY = "gluecose_unit_key";
    public static final String TEMPERATURE_UNIT_KEY = "temperature_unit_key";
    public static final String IMAGE_KEY = "image";
    public static final String IMAGE_PATH = "image_path";
    public static final String RECORD_KEY = "record";
    public static final String PERIPHERAL_KEY = "peripheral";
    public static final int ACTION_READ_OCR = 99;
    /**
     * Result code sent instead of RESULT_OK when saving the bitmap throws; the record and
     * peripheral extras are still returned.
     */
    public static final int ERROR_WRITING_FILE = 10;
    /**
     * Non-null only when the peripheral id was not found; onResume uses this to skip starting OCR.
     */
    private AlertDialog peripheralDialog;
    private int peripheralId = -1;
    private Unit.Glucose glucoseUnit = null;
    private Unit.Temperature temperatureUnit = null;
    /**
     * Stays null until the first startOCR call, which is how that method tells a first start from
     * a restart.
     */
    private BelnovelOCRController ocr;
    /**
     * Null when the caller passed no image path, in which case no bitmap is written and no
     * IMAGE_KEY extra is returned.
     */
    private Uri imageUri;

    private static final int REQUEST_CAMERA_PERMISSION = 98;

    private final BelnovelOCRResultListener resultListener = new BelnovelOCRResultListener() {

        @Override
        public void didCompleteReading(Record record, Bitmap bitmap, OCRPeripheral peripheral) {
            int status = RESULT_OK;
            Intent data = new Intent();
            data.putExtra(PERIPHERAL_KEY, peripheral);
            data.putExtra(RECORD_KEY, record);

            if (imageUri != null) {
                File file = new File(imageUri.getPath());
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 is ignored by Android.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // Added only after compress returns without throwing, so a failed write never
                    // reports a path.
                    data.putExtra(IMAGE_KEY, imageUri.getPath());
                } catch (Exception ex) {
                    BelnovelLog.e(ex);
                    status = ERROR_WRITING_FILE;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ex) {
                        BelnovelLog.e(ex);
                    }
                }
            }

            // The result must be set before finish for the caller to receive it.
            setResult(status, data);
            finish();
        }

        @Override
        public void didProcessResult(VitalSnapResult result) {
        }

    };

    /**
     * Picks the unit-aware controller only when the unit matches the peripheral type; for example,
     * a thermometer passed only a glucose unit falls through to the controller without a unit.
     */
    private void initPeripheral() {
        OCRPeripheral peripheral = OCRPeripheral.getPeripheralForID(this.peripheralId);
        if (peripheral != null && peripheral.getType().equals(Peripheral.PeripheralType.GlucoseMeter) && this.glucoseUnit != null) {
            this.ocr = BelnovelOCRController.initWithOCRPeripheral(peripheral, this.glucoseUnit);
        } else if (peripheral != null && peripheral.getType().equals(Peripheral.PeripheralType.Thermometer) && this.temperatureUnit != null) {
            this.ocr = BelnovelOCRController.initWithOCRPeripheral(peripheral, this.temperatureUnit);
        } else {
            this.ocr = BelnovelOCRController.initWithOCRPeripheral(peripheral);
        }
        // The listener is attached before startOCR places the fragment, so no reading can complete
        // without it.
        this.ocr.setListener(resultListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.activity_ocr);
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // getInt gives 0 when the extra is missing, which is then looked up like any other id.
        this.peripheralId = extras.getInt(PERIPHERAL_ID);
        // containsKey keeps the field null when the key is absent.
        this.glucoseUnit = extras.containsKey(GLUCOSE_UNIT_KEY) ? (Unit.Glucose) extras.get(GLUCOSE_UNIT_KEY) : null;
        this.temperatureUnit = extras.containsKey(TEMPERATURE_UNIT_KEY) ? (Unit.Temperature) extras.get(TEMPERATURE_UNIT_KEY) : null;
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        if (imagePath != null) {
            imageUri = Uri.parse(imagePath);
        } else {
            imageUri = null;
        }

        // Check that the peripheral exists
        if (OCRPeripheral.getPeripheralForID(peripheralId) == null) {
            peripheralDialog = new AlertDialog.Builder(this).setMessage("Peripheral Id not recognized")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).create();
            peripheralDialog.show();
        } else {
            // Below API 23 the camera permission is granted at install, so nothing is requested.
            requestCameraPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (peripheralDialog != null) {
            // The dialog is dismissed but the field keeps its value, so later resumes still do not
            // start OCR.
            peripheralDialog.dismiss();
        }
    }

    private void requestCameraPermissions() {
        /* Once requested, permission allows or denials are stored across app restarts */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                // A grant needs no handling in the callback; OCR starts from onResume's permission
                // check.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An interrupted request delivers no results and is treated as a denial
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "Camera permission denied!", Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            // Request codes other than the camera one are passed to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The first call builds the controller and commits its fragment; later calls, such as after
     * returning from the background, only restart the reading.
     */
    private void startOCR() {
        if (this.ocr == null) {
            initPeripheral();
            ocr.injectOCRFragment(getSupportFragmentManager().
                    beginTransaction(), R.id.ocr_container).commit();
        } else {
            ocr.restartOCR();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ContextCompat gives the same check on every API level. Without the permission, or for
        // an unknown peripheral (its dialog was made in onCreate), OCR is not started.
        if (peripheralDialog == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // If the camera permission is not held yet, this check fails and OCR waits for a later
            // resume.
            startOCR();
        }

    }


}
