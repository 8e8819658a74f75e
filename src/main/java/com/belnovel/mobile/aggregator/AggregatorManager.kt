package com.belnovel.mobile.aggregator

import android.app.Activity
import android.content.Intent
import com.belnovel.mobile.record.Record
import org.threeten.bp.LocalDate

abstract class AggregatorManager<D, R, TResult> {

    enum class HistoryType {
        SUMMARY
    }

    /**
     * Must be assigned before hasDataAccess runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delegate: AggregatorDelegate<D, R, TResult>

    interface PermissionsHandler<D> {
        fun onResults(results: Map<D, Boolean?>)
    }

    interface AggregatorListener {
        fun onRecords(summary: Map<Record.RecordType, Int>)
        fun onException(exception: AggregatorException)
    }

    abstract val supportedDataTypes: Set<D>

    var listener: AggregatorListener? = null

    abstract fun currentSubscriptions(): List<D>

    abstract fun disconnect()

    abstract fun subscribe(dataTypes: Set<D>)

    abstract fun unsubscribe(dataType: D)

    fun hasDataAccess(dataTypes: Set<D>): Map<D, Boolean> {
        // Passes straight through to the delegate. Nothing here filters the keys against
        // supportedDataTypes.
        return delegate.hasPermissions(dataTypes)
    }

    @Deprecated("No longer required. Will be removed in a future version", ReplaceWith("No longer required to be called"))
    fun handlePermissionResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {

    }

    /**
     * Starts activity to acquire permission
     * @param activity Activity to push flow on to
     * @param listener Listener that will return a map of results
     */
    abstract fun requestPermissions(activity: Activity, dataTypes: Set<D>, listener: PermissionsHandler<D>)

    /**
     * Helper function provides default parameters, starting 180 days before the current day
     * @param historyType History type to request
     */
    fun fetchHistory(historyType: HistoryType) {
        // Replaces the 30-day default of the other overload with 180 days back from today.
        val from = LocalDate.now().minusDays(180)
        // The to argument is left out, so it defaults to LocalDate.now(), giving a range from 180
        // days ago through today.
        fetchHistory(historyType, from)
    }

    /**
     * @param historyType History type to request
     * @param from The day to start getting historical data for. Defaults to current day less 30
     * @param to The day to get historical data. Defaults to the current day
     */
    abstract fun fetchHistory(
        historyType: HistoryType,
        from: LocalDate = LocalDate.now().minusDays(30),
        to: LocalDate = LocalDate.now()
    )
}
