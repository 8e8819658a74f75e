/*
 * Delivers background BLE scan results to subscribers. scanInBackground pushes a filter list into
 * a behavior relay, and backgroundScanResults rebuilds its pipeline for each list: it waits for a
 * usable Bluetooth state, asks the optional BackgroundPeripheralScanner to scan on Android O and
 * later, then forwards whatever reaches the publish relay. Results enter through
 * onBackgroundScanResult, either as a list or parsed from a broadcast Intent. Below O,
 * scanInBackground starts BluetoothScanningService instead. cancelBackgroundScan stops both paths.
 */
package com.belnovel.mobile.ble

import android.bluetooth.le.ScanFilter
import android.content.Context
import android.content.Intent
import android.os.Build

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.polidea.rxandroidble2.RxBleClient

import io.reactivex.Observable

import java.util.ArrayList

class RxBackgroundPeripheralScanner internal constructor(private val context: Context,
                                    private val rxBleClient: RxBleClient,
                                    private val peripheralScanner: RxBlePeripheralScanner,
                                    private val backgroundPeripheralScanner: BackgroundPeripheralScanner?,
                                    private val lastScanTimes: MutableMap<String, Long>) {

    /**
     * The relay keeps no history, so results accepted while nothing subscribes to
     * backgroundScanResults are dropped.
     */
    private val scanResultPublishRelay = PublishRelay.create<PeripheralScanResult>()
    /**
     * Replays the latest filter list, so a late subscriber still starts with the current filters.
     */
    private val scanFilterRelay = BehaviorRelay.create<List<ScanFilter>>()

    fun backgroundScanResults(): Observable<PeripheralScanResult> {
        // switchMap drops the previous inner chain whenever new filters arrive. take(1) waits for
        // the first scan state declared after BLUETOOTH_NOT_ENABLED in the enum.
        return scanFilterRelay
                .switchMap { filters ->
                    peripheralScanner.observeScanState()
                            .filter { it.ordinal > RxBleClient.State.BLUETOOTH_NOT_ENABLED.ordinal }
                            .take(1)
                            .doOnNext {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Below O, scanning is instead driven by
                                    // BluetoothScanningService, which scanInBackground starts.
                                    backgroundPeripheralScanner?.startScan(filters)
                                }
                            }
                            .flatMap { scanResultPublishRelay }
                }
                // for peripheral 39, only keep results whose service data carries the paired user index
                .filter { result ->
                    if (result.peripheral.peripheralID == 39) {
                        // Session data is keyed by the device MAC address.
                        val sessionData = result.peripheral.getSessionData(result.device.macAddress)
                        (sessionData?.get("pairedUserIndex") as Int?)?.let { userIndex ->
                            if (result.scanRecord.getServiceData(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("181D"))?.any { dataByte -> dataByte == userIndex.toByte() } == true) {
                                // For example, a pairedUserIndex of 2 keeps a result whose service
                                // data holds a byte equal to 2 at any position.
                                return@filter true
                            }
                        }

                        // Reached when the session data, the index or the service data is missing,
                        // or when no byte matches.
                        return@filter false
                    } else {
                        // Results from every other peripheral ID pass through unchanged.
                        return@filter true
                    }
                }
                .doOnNext { result -> lastScanTimes[result.device.macAddress] = result.scanTime }
    }

    fun cancelBackgroundScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundPeripheralScanner?.stopScan()
        }

        // Runs on every version, covering the service started for scans below O.
        context.stopService(Intent(context, BluetoothScanningService::class.java))
    }

    fun onBackgroundScanResult(intent: Intent) {
        onBackgroundScanResult(parseScanResults(intent))
    }

    fun scanInBackground(filters: List<ScanFilter>) {
        // An empty list below O starts no service, but it still replaces the filters seen by
        // backgroundScanResults.
        scanFilterRelay.accept(filters)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (filters.isNotEmpty()) {
                context.startService(Intent(context, BluetoothScanningService::class.java))
            }
        }
    }

    fun onBackgroundScanResult(results: List<PeripheralScanResult>) {
        results.forEach { result ->
            scanResultPublishRelay.accept(result)
        }
    }

    private fun parseScanResults(scanResultIntent: Intent): List<PeripheralScanResult> {
        val results = ArrayList<PeripheralScanResult>()
        // Passive peripherals are reloaded for each raw result, and results that
        // mapToPeripheralResult maps to null are skipped.
        rxBleClient.backgroundScanner.onScanResultReceived(scanResultIntent).forEach {
            val peripherals = BLESharedPrefsManager.getPassivePeripherals()
            val peripheralScanResult = PeripheralScanHelper.mapToPeripheralResult(it, peripherals)
            peripheralScanResult?.let { result -> results.add(result) }
        }

        return results
    }
}
