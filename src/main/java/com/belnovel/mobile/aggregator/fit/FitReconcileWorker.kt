/*
 * Schedules a SummaryWorker to re-read the six days ending yesterday, passing the range as date
 * strings under SummaryWorker's keys and tagging the request with the Fit work tag. It finishes as
 * soon as the request is enqueued and returns the same range as its output.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import org.threeten.bp.LocalDate

class FitReconcileWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        // Run on the 10th of a month, from is the 4th and to is the 9th; LocalDate.toString writes
        // the yyyy-MM-dd form that SummaryWorker parses back.
        val from = LocalDate.now().minusDays(6)
        val to = LocalDate.now().minusDays(1)

        val data = Data.Builder()
            .putString(SummaryWorker.FROM_DATE_KEY, from.toString())
            .putString(SummaryWorker.TO_DATE_KEY, to.toString())
            .build()

        val workRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(SummaryWorker::class.java)
            .setInputData(data)
            .addTag(FitAggregatorDelegate.FIT_WORK_TAG)
            .build()

        WorkManager
            .getInstance(applicationContext)
            .enqueue(workRequest)

        return Result.success(data)
    }
}
