/*
 * Turns a callback-based BluetoothOperationDriver run into a cancellable suspend call that returns
 * its records. The success callback resumes with the records, and the failure callback resumes
 * with the exception. Cancelling the coroutine asks the driver to cancel. A synchronous throw
 * while the operation starts is wrapped.
 */
package com.belnovel.mobile.ble

import com.belnovel.mobile.record.Record
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun BluetoothOperationDriver.suspend(): List<Record> {
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // Called when the waiting coroutine is cancelled, so the driver can stop the
            // operation.
            cancelOperation()
        }
        try {
            this.performOperation(
                    object : BluetoothOperationListener {
                        override fun onFail(
                            bluetoothController: BluetoothOperationDriver,
                            exception: BelnovelBluetoothException
                        ) {
                            continuation.resumeWithException(exception)
                        }

                        override fun onSuccess(
                            bluetoothController: BluetoothOperationDriver,
                            records: List<Record>
                        ) {
                            // toList copies the records, so the result does not share a list the
                            // driver may reuse.
                            continuation.resume(records.toList())
                        }

                    }

            )
        } catch (e: Throwable) {
            // A synchronous throw from performOperation becomes CommunicationFailure, so callers
            // only see BelnovelBluetoothException.
            continuation.resumeWithException(
                    BelnovelBluetoothException(BluetoothError.CommunicationFailure, e)
            )
        }
    }
}
