/*
 * Turns bonding a BluetoothDevice into a Completable. A device that is already bonded completes at
 * once. Otherwise, each subscription registers an RxBondingReceiver for bond-state and
 * ACL-disconnect broadcasts, calls createBond, and unregisters the receiver when disposed.
 */
package com.belnovel.mobile.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter

import com.belnovel.mobile.BelnovelMobile

import io.reactivex.Completable

fun BluetoothDevice.createRxBond(context: Context = BelnovelMobile.getApplicationContext(), maxRetryCount: Long = 1): Completable {
    return if (this.bondState == BluetoothDevice.BOND_BONDED) {
        Completable.complete()
    } else {
        // retry resubscribes after an error up to maxRetryCount times, so the default of 1 allows
        // two bonding attempts.
        Completable.create { emitter ->
            if (emitter.isDisposed)
                return@create

            val bondingReceiver = RxBondingReceiver(this, emitter)
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            }
            context.registerReceiver(bondingReceiver, filter)

            createBond()

            emitter.setCancellable {
                context.unregisterReceiver(bondingReceiver)
            }
        }.retry(maxRetryCount)
    }
}
