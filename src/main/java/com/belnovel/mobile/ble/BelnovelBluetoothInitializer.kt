/*
 * Sets up the shared Bluetooth module and RxJava's global error handler when the app starts.
 * create passes a new RxBleClient to init, then tries to get the passive manager. init builds the
 * module only on its first call, but it sets the error handler on every call. The handler sorts
 * uncaught Rx errors into log levels, so they are logged instead of reaching RxJava's default
 * handler.
 */
package com.belnovel.mobile.ble

import android.content.Context
import androidx.startup.Initializer
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.BelnovelIntializer
import com.belnovel.mobile.auth.PackageAccessException
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins

/**
 * Runs through androidx.startup after BelnovelIntializer, as declared in dependencies().
 */
class BelnovelBluetoothInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        // If the module already exists, this client is ignored, because init keeps the first one.
        Companion.init(context, RxBleClient.create(context))
        // Without the BLE licence the passive manager is refused; that is logged and the app starts.
        try {
            PassiveBluetoothManager.getInstance()
        } catch (e: PackageAccessException) {
            BelnovelLog.w(e, "Passive Bluetooth manager refused.")
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(BelnovelIntializer::class.java)
    }


    companion object {
        internal lateinit var rxBluetoothModule: RxBluetoothModule

        /**
         * The cause is checked first, so an UndeliverableException that wraps a
         * BleDisconnectedException only gets a debug line. Other undeliverable errors are logged
         * at debug and error, each inner error of a CompositeException is logged at error, and
         * anything else is logged at warning.
         */
        internal val errorHandler: Consumer<in Throwable> = Consumer { throwable ->
            if (throwable.cause is BleDisconnectedException) {
                BelnovelLog.d("An unexpected device disconnection occurred: ${throwable.cause?.message}")
            } else {
                when (throwable) {
                    is UndeliverableException -> {
                        BelnovelLog.d("An error was not deliverable: ${throwable.message}")
                        BelnovelLog.e(throwable)
                    }
                    is CompositeException -> {
                        throwable.exceptions.forEach {
                            BelnovelLog.e(it, "Uncaught error.")
                        }
                    }
                    else -> {
                        BelnovelLog.w(throwable, "Uncaught error.")
                    }
                }
            }
        }

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, client: RxBleClient = RxBleClient.create(context)) {
            // Later calls keep the existing module and its client, so a test or caller passing a
            // different client after startup has no effect on it.
            if (!this::rxBluetoothModule.isInitialized) {
                rxBluetoothModule = RxBluetoothModule(context, client)
            }
            // This runs outside the guard, so every call replaces whatever Rx error handler was
            // installed.
            RxJavaPlugins.setErrorHandler(errorHandler)
        }
    }
}
