package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice

/**
 * Represents a request to start ([enable] true) or stop reading a paired device in the background.
 */
data class MonitorDeviceRequest(
        val device: BluetoothDevice,
        val enable: Boolean
) : BluetoothRequest<MonitorDeviceResult>()
