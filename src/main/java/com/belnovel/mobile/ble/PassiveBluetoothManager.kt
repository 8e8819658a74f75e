package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.NotificationParams
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.record.Record
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * The PassiveBluetoothManager class manages passively reading data in the background from
 * bluetooth peripherals.
 *
 * Note that passivePeripherals must be set for a user's peripherals to be read from.
 */
class PassiveBluetoothManager
private constructor(
    private val session: Session = Session.getInstance(),
    private val bluetoothDelegate: BackgroundBluetoothDelegate,
    private val requestExecutor: RequestExecutor,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + BluetoothDispatchers.bluetooth)
) {

    var notificationParams : NotificationParams? = null

    // Held weakly, so the caller must keep the listener alive. Once it is collected, every
    // callback is silently skipped.
    private var listenerRef = WeakReference<BluetoothListener?>(null)
    /**
     * A CoroutineScope for managing readings. Its SupervisorJob is a child of the parent scope's job, so
     * readings can be cancelled without cancelling the parent scope.
     */
    private val readingScope = CoroutineScope(SupervisorJob(scope.coroutineContext[Job]))

    private val observable: Flow<PeripheralScanResult> by lazy {
        bluetoothDelegate.scanResults()
            .onEach { result ->
                withContext(Dispatchers.Main) {
                    // Discovery is reported before the reading for that result starts.
                    listenerRef.get()?.onPeripheralDiscovered(result.peripheral, result.device.bluetoothDevice)
                }
            }
            .onStart {
                withContext(Dispatchers.Main) {
                    listenerRef.get()?.onBackgroundScanStart(bluetoothDelegate.peripherals)
                }
            }
            .onCompletion {
                withContext(Dispatchers.Main) {
                    listenerRef.get()?.onBackgroundScanStop()
                }
            }
            .onEach {result ->
                try {
                    // Each reading runs in readingScope so that onForegroundOperationStart can
                    // cancel it. Awaiting it inside the collector processes scan results one at a
                    // time. The SupervisorJob keeps one failed reading from cancelling the rest.
                    // await rethrows a failure or cancellation into the catch below.
                    readingScope.async {
                        val readResult = requestExecutor.enqueue(ReadRequest(result.device.bluetoothDevice, result.peripheral))
                        BelnovelLog.i("Collected ${readResult.gatheredRecords.size} records for peripheral: ${readResult.peripheral.peripheralID}")
                        session.submitRecords(readResult.gatheredRecords)
                        withContext(Dispatchers.Main) {
                            listenerRef.get()?.onSuccess(
                                readResult.peripheral,
                                readResult.device,
                                readResult.gatheredRecords
                            )
                        }
                    }.await()
                } catch (e: Throwable) {
                    // Catches every Throwable, so one failed reading doesn't end the collection.
                    // Each failure is reported to the listener as an error: cancellation becomes
                    // Cancelled, and anything not a BelnovelBluetoothException becomes
                    // CommunicationFailure.
                    withContext(Dispatchers.Main) {
                        when (e) {
                            is BelnovelBluetoothException -> listenerRef.get()
                                ?.onFail(result.peripheral, result.device.bluetoothDevice, e.error)
                            is CancellationException -> listenerRef.get()
                                ?.onFail(result.peripheral, result.device.bluetoothDevice, BluetoothError.Cancelled)
                            else -> listenerRef.get()?.onFail(result.peripheral, result.device.bluetoothDevice, BluetoothError.CommunicationFailure)
                        }
                    }
                }
            }
    }
    /**
     * The set of peripherals. This is the set of peripherals that the receiver is passively trying
     * to read from
     */
    var passivePeripherals: Set<BluetoothPeripheral>
        get() = BLESharedPrefsManager.getPassivePeripherals()
        set(value) {
            // The setter only hands the set to the delegate. The getter reads
            // BLESharedPrefsManager, so what it returns depends on that store, not on this
            // assignment.
            bluetoothDelegate.onPeripheralsChanged(value)
        }

    private constructor() : this(
        bluetoothDelegate = BelnovelBluetoothInitializer.rxBluetoothModule.backgroundDelegate,
        requestExecutor = BelnovelBluetoothInitializer.rxBluetoothModule.requestExecutor
    )

    init {
        // Construction fails without BLE access. INSTANCE then stays null and the next getInstance
        // call tries again.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE)
        }

        session.addSessionConnectionListener(object : Session.SessionConnectionListener {
            override fun onSessionStarted(user: User) {
                // no-op
            }

            override fun onSessionStopped(user: User, unsentRecords: List<Record>?) {
                // When the session stops, the delegate gets an empty set and the stored
                // peripherals are cleared, so no reading continues for the stopped user.
                bluetoothDelegate.onPeripheralsChanged(emptySet())
                BLESharedPrefsManager.clear()
            }
        })

        // The collector never returns on its own. It ends only when scope is cancelled.
        scope.launch {
            // this will continue to collect the observable until the scope is cancelled
            observable.collect{ }
        }
    }

    internal fun onForegroundOperationStart() {
        bluetoothDelegate.onForegroundScanStart()
        // cancel background readings in progress
        readingScope.coroutineContext.cancelChildren(CancellationException("Foreground operation starting. Cancelling all background readings"))
    }

    internal fun onForegroundOperationStopped() {
        bluetoothDelegate.onForegroundScanStop()
    }

    /**
     * Set a bluetooth listener
     * @param listener A listener for bluetooth events. Weakly referenced
     */
    fun setBluetoothListener(listener: BluetoothListener?) {
        listenerRef = WeakReference(listener)
    }

    /**
     * Sets the set of peripherals and enables foreground service notifications
     * @param peripherals The set of peripherals. This should be the set of peripherals
     * that the receiver should be passively trying to read from
     * @param params The parameters used to show a notification during the Ble scan
     */
    fun setPassivePeripherals(peripherals: Set<BluetoothPeripheral>?, params: NotificationParams) {
        // Assigned before passivePeripherals so the params are already in place when
        // onPeripheralsChanged runs.
        this.notificationParams = params
        // A null set is treated as empty, which clears the passive peripherals.
        this.passivePeripherals = peripherals ?: emptySet()
    }

    interface BluetoothListener {

        /**
         * Callback when a peripheral has been discovered
         * @param peripheral The peripheral that has been discovered
         * @param bluetoothDevice The device that has been discovered
         */
        fun onPeripheralDiscovered(peripheral: BluetoothPeripheral, bluetoothDevice: BluetoothDevice)
        /**
         * Callback when passive background scanning has started
         */
        fun onBackgroundScanStart(peripherals: Set<BluetoothPeripheral>)
        /**
         * Callback when ble scanning has stopped
         */
        fun onBackgroundScanStop()
        /**
         * Callback on success. onSuccess is called after the records gathered from the user's bluetooth peripheral have been submitted
         * @param peripheral The peripheral that readings were successfully collected from
         * @param bluetoothDevice The bluetooth device that readings were successfully collected from
         * @param records The final records that were gathered
         */
        fun onSuccess(peripheral: BluetoothPeripheral, bluetoothDevice: BluetoothDevice, records: List<Record>)

        /**
         * Callback on failure. Called when a peripheral fails to properly communicate or aggregate records gathered from the device
         * @param peripheral The peripheral that caused the failure
         * @param bluetoothDevice The bluetooth device that caused the failure
         * @param error The error itself from [BluetoothError]
         */
        fun onFail(peripheral: BluetoothPeripheral, bluetoothDevice: BluetoothDevice, error: BluetoothError)
    }

    companion object {

        @Volatile
        private var INSTANCE: PassiveBluetoothManager? = null

        @JvmStatic
        fun getInstance(): PassiveBluetoothManager {
            // Double-checked locking: @Volatile makes the unlocked read see a fully built
            // instance, and the lock keeps construction to one thread.
            if (INSTANCE == null) {
                synchronized(PassiveBluetoothManager::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = PassiveBluetoothManager()
                    }
                }
            }
            // Non-null here, because it was either assigned above or the constructor threw.
            return INSTANCE!!
        }
    }

}
