package com.belnovel.mobile.ble

import android.os.ParcelUuid
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult

/**
 * Scan filters for peripherals, and the matching of scan results to them.
 */
object PeripheralScanHelper {

    /**
     * One filter a peripheral: its advertised service when it has one, else a filter that lets
     * every device through to the name match of [mapToPeripheralResult].
     */
    @JvmStatic
    fun createFilters(peripherals: Collection<BluetoothPeripheral>): List<ScanFilter> =
            peripherals.map { it.toScanFilterBuilder().build() }

    /**
     * The first peripheral whose name pattern matches the advertised name (or the device's) and
     * whose advertised service, if it has one, is in the advertisement; null when none is.
     */
    @JvmStatic
    fun mapToPeripheralResult(scanResult: ScanResult, peripherals: Collection<BluetoothPeripheral>): PeripheralScanResult? {
        val record = scanResult.scanRecord
        val name = record.deviceName ?: scanResult.bleDevice.name
        return peripherals.firstOrNull { peripheral ->
            peripheral.matchesRegexPattern(name) &&
                    (peripheral.broadcastingService?.let { record.serviceUuids?.contains(ParcelUuid(it)) } ?: true)
        }?.let {
            PeripheralScanResult(it, scanResult.bleDevice, record, scanResult.callbackType, scanResult.timestampNanos)
        }
    }

    fun BluetoothPeripheral.toScanFilterBuilder(): ScanFilter.Builder =
            ScanFilter.Builder().apply {
                broadcastingService?.let { setServiceUuid(ParcelUuid(it)) }
            }

    fun ScanFilter.toNative(): android.bluetooth.le.ScanFilter =
            android.bluetooth.le.ScanFilter.Builder().apply {
                deviceName?.let { setDeviceName(it) }
                deviceAddress?.let { setDeviceAddress(it) }
                serviceUuid?.let { setServiceUuid(it, serviceUuidMask) }
            }.build()
}
