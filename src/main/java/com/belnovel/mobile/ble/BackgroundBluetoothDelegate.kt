/*
 * Runs background BLE scanning for stored passive peripherals and for monitored device addresses,
 * and exposes the hits as a flow of scan results. Both sets live in state flows whose combination
 * rebuilds the scan filters, and every change restarts the underlying Rx background scan. Results
 * pass only while no foreground scan is active, the device has no request in flight and its last
 * read attempt is over 15 seconds old. Callers must bracket each read with onRequestStart and
 * onRequestComplete for the last two checks to hold. A foreground scan pauses the stream, which
 * resumes 5 seconds after that scan stops.
 */
package com.belnovel.mobile.ble

import android.bluetooth.le.ScanFilter
import android.os.Handler
import android.os.Looper
import com.belnovel.common.BelnovelLog
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import org.threeten.bp.Instant

class BackgroundBluetoothDelegate(
    internal val backgroundScanner: RxBackgroundPeripheralScanner,
    private val knownDevices: Map<String, BluetoothPeripheral>
) {

    /**
     * Starts true so results flow before any foreground scan, and only the foreground start and
     * stop calls flip it.
     */
    internal val isBackground: AtomicBoolean =
        AtomicBoolean(true)

    /**
     * Seeded from the stored passive set, so filters exist right after construction.
     */
    private val _peripherals =
        MutableStateFlow<Set<BluetoothPeripheral>>(BLESharedPrefsManager.getPassivePeripherals())

    private val backgroundDevices = MutableStateFlow<Set<String>>(emptySet())

    /**
     * For example, two passive peripherals and one monitored address yield three filters. Any
     * emission from either flow produces a new list, which flatMapLatest in scanResults turns into
     * a restarted scan.
     */
    private val scanFilters: Flow<List<ScanFilter>> = _peripherals
        .map { peripherals ->
            peripherals.map {
                with(PeripheralScanHelper) { it.toScanFilterBuilder().build().toNative() }
            }
        }
        .combine(backgroundDevices) { filters, devices ->
            // Monitored devices are matched by their address
            filters + devices.map { ScanFilter.Builder().setDeviceAddress(it).build() }
        }

    /**
     * Keyed by MAC address in epoch milliseconds; a missing entry is read as 0, which always
     * passes the 15-second check.
     */
    internal val lastReadAttemptTimes = mutableMapOf<String, Long>()

    internal val currentDevices = mutableSetOf<String>()

    private val mainHandler = Handler(Looper.getMainLooper())

    val peripherals: Set<BluetoothPeripheral>
        get() = _peripherals.value


    /**
     * Removal only happens for addresses found in knownDevices, while enabling adds any address.
     * Set arithmetic makes repeated adds or removes no-ops.
     */
    fun onBackgroundMonitorRequest(request: MonitorDeviceRequest) {
        if (!request.enable) {
            knownDevices[request.device.address]?.let {
                backgroundDevices.tryEmit(backgroundDevices.value - request.device.address)
            }
        } else {
            backgroundDevices.tryEmit(backgroundDevices.value + request.device.address)
        }
    }

    fun onForegroundScanStart() {
        // A resume still pending from an earlier stop is dropped, so it can't end this scan's pause.
        mainHandler.removeCallbacksAndMessages(null)
        isBackground.compareAndSet(true, false)
    }

    fun onForegroundScanStop() {
        // If a foreground scan starts within these 5 seconds, onForegroundScanStart removes this
        // post and the pause continues.
        mainHandler.postDelayed({
            isBackground.compareAndSet(false, true)
        }, 5_000)
    }

    fun onPeripheralsChanged(peripherals: Set<BluetoothPeripheral>) {

        // The flow only takes the new set when its current value equals the stored set; the
        // preferences are written regardless.
        _peripherals.compareAndSet(
            BLESharedPrefsManager.getPassivePeripherals(),
            peripherals
        )
        BLESharedPrefsManager.setPassivePeripherals(peripherals)
    }

    /**
     * For example, completing at time T blocks scan results for this address until just after T
     * plus 15 seconds.
     */
    fun onRequestComplete(address: String, timeInMillis: Long = System.currentTimeMillis()) {
        currentDevices.remove(address)
        lastReadAttemptTimes[address] = timeInMillis
    }

    fun onRequestStart(address: String) {
        currentDevices.add(address)
    }

    /**
     * When filters change, flatMapLatest cancels the previous callbackFlow, and its awaitClose
     * disposes the old Rx subscription.
     */
    fun scanResults(): Flow<PeripheralScanResult> = scanFilters
        .flatMapLatest { filters ->
            callbackFlow<PeripheralScanResult> {
                val disposable = backgroundScanner.backgroundScanResults()
                    .doOnSubscribe {
                        // The scan is started with this round's filters only once the results
                        // stream is subscribed.
                        backgroundScanner.scanInBackground(filters)
                    }.subscribe(
                        { scanResult ->
                            trySend(scanResult)
                        },
                        {
                            // A scan error ends this flow; retryWhen below starts the scan again.
                            close(it)
                        }
                    )

                awaitClose {
                    BelnovelLog.w("Background peripheral scan channel closed")
                    disposable.dispose()
                }
            }.retryWhen { cause, _ ->
                // The failed scan is logged and started again with the same filters 5 seconds later.
                BelnovelLog.e(cause)
                delay(5_000)
                true
            }
        }.filter {
            // This check happens per result, so results arriving during a foreground scan are
            // dropped, not buffered.
            isBackground.get()
        }.filter {
            it.device.macAddress !in currentDevices
        }.filter {
            // Skip devices that were read within the last 15 seconds
            val lastAttemptTime = lastReadAttemptTimes[it.device.macAddress] ?: 0L
            // The check is strict, so a result exactly 15 seconds after the last attempt is still
            // skipped.
            Instant.ofEpochMilli(lastAttemptTime).isBefore(
                Instant.now().minusSeconds(15)
            )
        }

    companion object {
        const val INTENT_KEY_PERIPHERALS = "peripherals"
    }
}
