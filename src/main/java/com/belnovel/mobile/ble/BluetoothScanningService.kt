package com.belnovel.mobile.ble

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.NotificationParams

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Started service that scans for the passive peripherals stored in shared prefs. It keeps scanning
 * until those are empty or it is destroyed.
 */
internal class BluetoothScanningService : Service() {
    private lateinit var peripheralScanner: RxBlePeripheralScanner
    private lateinit var backgroundPeripheralScanner: RxBackgroundPeripheralScanner

    private var scanningSubscription: Disposable? = null

    // Keeps track of whether our service is running in the foreground or not, so we can know that
    // we might need to relaunch ourselves if we're killed by the OS
    private var runningAsForegroundService = false

    /**
     * Clean our state, turning off the scanner
     */
    private fun cleanup() {
        stopScan()
    }

    /**
     * Creates the BLE scan
     * @param bluetoothPeripherals A set of peripherals for which we want to scan
     */
    private fun createScan(bluetoothPeripherals: Set<BluetoothPeripheral>): Observable<PeripheralScanResult> {
        return peripheralScanner.scanInBackground(bluetoothPeripherals)
                .doOnNext {
                    // Results go into the same relay as the ones parsed from scan intents, so
                    // subscribers of backgroundScanResults see both sources.
                    backgroundPeripheralScanner.onBackgroundScanResult(listOf(it))
                }
    }

    /**
     * Handles peripherals, either starting a scan if there are peripherals to observe, or stopping
     * if there are none.
     */
    private fun handlePeripherals() {
        val bluetoothPeripherals = BLESharedPrefsManager.getPassivePeripherals()
        if (bluetoothPeripherals.isEmpty()) {
            BelnovelLog.d("Peripherals are either null or empty. Stopping scan...")
            stopScan()
            // stopForeground only removes foreground status and its notification, while stopSelf
            // ends the service.
            if (runningAsForegroundService) {
                stopForeground(true)
            }
            stopSelf()
        } else {
            BelnovelLog.d("Starting scan...")
            startScanning(bluetoothPeripherals)
        }
    }

    override fun onCreate() {
        peripheralScanner = BelnovelBluetoothInitializer.rxBluetoothModule.peripheralScanner
        backgroundPeripheralScanner = BelnovelBluetoothInitializer.rxBluetoothModule.backgroundPeripheralScanner
    }

    override fun onBind(intent: Intent): IBinder? {
        return null // no binding here
    }

    override fun onDestroy() {
        BelnovelLog.d("BelnovelBluetoothService onDestroy()")
        stopForeground(true)
        cleanup()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        BelnovelLog.d("BluetoothScanningService onStartCommand")

        // Foreground status is decided on every start command, so a later start without a
        // notification clears the flag.
        val notificationParams: NotificationParams? = PassiveBluetoothManager.getInstance().notificationParams
        notificationParams?.notification?.let {
            // If we've got a foreground service notification, we'll start the service in the
            // foreground - otherwise running as a foreground notification is optional
            startForeground(notificationParams.id, it)
            runningAsForegroundService = true
        } ?: run {
            runningAsForegroundService = false
        }

        handlePeripherals()

        // START_STICKY lets the system recreate the service after its process is killed, with a
        // null intent. handlePeripherals then reloads the peripherals from prefs.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(intent: Intent) {
        super.onTaskRemoved(intent)
        // When not running in the foreground, schedule a restart of the service shortly after
        // the task is removed
        if (!runningAsForegroundService) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending restart, so at most one
            // is scheduled. Android 12 and later require an explicit mutability flag.
            val restartService = PendingIntent.getService(
                this,
                0,
                Intent(this, BluetoothScanningService::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The restart is scheduled one second later on the wall clock, and RTC_WAKEUP wakes
            // the device for it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartService)
        }
    }

    /**
     * Starts scanning for given peripherals.
     * @param peripherals The peripherals for which to scan.
     */
    fun startScanning(peripherals: Set<BluetoothPeripheral>) {
        // Any previous scan is disposed first, so repeated start commands replace the scan instead
        // of stacking subscriptions.
        stopScan()
        scanningSubscription = createScan(peripherals)
                .observeOn(Schedulers.io())
                .subscribe({

                }, {
                    BelnovelLog.e(it.message)
                })
    }

    /**
     * Stops scanning for peripherals.
     */
    fun stopScan() {
        scanningSubscription?.let {
            if (!it.isDisposed) {
                scanningSubscription?.dispose()
            }
            // Clearing the field makes repeated stopScan calls no-ops.
            scanningSubscription = null
        }
    }
}
