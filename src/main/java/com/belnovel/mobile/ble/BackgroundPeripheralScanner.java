/*
 * Starts and stops a system BLE scan that reports matches as ACTION_READ broadcasts to
 * BackgroundBluetoothScanReceiver instead of through a callback. The scanning flag records whether
 * a scan was started, so startScan first stops any running scan and stopScan does nothing unless
 * one is running.
 */
package com.belnovel.mobile.ble;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;

import java.util.List;

class BackgroundPeripheralScanner {

    private boolean scanning = false;

    private final BluetoothAdapter bluetoothAdapter;
    private final ScanSettings scanSettings;
    private final Context context;

    BackgroundPeripheralScanner(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanSettings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .build();
    }

    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, BackgroundBluetoothScanReceiver.class);
        intent.setAction(BackgroundBluetoothScanReceiver.ACTION_READ);

        // The fixed request code 999, together with the same action and target, gives an equal
        // intent on every call, so stopScan and cancel reach the PendingIntent that startScan
        // registered; it is mutable so the system can add the scan results to it.
        return PendingIntent.getBroadcast(BelnovelMobile.getApplicationContext(),
                999, intent, PendingIntent.FLAG_MUTABLE);
    }

    void startScan(List<ScanFilter> scanFilters) {
        if (scanning) {
            stopScan();
        }

        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // With no adapter, with Bluetooth off (getBluetoothLeScanner returns null), or with an
        // empty filter list, no scan starts and scanning stays false.
        if (scanner != null && !scanFilters.isEmpty()) {
            BelnovelLog.d("Starting Android passive background scanning.");
            scanner.startScan(scanFilters, scanSettings, createPendingIntent(context));
            scanning = true;
        }
    }

    void stopScan() {
        if (scanning) {
            BelnovelLog.d("Stopping Android passive background scanning.");
            BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
            if (scanner != null) {
                scanner.stopScan(createPendingIntent(context));
            }
            // The PendingIntent is cancelled even when no scanner is available to stop the scan.
            createPendingIntent(context).cancel();
            scanning = false;
        }
    }

    /**
     * Takes the adapter and settings as given instead of looking up the Bluetooth service and
     * building the default settings.
     */
    BackgroundPeripheralScanner(Context context, BluetoothAdapter bluetoothAdapter,
                                ScanSettings scanSettings) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.scanSettings = scanSettings;
    }

}
