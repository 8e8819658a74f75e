/*
 * Adapts a BluetoothRequest to CompletableFuture, Guava ListenableFuture and RxJava Single. Every
 * adapter runs the suspending enqueue, which first checks the session user and then hands the
 * request to the executor in the initializer's module. That module must already be set, or the
 * lateinit access throws.
 */
package com.belnovel.mobile.ble

import com.belnovel.mobile.Session
import io.reactivex.Single
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.guava.asListenableFuture
import kotlinx.coroutines.rx2.rxSingle
import com.google.common.util.concurrent.ListenableFuture

@Throws(BelnovelBluetoothException::class)
public fun <T : BluetoothResult> BluetoothRequest<T>.asCompletableFuture(): CompletableFuture<T> {
    // Each call builds a fresh scope on the Bluetooth dispatcher. A failure from enqueue, NoUser
    // included, completes the returned future exceptionally rather than throwing here.
    return CoroutineScope(BluetoothDispatchers.bluetooth).async {
        this@asCompletableFuture.enqueue()
    }.asCompletableFuture()
}

/**
 * Adapts this [BluetoothRequest] to a [ListenableFuture]
 */
@Throws(BelnovelBluetoothException::class)
public fun <T : BluetoothResult> BluetoothRequest<T>.asListenableFuture(): ListenableFuture<T> {
    return CoroutineScope(BluetoothDispatchers.bluetooth).async {
        this@asListenableFuture.enqueue()
    }.asListenableFuture()
}

/**
 * Adapts this [BluetoothRequest] request to a [Single]
 */
@Throws(BelnovelBluetoothException::class)
public fun <T : BluetoothResult> BluetoothRequest<T>.asSingle(): Single<T> {
    // rxSingle starts enqueue only on subscription, so each subscriber enqueues the request again.
    return rxSingle {
        this@asSingle.enqueue()
    }
}

/**
 * Enqueue this request. This is the core mechanism that all requests go through.
 */
@Throws(BelnovelBluetoothException::class)
public suspend fun <T : BluetoothResult> BluetoothRequest<T>.enqueue(): T {
    // A missing user, a null ID and an empty ID all fail here, before the executor is reached.
    if (!hasValidUser()) {
        throw BelnovelBluetoothException(BluetoothError.NoUser)
    }
    return BelnovelBluetoothInitializer.rxBluetoothModule.requestExecutor.enqueue(this)
}

internal fun hasValidUser(): Boolean {
    return Session.getInstance().user?.belnovelUserID?.isNotEmpty() == true
}
