package com.belnovel.mobile.ble

/**
 * A Bluetooth request that [enqueue] runs, giving a [T] or throwing a [BelnovelBluetoothException].
 * [onStart] is told when the request starts working and [onCompleted] when it ends, with the
 * error it failed with or null.
 */
sealed class BluetoothRequest<T : BluetoothResult> {

    var onStart: OnStartListener? = null

    var onCompleted: OnCompletedListener? = null

    fun interface OnStartListener {
        fun onStart()
    }

    fun interface OnCompletedListener {
        fun onComplete(throwable: Throwable?)
    }
}

/**
 * A request made for one Bluetooth peripheral.
 */
interface BluetoothPeripheralRequest {
    val peripheral: BluetoothPeripheral
}
