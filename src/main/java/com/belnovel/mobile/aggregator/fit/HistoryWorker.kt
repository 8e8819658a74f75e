/*
 * Reads the data types chosen in shared preferences from 179 days before today up to today and
 * hands the summarized records to BelnovelFitManager. Stored names are mapped through
 * dataTypeLookup and only types the delegate reports as permitted are read; if none are permitted,
 * an error is reported and the work fails. Any AggregatorException raised along the way is
 * reported the same way and also fails the work.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.fitness.data.DataType
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record

import org.threeten.bp.LocalDate

@Deprecated(
    message = "Use SummaryWorker instead",
    replaceWith = ReplaceWith("SummaryWorker")
)
class HistoryWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        try {
            val prefs: SharedPreferences = applicationContext.getSharedPreferences(FitAggregatorDelegate.SHARED_PREFS_FILE, Context.MODE_PRIVATE)
            // Names missing from dataTypeLookup are dropped, and an absent preference yields an
            // empty set.
            val aggregate = prefs.getStringSet(FitAggregatorDelegate.AGGREGATE_PREFS_KEY, emptySet())?.let {
                it.mapNotNull { dataTypeLookup[it] }.toSet()
            }

            val dataTypes: Set<DataType> = aggregate ?: emptySet()

            // hasPermissions maps each type to a granted flag; keeping only the true entries
            // leaves the types that may be read.
            val perms = BelnovelFitManager
                .delegate
                .hasPermissions(dataTypes)
                .filter { it.value }
                .keys

            // This also fires when no types were selected, since an empty input leaves nothing to
            // keep.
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

            // Blocks this worker's thread until the bucketed read completes, then builds summaries
            // from the result.
            val result = (BelnovelFitManager.delegate as FitAggregatorDelegate)
                .readBucket(perms, LocalDate.now().minusDays(179), LocalDate.now())

            val records = Record.createSummary(result.awaitResult())

            BelnovelFitManager.onRecords(records)

            return Result.success()
        } catch (e: AggregatorException) {
            BelnovelFitManager.onError(e)
        }

        return Result.failure()
    }
}
