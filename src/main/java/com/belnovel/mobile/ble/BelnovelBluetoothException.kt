/*
 * Carries a BluetoothError and takes the cause's message when it has one.
 */
package com.belnovel.mobile.ble

public class BelnovelBluetoothException @JvmOverloads constructor(val error: BluetoothError, cause: Throwable? = null) : Throwable(cause?.message ?: error.message, cause) {
}
