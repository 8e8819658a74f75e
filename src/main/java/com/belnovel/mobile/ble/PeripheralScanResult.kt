package com.belnovel.mobile.ble

import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanRecord

/**
 * A scanned device matched to the supported peripheral it is. [scanTime] is the scan's timestamp
 * in nanoseconds.
 */
data class PeripheralScanResult(
        val peripheral: BluetoothPeripheral,
        val device: RxBleDevice,
        val scanRecord: ScanRecord,
        val callbackType: ScanCallbackType,
        val scanTime: Long
)
