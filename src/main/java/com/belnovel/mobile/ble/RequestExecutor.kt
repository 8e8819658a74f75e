/*
 * Runs any BluetoothRequest, suspending until its typed BluetoothResult is returned.
 */
package com.belnovel.mobile.ble

/**
 * Runs Bluetooth requests.
 */
interface RequestExecutor {

    @Throws(BelnovelBluetoothException::class)
    suspend fun <T : BluetoothResult> enqueue(request: BluetoothRequest<T>): T
}
