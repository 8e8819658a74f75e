package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice

/**
 * Represents an request to read data from a BLE peripheral.
 */
data class ReadRequest(
        internal val device: BluetoothDevice,
        override val peripheral: BluetoothPeripheral
) : BluetoothRequest<ReadResult>(), BluetoothPeripheralRequest
