/*
 * After starting or reusing the SDK session, the screen logs some package versions and builds the
 * set of eight Google Fit data types. If any type lacks access, BelnovelFitManager asks the user.
 * It subscribes only when every type is granted, then finishes. When all access is already there,
 * it subscribes and finishes at once. A permission result for request code 9876 re-runs the whole
 * subscription step. onActivityResult only logs what it receives.
 */
package com.hc360.myhealthcheck360;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.fitness.data.DataType;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.aggregator.fit.BelnovelFitManager;

import java.util.HashSet;
import java.util.Set;

public class BelnovelGoogleFitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // The first lookup that fails throws and skips the remaining logs. The catch logs the
            // message and onCreate carries on.
            Log.d("belnovel version", getPackageManager().getPackageInfo("com.belnovel.mobile.aggregator", 0).versionName);
            Log.d("google version", getPackageManager().getPackageInfo("com.google.android.gms:play-services-fitness", 0).versionName);
            Log.d("google auth", getPackageManager().getPackageInfo("com.google.android.gms:play-services-auth", 0).versionName);
        } catch (Exception e){
            Log.d("failure", e.getMessage());
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        Intent intent = getIntent();
        Session session = Session.getInstance();
        User currentUser = session.getUser();
        User user = new User(intent.getStringExtra("orgId"), intent.getStringExtra("userId"), intent.getStringExtra("accessToken"));
        // The session is restarted only when there is no user or the user differs by equals.
        if (currentUser == null || !currentUser.equals(user)) {
            session.startSessionWithUser(user);
        }
        requestSubscriptions();
    }

    /**
     * Request Google Fit subscriptions
     */
    private void requestSubscriptions() {
        Set<DataType> subscriptions = new HashSet<>();
        subscriptions.add(DataType.TYPE_STEP_COUNT_DELTA);
        subscriptions.add(DataType.TYPE_WEIGHT);
        subscriptions.add(DataType.TYPE_HEART_RATE_BPM);
        subscriptions.add(DataType.TYPE_CALORIES_EXPENDED);
        subscriptions.add(DataType.TYPE_MOVE_MINUTES);
        subscriptions.add(DataType.TYPE_DISTANCE_DELTA);
        subscriptions.add(DataType.TYPE_WORKOUT_EXERCISE);
        subscriptions.add(DataType.TYPE_NUTRITION);
        // The access map has one Boolean per data type, and a single false entry is enough to
        // trigger the permission request.
        if (BelnovelFitManager.INSTANCE.hasDataAccess(subscriptions).containsValue(false)) {

            // A single type left ungranted skips the subscription for all types, and the activity
            // finishes either way.
            BelnovelFitManager.INSTANCE.requestPermissions(this, subscriptions, (results) -> {
                Log.w("belnovel results", results.values().toString());
                if (results.containsValue(false)) {
                    Log.w("Google Fit Connection", "Permissions not granted ");

                    finish();
                } else {
                    BelnovelFitManager.INSTANCE.subscribe(subscriptions);
                    finish();
                }
            });
        } else {
            // Every type already has access, so the subscription runs without prompting.
            BelnovelFitManager.INSTANCE.subscribe(subscriptions);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9876) {
            // Subscription is retried whatever the answer was; a denial only adds a warning to the
            // log.
            requestSubscriptions();
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w("MyHealthcheck360 App", "Activity Recognition permission not granted. Data collection could report delayed or inaccurate results");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only logged here, so nothing in the flow waits on them.
        Log.d("onActivityResult ", String.valueOf(data != null ? data.getExtras() : null));
        Log.d("request code ", "" + requestCode);
        Log.d("result code ", "" + resultCode);
    }
}
