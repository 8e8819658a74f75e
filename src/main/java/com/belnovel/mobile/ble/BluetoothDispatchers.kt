package com.belnovel.mobile.ble

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The dispatchers Bluetooth requests and the passive manager run on.
 */
object BluetoothDispatchers {

    /**
     * One daemon thread, so requests and background readings are handled one step at a time.
     */
    val bluetooth: CoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "belnovel-bluetooth").apply { isDaemon = true }
    }.asCoroutineDispatcher()
}
