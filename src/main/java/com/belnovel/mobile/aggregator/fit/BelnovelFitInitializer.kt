package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.startup.Initializer

import com.belnovel.mobile.BelnovelIntializer

/**
 * App Startup runs BelnovelIntializer first, then installs the Fit delegate that the workers cast
 * to.
 */
class BelnovelFitInitializer : Initializer<BelnovelFitManager> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return mutableListOf(BelnovelIntializer::class.java)
    }

    override fun create(context: Context): BelnovelFitManager {
        // The application context avoids holding a shorter-lived context in the shared delegate.
        BelnovelFitManager.delegate = FitAggregatorDelegate(context.applicationContext)

        return BelnovelFitManager
    }
}
