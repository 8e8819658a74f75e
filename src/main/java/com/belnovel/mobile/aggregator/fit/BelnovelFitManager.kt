/*
 * Exposes the aggregator feature over Google Fit as a single shared AggregatorManager. Each
 * permission, subscription and history call first checks the AGGREGATOR package feature and then
 * hands off to the inherited delegate. Subscription changes finish asynchronously and only log
 * their outcome, so callers get no result back. Record summaries and errors return through
 * onRecords and onError, which pass them to the registered listener when one is set.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.aggregator.AggregatorManager
import com.belnovel.mobile.auth.PackageAccess
import com.belnovel.mobile.auth.PackageAccessException
import com.belnovel.mobile.record.Record
import org.threeten.bp.LocalDate

object BelnovelFitManager : AggregatorManager<DataType, Task<*>, DataReadResponse>() {

    /**
     * Built as the union of the instant and aggregate sets, so a type in both appears once.
     */
    override val supportedDataTypes: Set<DataType> = instantDataTypes + aggregateDataTypes

    override fun requestPermissions(
        activity: Activity,
        dataTypes: Set<DataType>,
        listener: PermissionsHandler<DataType>
    ) {
        // Every public entry repeats this gate before it reaches the delegate, and
        // throwAccessException runs when the feature is not granted.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        delegate.requestPermissions(activity, dataTypes) { listener.onResults(it) }
    }

    @Throws(PackageAccessException::class)
    override fun subscribe(dataTypes:  Set<DataType>) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // Success and failure are only logged, and the caller is not notified either way.
        delegate.subscribe(dataTypes)
            .addOnSuccessListener { BelnovelLog.i("Added Subscriptions ") }
            .addOnFailureListener { BelnovelLog.e(it) }
    }

    override fun currentSubscriptions(): List<DataType> {
        return delegate.currentSubscriptions()
    }

    override fun disconnect() {
        delegate.disconnect()
    }

    @Throws(PackageAccessException::class, IllegalArgumentException::class)
    override fun fetchHistory(
        historyType: HistoryType,
        from: LocalDate,
        to: LocalDate
    ) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // Equal dates pass, so a one-day range is allowed.
        if (to.isBefore(from)) {
            throw IllegalArgumentException("From date must be before or equal to To date")
        }
        // The comparison is strict: a from exactly 180 days before today passes, and 181 days
        // before is rejected.
        if (from.isBefore(LocalDate.now().minusDays(180))) {
            throw IllegalArgumentException("Minimum date is 180 days in the past")
        }
        (delegate as FitAggregatorDelegate).fetchHistory(from, to)
    }

    /**
     * Disconnects a previously connected subscription on the specified [DataType]
     *
     * @param dataType The [DataType] subscription to disconnect
     */
    @Throws(PackageAccessException::class)
    override fun unsubscribe(dataType: DataType) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR)
        }
        // Failure is logged as a warning with only the exception message, unlike subscribe, which
        // logs the full exception.
        delegate.unsubscribe(dataType)
            .addOnSuccessListener { BelnovelLog.i("Removed Subscription for ${dataType.name}") }
            .addOnFailureListener { BelnovelLog.w(it.message) }
    }

    internal fun onError(e: AggregatorException) {
        BelnovelLog.e(e)
        // With no listener set, the error is only logged.
        listener?.onException(e)

    }

    internal fun onRecords(summary: Map<Record.RecordType, Int>) {
        BelnovelLog.i("Received Records from Google Fit")
        // The summary maps each record type to a count and is dropped if no listener is set.
        listener?.onRecords(summary)

    }

}
