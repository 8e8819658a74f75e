package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import com.belnovel.mobile.record.Record

/**
 * The result of a [BluetoothRequest].
 */
interface BluetoothResult

/**
 * A device found by a [ScanRequest], with the advertisement it was found by.
 */
data class BluetoothScanResult(
        val peripheral: BluetoothPeripheral,
        val device: BluetoothDevice,
        val scanRecord: CompatScanRecord
) : BluetoothResult

/**
 * A device paired by a [PairRequest], with the records the pairing gathered.
 */
data class PairResult(
        val device: BluetoothDevice,
        val peripheral: BluetoothPeripheral,
        val gatheredRecords: List<Record>
) : BluetoothResult

/**
 * The records a [ReadRequest] gathered from a device.
 */
data class ReadResult(
        val device: BluetoothDevice,
        val peripheral: BluetoothPeripheral,
        val gatheredRecords: List<Record>
) : BluetoothResult

/**
 * A device whose background reading a [MonitorDeviceRequest] turned on or off.
 */
data class MonitorDeviceResult(
        val device: BluetoothDevice,
        val enabled: Boolean
) : BluetoothResult
