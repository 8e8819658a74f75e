package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice

/**
 * Represents an request to pair with a BLE device.
 */
data class PairRequest(
        override val peripheral: BluetoothPeripheral,
        internal val device: BluetoothDevice
) : BluetoothRequest<PairResult>(), BluetoothPeripheralRequest
