package com.belnovel.mobile.ble

import io.reactivex.functions.Predicate

/**
 * Represents a request to scan for a device of a BLE peripheral. The first device found that
 * passes [scanPredicate] (any device when it is null) is the result.
 */
data class ScanRequest @JvmOverloads constructor(
        override val peripheral: BluetoothPeripheral,
        val scanPredicate: Predicate<BluetoothScanResult>? = null
) : BluetoothRequest<BluetoothScanResult>(), BluetoothPeripheralRequest
