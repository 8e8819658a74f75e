/*
 * Permission and Bluetooth checks run as a chain: onCreate asks for location, a grant moves on to
 * checking that the Bluetooth adapter is on, and that leads to startBLE. startBLE tells the
 * interface that pairing started and pairs first through pairingListener, whose success starts the
 * read, or it skips straight to the read. readingListener turns the records into a string map,
 * hands it over and finishes. The controller and peripheral fields are set once in onCreate and
 * shared by every later step. The static BLE_ACTIVITY reference is set in onCreate and released in
 * onDestroy.
 */
package com.hc360.myhealthcheck360;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ble.BluetoothError;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralController;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.util.HashMap;
import java.util.List;

/**
 * Transparent activity that pairs with the Bluetooth peripheral named by the "peripheralId" extra
 * if it needs pairing, reads it, passes the values to HCBelnovelModule.BELNOVEL_INTERFACE, then
 * finishes.
 */
public class BelnovelBLEActivity extends AppCompatActivity {

    /**
     * Request code for the location permission request
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 102;
    /**
     * Request code for the request to enable Bluetooth
     */
    private static final int REQUEST_BLE_PERMISSIONS = 101;
    /**
     * Created in onCreate, used for both pairing and reading, and cancelled in onDestroy through
     * stopBLE.
     */
    private BluetoothPeripheralController controller;
    /**
     * Looked up once from the "peripheralId" extra; its ID goes into every event map and its type
     * picks how records are read.
     */
    private BluetoothPeripheral peripheral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published statically so HCBelnovelModule can reach the running activity; onDestroy
        // clears it only if it still points at this instance.
        HCBelnovelModule.BLE_ACTIVITY = this;
        setContentView(R.layout.layout_transparent);
        // Tapping the hidden button finishes the activity, which runs the onDestroy cleanup and
        // the closeCurrentActivity callback.
        findViewById(R.id.hiddenButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        Session session = Session.getInstance();
        User currentUser = session.getUser();
        User user = new User(intent.getStringExtra("orgId"), intent.getStringExtra("userId"), intent.getStringExtra("accessToken"));
        // The session is restarted only when there is no user or the user differs by equals, so
        // the same org, user and token keep the existing session.
        if (currentUser == null || !currentUser.equals(user)) {
            session.startSessionWithUser(user);
        }
        // Integer.parseInt throws if the extra is missing or not numeric, which ends onCreate
        // before the controller is created.
        peripheral = BluetoothPeripheral.getPeripheralForID(Integer.parseInt(intent.getStringExtra("peripheralId")));
        controller = new BluetoothPeripheralController();
        requestLocationPermissions();
    }

