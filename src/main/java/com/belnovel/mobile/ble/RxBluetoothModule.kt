/*
 * Implements BluetoothComponent on top of RxBleClient. Known devices and background peripherals
 * are read live from shared preferences. The foreground and background scanners are built lazily
 * and share one map of last-seen scan times. requestExecutor turns scan, pair, read and monitor
 * requests into suspend calls. Each branch calls the request's onStart and onCompleted callbacks,
 * notifies backgroundDelegate, and hands callers failures as BelnovelBluetoothException. Pair and
 * read store the device as known only on success.
 */
package com.belnovel.mobile.ble

import android.content.Context
import android.os.Build
import com.polidea.rxandroidble2.RxBleClient
import com.belnovel.common.BelnovelLog
import io.reactivex.Single
import java.util.NoSuchElementException
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine

internal class RxBluetoothModule(context: Context, val client: RxBleClient) : BluetoothComponent {
    /**
     * A view that reads shared preferences on every access, so a device stored by addKnownDevice
     * is known at once. A stored value that is not an ID, or an ID with no peripheral, is skipped.
     */
    override val knownDevices: Map<String, BluetoothPeripheral> = object : AbstractMap<String, BluetoothPeripheral>() {
        // Each get rebuilds the map from preferences. AbstractMap's containsKey and get search
        // these entries, so each lookup does a full preference read. For example, stored {"A": 3,
        // "B": "x"} yields at most {"A" to the peripheral for 3}.
        override val entries: Set<Map.Entry<String, BluetoothPeripheral>>
            get() = BLESharedPrefsManager.getKnownDevices().mapNotNull { entry ->
                (entry.value as? Int)?.let { BluetoothPeripheral.getPeripheralForID(it) }?.let { entry.key to it }
            }.toMap().entries
    }

    /**
     * Like knownDevices, this is read from shared preferences again on every access.
     */
    override val backgroundPeripherals: Set<BluetoothPeripheral>
        get() = BLESharedPrefsManager.getPassivePeripherals()

    /**
     * The same instance is passed to both scanners below, so a time written by one is visible to
     * the other.
     */
    private val lastSeenScanTimes: MutableMap<String, Long> = mutableMapOf()

    /**
     * Built on first access. Building backgroundPeripheralScanner also forces it, because it is
     * passed into that constructor.
     */
    val peripheralScanner: RxBlePeripheralScanner by lazy {
        RxBlePeripheralScanner(client, lastSeenScanTimes)
    }

