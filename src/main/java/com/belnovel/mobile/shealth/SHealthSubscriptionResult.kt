package com.belnovel.mobile.shealth

import com.belnovel.mobile.record.Record
import com.samsung.android.sdk.healthdata.HealthResultHolder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The records read after a change to an observed data type. A failed read carries its throwable
 * and no records.
 */
internal data class SHealthSubscriptionResult(
    val dataType: String,
    val records: List<Record>,
    val throwable: Throwable? = null,
)

/**
 * Suspends until Samsung Health delivers the result. Cancelling the coroutine cancels the request.
 */
suspend fun <T> HealthResultHolder<T>.suspend(): T = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    setResultListener { continuation.resume(it) }
}
