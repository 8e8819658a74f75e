/*
 * Defines an exception that records whether a resolution is available.
 */
package com.belnovel.mobile.aggregator

import android.app.Activity
import android.content.IntentSender

open class AggregatorException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null,
    val hasResolution: Boolean = false
) : Exception(message, cause) {

    @Throws(IntentSender.SendIntentException::class)
    open fun handleResolution(activity: Activity, requestCode: Int): Boolean {
        // The base version starts nothing and only returns the flag; subclasses may override it.
        return hasResolution
    }
}
