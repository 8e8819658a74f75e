package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.CompletableEmitter

/**
 * Ends a bonding with [device]: completes once it is bonded, and fails with PairingFailure when
 * the bond is refused or the device disconnects first. Broadcasts about other devices are ignored.
 */
internal class RxBondingReceiver(
        private val device: BluetoothDevice,
        private val emitter: CompletableEmitter
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val other: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        if (other?.address != device.address) {
            return
        }
        when (intent.action) {
            BluetoothDevice.ACTION_BOND_STATE_CHANGED ->
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED -> emitter.onComplete()
                    BluetoothDevice.BOND_NONE -> emitter.tryOnError(BelnovelBluetoothException(BluetoothError.PairingFailure))
                }
            BluetoothDevice.ACTION_ACL_DISCONNECTED ->
                emitter.tryOnError(BelnovelBluetoothException(BluetoothError.PairingFailure))
        }
    }
}