    /**
     * Requests permissions for Bluetooth and location
     */
    public void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Scans find nothing without location access, so it is asked for first; a grant goes
            // on in onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Fine and coarse location are asked for under one request code.
                // onRequestPermissionsResult looks only at the first result, which is fine
                // location.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                requestBLEPermissions();
            }
        } else {
            // Below Android M, permissions are granted at install, so the flow goes straight to
            // the Bluetooth check.
            requestBLEPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request is handled here; a grant continues on to the Bluetooth
        // adapter check.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // An empty result array, as from an interrupted request, counts as a denial. A denial
            // leaves the activity open with only a toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestBLEPermissions();
            } else {
                Toast.makeText(getApplicationContext(), "Permission(s) denied!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests permissions for Bluetooth
     */
    private void requestBLEPermissions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter on the device nothing further happens, and the activity stays until it
        // is closed by the hidden button or back.
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                startBLE();
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer to the system enable dialog comes back in onActivityResult
                // under REQUEST_BLE_PERMISSIONS.
                startActivityForResult(enableBTIntent, REQUEST_BLE_PERMISSIONS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth work starts only when the user switched Bluetooth on.
        if (requestCode == REQUEST_BLE_PERMISSIONS && resultCode == RESULT_OK) {
            startBLE();
        } else {
            // Any other outcome, including a declined enable dialog, only shows the toast and
            // leaves the activity open.
            Toast.makeText(getApplicationContext(), "Permission(s) denied!", Toast.LENGTH_LONG).show();
        }
    }

    private void startBLE() {
        // The map holds one key, "peripheralID", with the ID as a decimal string, e.g. ID 7 gives
        // "7".
        final HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("peripheralID", String.valueOf(peripheral.getPeripheralID()));

        // In both branches the interface ends up receiving peripheralFinishedPairing before
        // reading starts. When pairing is needed, that event comes later from pairingListener.
        if (peripheral.requiresPairing()) {
            HCBelnovelModule.BELNOVEL_INTERFACE.peripheralStartedPairing(eventParams);

            startPairing();
        } else {
            HCBelnovelModule.BELNOVEL_INTERFACE.peripheralFinishedPairing(eventParams);

            startReading();
        }

    }

    private void stopBLE() {
        // The controller is null if onCreate stopped before creating it, for example on a bad
        // peripheralId.
        if (controller != null){
            controller.cancel();
        }
    }

    /**
     * Pairs the peripheral with the application
     */
    private void startPairing() {
        controller.pairPeripheral(peripheral, pairingListener);
    }

    private final BluetoothPeripheralControllerListener pairingListener = new BluetoothPeripheralControllerListener() {

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController belnovelBluetoothPeripheralController, BluetoothPeripheral bluetoothPeripheral) {
            Log.d("Bluetooth Pairing", "Discovered");
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController bluetoothPeripheralController, BluetoothPeripheral bluetoothPeripheral, List<Record> records) {
            // Posting to the UI thread makes the interface call and the start of reading run on
            // the main thread, whichever thread the controller calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Bluetooth Pairing", "Successful");
                    final HashMap<String, String> eventParams = new HashMap<>();
                    eventParams.put("peripheralID", String.valueOf(peripheral.getPeripheralID()));
                    HCBelnovelModule.BELNOVEL_INTERFACE.peripheralFinishedPairing(eventParams);

                    startReading();
                }
            });
            return false;
        }

        @Override
        public void onFail(BluetoothPeripheralController bluetoothPeripheralController, BluetoothPeripheral bluetoothPeripheral, BluetoothError bluetoothError) {
            // A pairing failure is only logged. No event reaches the interface and reading never
            // starts.
            Log.d("Bluetooth Pairing", "Fail");
        }
    };

    /**
     * Starts reading the peripheral
     */
    private void startReading() {
        controller.readFromPeripheral(peripheral, readingListener);
    }

    private final BluetoothPeripheralControllerListener readingListener = new BluetoothPeripheralControllerListener() {

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController belnovelBluetoothPeripheralController, final BluetoothPeripheral belnovelBluetoothPeripheral) {
            Log.d("Bluetooth Reading", "Discovered");
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController belnovelBluetoothPeripheralController, final BluetoothPeripheral belnovelBluetoothPeripheral, final List<Record> records) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> jsonData = new HashMap<>();
                    // A peripheral type outside these four cases leaves the map empty, and the
                    // empty map is still sent.
                    switch (belnovelBluetoothPeripheral.getType()) {
                        case BloodPressure:
                            // Each record writes the same keys, so only the last record's values
                            // remain. For example, readings of 120/80 then 130/85 send systolic
                            // "130" and diastolic "85". An empty list sends an empty map.
                            for (Record reading : records) {
                                // The cast relies on each record matching the peripheral type; a
                                // record of another class throws ClassCastException on the UI
                                // thread.
                                Biometrics bloodPressure = (Biometrics) reading;
                                jsonData.put("systolic", bloodPressure.getSystolic().toPlainString());
                                jsonData.put("diastolic", bloodPressure.getDiastolic().toPlainString());
                            }
                            break;
                        case HeartRate:
                            for (Record reading : records) {
                                Biometrics beat = (Biometrics) reading;
                                // The median heart rate is sent under "normalHeartRate" and the
                                // maximum under "exertiveHeartRate".
                                jsonData.put("restingHeartRate", beat.getRestingHeartrate().toPlainString());
                                jsonData.put("normalHeartRate", beat.getMedianHeartRate().toPlainString());
                                jsonData.put("exertiveHeartRate", beat.getMaxHeartRate().toPlainString());
                            }
                            break;
                        case WeightScale:
                            for (Record reading : records) {
                                Weight weight = (Weight) reading;
                                jsonData.put("weight", weight.getWeight().toPlainString());

                            }
                            break;
                        case GlucoseMeter:
                            for (Record reading : records) {
                                Diabetes diabetes = (Diabetes) reading;
                                jsonData.put("glucose", diabetes.getBloodGlucose().toPlainString());

                            }
                            break;
                    }
                    HCBelnovelModule.BELNOVEL_INTERFACE.receivedBLEData(jsonData);
                    // Finishing after delivery triggers onDestroy, which cancels the controller
                    // and calls closeCurrentActivity.
                    finish();
                }
            });
            return true;
        }

        @Override
        public void onFail(BluetoothPeripheralController belnovelBluetoothPeripheralController, BluetoothPeripheral belnovelBluetoothPeripheral, BluetoothError bleError) {
            // A read failure is only logged, so the interface gets no data and the activity stays
            // open.
            Log.d("Bluetooth Reading", "Fail");
        }
    };

    @Override
    public void onBackPressed() {
        Log.d("BLEACTIVITY", "THIS is the activity");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d("onDestroy ", "destroyed");
        super.onDestroy();
        // Cancelling here stops any pairing or reading still in progress once the activity is
        // gone.
        stopBLE();
        // The check prevents an older instance being destroyed from clearing the reference a newer
        // instance has already set.
        if (HCBelnovelModule.BLE_ACTIVITY == this) {
            HCBelnovelModule.BLE_ACTIVITY = null;
        }
        if( HCBelnovelModule.BELNOVEL_INTERFACE != null) {
            HCBelnovelModule.BELNOVEL_INTERFACE.closeCurrentActivity();
        }
    }
}
