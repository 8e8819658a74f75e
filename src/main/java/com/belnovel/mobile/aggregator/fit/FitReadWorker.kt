/*
 * Runs one Fit read as background work: it takes a time window and a data type name from its
 * input, reads that type through the Fit delegate, turns the result into summary records and
 * reports records or errors to BelnovelFitManager.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record

class FitReadWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val startTime = inputData.getLong("start_time", -1L)
            val endTime = inputData.getLong("end_time", -1L)
            val dataTypeName = inputData.getString("data_type") ?: ""

            val dataType = dataTypeLookup[dataTypeName]

            // Absent keys default to -1, so a missing start or end fails the work with an error
            // reported through onError.
            if (startTime == -1L || endTime == -1L) {
                throw AggregatorException("Invalid start time $startTime or invalid end time $endTime")
            } else if (dataType != null) {
                val result = (BelnovelFitManager.delegate as FitAggregatorDelegate)
                    .read(setOf(dataType), startTime, endTime)

                val records = Record.createSummary(result.awaitResult())
                BelnovelFitManager.onRecords(records)
                Result.success()
            } else {
                // A name that is missing, empty or not in dataTypeLookup fails the work without
                // reporting any error.
                Result.failure()
            }
        } catch (e: AggregatorException) {
            BelnovelFitManager.onError(e)
            Result.failure()
        }
    }
}
