/*
 * Receives the broadcasts delivered by the background BLE scan and hands each ACTION_READ intent
 * to the background peripheral scanner of the shared Bluetooth module, logging any
 * BleScanException.
 */
package com.belnovel.mobile.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.belnovel.common.BelnovelLog;

public class BackgroundBluetoothScanReceiver extends BroadcastReceiver {

    public static final String ACTION_READ = "read_from_peripheral";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Other actions are ignored, and so are devices below API 26, where PendingIntent-based
        // scans are not available.
        if (ACTION_READ.equals(intent.getAction()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                BelnovelBluetoothInitializer.rxBluetoothModule.getBackgroundPeripheralScanner().onBackgroundScanResult(intent);
            } catch (BleScanException ex) {
                BelnovelLog.e(ex);
            }
        }
    }

}
