/*
 * Gathers the BLE request executor, background delegate and peripheral sets behind one interface.
 */
package com.belnovel.mobile.ble

interface BluetoothComponent {

    val requestExecutor: RequestExecutor

    val backgroundDelegate: BackgroundBluetoothDelegate

    val backgroundPeripherals: Set<BluetoothPeripheral>

    val knownDevices: Map<String,  BluetoothPeripheral>


}
