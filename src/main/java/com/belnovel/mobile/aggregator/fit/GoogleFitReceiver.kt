/*
 * Turns Google Fit data-update broadcasts into delayed FitReadWorker jobs. A nutrition update of
 * any operation type is widened to whole local days, while types in instantDataTypes are read only
 * for inserts, over the reported window unchanged; every other notification is ignored. readUpdate
 * packs the type name, stream identifier and window into the input keys FitReadWorker reads and
 * enqueues the job under the Fit work tag.
 */
package com.belnovel.mobile.aggregator.fit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataUpdateNotification

import java.util.concurrent.TimeUnit

import org.threeten.bp.Instant
import org.threeten.bp.ZoneId

class GoogleFitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notification = DataUpdateNotification.getDataUpdateNotification(intent)
        if (notification != null) {
            // Nutrition is handled before the instant types, so a nutrition update takes this
            // branch whatever its operation type.
            if (notification.dataType == DataType.TYPE_NUTRITION) {
                readUpdate(
                    context,
                    notification.dataType,
                    notification.dataSource,
                    notification.getUpdateStartTime(TimeUnit.MILLISECONDS)
                        .let {
                            // Rounds the start down to local midnight of its day, so an update
                            // stamped 14:30 is read from 00:00 that day in the device's zone.
                            Instant.ofEpochMilli(it)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDate()
                                .atStartOfDay(ZoneId.systemDefault())
                                .toInstant()
                                .toEpochMilli()
                        },
                    notification.getUpdateEndTime(TimeUnit.MILLISECONDS)
                        .let {
                            // Rounds the end up to 23:59:59.000 of its own local day, so an update
                            // spanning two days re-reads both of them whole.
                            Instant.ofEpochMilli(it)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDate()
                                .atTime(23, 59, 59)
                                .atZone(ZoneId.systemDefault())
                                .toInstant()
                                .toEpochMilli()
                        }
                )
            } else if (notification.dataType in instantDataTypes && notification.operationType == DataUpdateNotification.OPERATION_INSERT) {
                val startTime = notification.getUpdateStartTime(TimeUnit.MILLISECONDS)
                val endTime = notification.getUpdateEndTime(TimeUnit.MILLISECONDS)
                readUpdate(
                    context,
                    notification.dataType,
                    notification.dataSource,
                    startTime,
                    endTime
                )
            }
        }
    }

    /**
     * Both bounds are epoch milliseconds; the worker receives the start one millisecond earlier
     * than the value passed here.
     */
    internal fun readUpdate(context: Context, dataType: DataType, dataSource: DataSource, startTime: Long, endTime: Long) {

        // The type is sent by name and resolved again in FitReadWorker through dataTypeLookup, so
        // only names present there lead to a read.
        val workRequest = OneTimeWorkRequest.Builder(FitReadWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString("data_type", dataType.name)
                    .putString("data_source", dataSource.streamIdentifier)
                    // Read from one millisecond before the reported start time
                    .putLong("start_time", startTime - 1L)
                    .putLong("end_time", endTime)
                    .build()
            )
            .setInitialDelay(2, TimeUnit.SECONDS)
            .addTag(FitAggregatorDelegate.FIT_WORK_TAG)
            .build()

        WorkManager
            .getInstance(context)
            .enqueue(workRequest)
    }
}
