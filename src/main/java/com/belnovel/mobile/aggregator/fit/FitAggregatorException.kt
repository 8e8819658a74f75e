/*
 * Wraps a Play services Status as an AggregatorException whose resolvability comes from the
 * status; handling a resolution first launches the status's resolution for the given request code,
 * then defers to the base handling.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.content.IntentSender

import com.google.android.gms.common.api.Status
import com.belnovel.mobile.aggregator.AggregatorException

class FitAggregatorException(val status: Status) : AggregatorException(status.statusMessage, hasResolution = status.hasResolution()) {
    @Throws(IntentSender.SendIntentException::class)
    override fun handleResolution(activity: Activity, requestCode: Int): Boolean {
        if (hasResolution) {
            status.startResolutionForResult(
                activity,
                requestCode
            )
        }

        return super.handleResolution(activity, requestCode)
    }
}