    /**
     * Null below Android O (API 26); the background scanner receives null in that case.
     */
    private val backgroundScanner: BackgroundPeripheralScanner? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BackgroundPeripheralScanner(context)
        } else {
            null
        }
    }
    /**
     * Its first access comes through backgroundDelegate, which every request branch touches. So
     * the first request of any kind builds this whole scanner chain.
     */
    val backgroundPeripheralScanner: RxBackgroundPeripheralScanner by lazy {
        RxBackgroundPeripheralScanner(context, client, peripheralScanner, backgroundScanner, lastSeenScanTimes)
    }

    @ExperimentalCoroutinesApi
    override val requestExecutor: RequestExecutor by lazy {
        object : RequestExecutor {
            @Throws(BelnovelBluetoothException::class)
            override suspend fun <T> enqueue(request: BluetoothRequest<T>): T where T : BluetoothResult {
                // Each branch builds the concrete result type for its request, which is only known
                // to match T by convention, hence the unchecked casts.
                @Suppress("UNCHECKED_CAST")
                return when (request) {
                    is ScanRequest -> {
                        // The Rx chain is subscribed at once inside the suspension. The first scan
                        // result that passes scanPredicate (or any result if it is null) resumes
                        // the coroutine. An error resumes it with the mapped exception.
                        suspendCancellableCoroutine<T> { continuation ->
                            val disposable = peripheralScanner.scanInForeground(request.peripheral)
                                .map { BluetoothScanResult(it.peripheral, it.device.bluetoothDevice, CompatScanRecord.parseFromBytes(it.scanRecord.bytes)) as T }
                                .filter { (request.scanPredicate?.test(it as BluetoothScanResult) ?: true) }
                                .firstOrError()
                                .doOnSubscribe { BelnovelLog.d("ScanRequest for peripheral: ${request.peripheral.peripheralID}") }
                                .doOnSubscribe { request.onStart?.onStart() }
                                .doOnSubscribe { backgroundDelegate.onForegroundScanStart() }
                                .doOnEvent { _, throwable -> request.onCompleted?.onComplete(throwable) }
                                .doFinally { backgroundDelegate.onForegroundScanStop() }
                                .onErrorResumeNext { t ->
                                    val thr = when (t) {
                                        is BelnovelBluetoothException -> t
                                        is TimeoutException -> BelnovelBluetoothException(BluetoothError.ConnectionTimeout, t)
                                        else -> BelnovelBluetoothException(BluetoothError.CommunicationFailure, t)
                                    }
                                    // doOnEvent sits before this mapping, so onCompleted gets the
                                    // raw error. The caller gets a BelnovelBluetoothException:
                                    // TimeoutException becomes ConnectionTimeout and any other
                                    // error becomes CommunicationFailure.
                                    Single.error(thr)
                                }
                                .doFinally { BelnovelLog.d("ScanRequest completed for peripheral: ${request.peripheral.peripheralID}") }
                                .subscribe(
                                    { t: T ->
                                        continuation.resume(t)
                                    },
                                    { throwable: Throwable ->
                                        continuation.resumeWithException(throwable)
                                    }
                                )
                            // Disposing on cancellation runs both doFinally blocks, so
                            // onForegroundScanStop is still called and the completion log still
                            // appears.
                            continuation.invokeOnCancellation {
                                if (!disposable.isDisposed) disposable.dispose()
                            }
                        }
                    }
                    is PairRequest -> {
                        try {
                            BelnovelLog.d("PairRequest started with peripheral ${request.peripheral.peripheralID} and device ${request.device.address}")
                            // If the factory or getBleDevice throws, onStart and onRequestStart
                            // are skipped. The catch and finally still run, so onCompleted and
                            // onRequestComplete are called anyway.
                            val controller = BluetoothControllerFactory.makeScanningController(request.peripheral, client.getBleDevice(request.device.address))

                            request.onStart?.onStart()
                            // Paired with onRequestComplete in the finally block below, keyed by
                            // the same device address.
                            backgroundDelegate.onRequestStart(request.device.address)

                            // Suspends until the controller yields its records or throws; a throw
                            // skips storing the device as known.
                            val records = controller.suspend()
                            PairResult(request.device, request.peripheral, records)
                                .also { result -> BLESharedPrefsManager.addKnownDevice(result.device.address, result.peripheral) }
                                .also { request.onCompleted?.onComplete(null) }
                        } catch (t: Throwable) {
                            // Same mapping as the scan branch, for example a TimeoutException
                            // becomes ConnectionTimeout. Unlike the scan branch, onCompleted here
                            // receives the mapped exception, not the raw one.
                            val thr = when (t) {
                                is BelnovelBluetoothException -> t
                                is TimeoutException -> BelnovelBluetoothException(BluetoothError.ConnectionTimeout, t)
                                else -> BelnovelBluetoothException(BluetoothError.CommunicationFailure, t)
                            }
                            request.onCompleted?.onComplete(thr)
                            throw thr
                        } finally {
                            // Runs on success and failure, after onCompleted has already been
                            // called in either path.
                            backgroundDelegate.onRequestComplete(request.device.address)
                            BelnovelLog.d("PairRequest completed with peripheral ${request.peripheral.peripheralID} and device ${request.device.address}")
                        } as T
                    }
                    is ReadRequest -> {
                        try {
                            BelnovelLog.d("ReadRequest started with peripheral ${request.peripheral.peripheralID} and device ${request.device.address}")
                            // Mirrors the pair branch step for step. Only the controller kind and
                            // the result type differ. A successful read also records the device as
                            // known.
                            val controller = BluetoothControllerFactory.makeReadingController(request.peripheral, client.getBleDevice(request.device.address))

                            request.onStart?.onStart()
                            backgroundDelegate.onRequestStart(request.device.address)

                            val records = controller.suspend()
                            ReadResult(request.device, request.peripheral, records)
                                .also { result -> BLESharedPrefsManager.addKnownDevice(result.device.address, result.peripheral) }
                                .also { request.onCompleted?.onComplete(null) }
                        } catch (t: Throwable) {
                            val thr = when (t) {
                                is BelnovelBluetoothException -> t
                                is TimeoutException -> BelnovelBluetoothException(BluetoothError.ConnectionTimeout, t)
                                else -> BelnovelBluetoothException(BluetoothError.CommunicationFailure, t)
                            }
                            request.onCompleted?.onComplete(thr)
                            throw thr
                        } finally {
                            // Ends the request window opened by onRequestStart with the same
                            // address, even when that call was never reached.
                            backgroundDelegate.onRequestComplete(request.device.address)
                            BelnovelLog.d("ReadRequest completed with peripheral ${request.peripheral.peripheralID} and device ${request.device.address}")
                        } as T
                    }
                    is MonitorDeviceRequest -> {
                        // Unlike the other branches, this touches no controller or scanner
                        // directly. It validates the device and passes the whole request to the
                        // delegate.
                        BelnovelLog.d("MonitorDeviceRequest started with device ${request.device.address}")
                        try {
                            request.onStart?.onStart()

                            // Checked against the devices stored so far. An unknown device is
                            // reported as Cancelled.
                            if (!knownDevices.containsKey(request.device.address)) {
                                throw BelnovelBluetoothException(BluetoothError.Cancelled, NoSuchElementException("Device not associated with a BluetoothPeripheral. Please pair or read from the device first"))
                            }

                            // The delegate receives the request, including its enable flag, and
                            // decides what monitoring to start or stop.
                            backgroundDelegate.onBackgroundMonitorRequest(request)
                            request.onCompleted?.onComplete(null)
                            MonitorDeviceResult(request.device, request.enable) as T
                        } catch (t: BelnovelBluetoothException) {
                            // Only BelnovelBluetoothException reaches this handler, including the
                            // Cancelled one thrown above. Any other throwable from onStart or the
                            // delegate skips onCompleted and propagates unchanged, while the
                            // finally log still runs.
                            request.onCompleted?.onComplete(t)
                            throw t
                        } finally {
                            BelnovelLog.d("MonitorDeviceRequest completed with device ${request.device.address}")
                        }
                    }
                }
            }
        }
    }

        override val backgroundDelegate: BackgroundBluetoothDelegate by lazy {
            // Receives the live knownDevices view, not a copy. Devices stored later by pair or
            // read are therefore visible to the delegate without rebuilding it.
            BackgroundBluetoothDelegate(backgroundPeripheralScanner, knownDevices)
        }
    }
