/*
 * Reads bucketed summaries for the Fit data types chosen in shared preferences and permitted by
 * the delegate, over a date range taken from the input, and reports the records to
 * BelnovelFitManager. The range comes from yyyy-MM-dd strings under FROM_DATE_KEY and TO_DATE_KEY,
 * defaulting to yesterday through today. Unlike HistoryWorker, it asks its own delegate field for
 * permissions and data, and it routes the read through doRead.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.fitness.data.DataType
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine

import org.threeten.bp.LocalDate

/**
 * The delegate can be passed directly; the two-argument constructor takes it from
 * BelnovelFitManager.
 */
class SummaryWorker internal constructor(
    context: Context,
    workerParams: WorkerParameters,
    private val delegate: FitAggregatorDelegate
) : Worker(context, workerParams) {

    /**
     * WorkManager's default factory builds workers through this two-argument form, so
     * BelnovelFitManager.delegate must already hold a FitAggregatorDelegate when the worker is
     * built.
     */
    constructor(
        context: Context,
        workerParams: WorkerParameters
    ) : this(context, workerParams, BelnovelFitManager.delegate as FitAggregatorDelegate)

    companion object {
        // FitReconcileWorker writes both keys with LocalDate.toString output, the form
        // LocalDate.parse expects.
        const val FROM_DATE_KEY = "fromDate"
        const val TO_DATE_KEY = "toDate"
    }

    @Throws(AggregatorException::class)
    internal fun doRead(
        validDataTypes: Set<DataType>,
        from: LocalDate,
        to: LocalDate
    ): List<Routine> {
        // Blocks until the bucketed read for the given types and dates completes.
        return delegate.readBucket(validDataTypes, from, to).awaitResult()
    }

    @Suppress("UNCHECKED_CAST")
    override fun doWork(): Result {
        try {
            // Each bound falls back on its own, so input carrying only fromDate still ends today.
            val from = inputData.getString(FROM_DATE_KEY)?.let {
                LocalDate.parse(it)
            } ?: LocalDate.now().minusDays(1)

            val to = inputData.getString(TO_DATE_KEY)?.let {
                LocalDate.parse(it)
            } ?: LocalDate.now()

            val prefs: SharedPreferences = applicationContext.getSharedPreferences(FitAggregatorDelegate.SHARED_PREFS_FILE, Context.MODE_PRIVATE)
            val aggregate = prefs.getStringSet(FitAggregatorDelegate.AGGREGATE_PREFS_KEY, emptySet())?.let {
                it.mapNotNull { dataTypeLookup[it] }.toSet()
            }

            val dataTypes: Set<DataType> = aggregate ?: emptySet()

            val perms = delegate
                .hasPermissions(dataTypes)
                .filter { it.value }
                .keys

            // Fails with a reported error when no selected type is permitted, including when no
            // types are selected at all.
            if (perms.isEmpty()) {
                val exception = AggregatorException(
                    message = "Permissions not granted for aggregator data types",
                    cause = UnsupportedOperationException("Permissions not granted for aggregator data types"),
                    hasResolution = false
                )
                BelnovelFitManager.onError(
                    exception
                )
                return Result.failure()
            }

            val records = Record.createSummary(doRead(perms, from, to))
            BelnovelFitManager.onRecords(records)
        } catch (e: AggregatorException) {
            BelnovelFitManager.onError(e)
            return Result.failure()
        }

        // Success carries no output data, unlike FitReconcileWorker's result.
        return Result.success()
    }
}
