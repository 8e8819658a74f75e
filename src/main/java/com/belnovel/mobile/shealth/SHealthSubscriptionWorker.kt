/*
 * Runs one WorkManager job that keeps Samsung Health observation going while any type is
 * subscribed. launchSubscriptionWorker enqueues it under a single unique name. doWork takes the
 * data store and manager from the shared SHealthComponent. Inside one coroutine scope the worker
 * starts two child jobs: one promotes it to the foreground for each notification, and one collects
 * the records flow. It then waits for the subscription state to go empty before cancelling both.
 */
package com.belnovel.mobile.shealth

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val SUBSCRIPTION_WORK_NAME = "belnovel.shealth.subscriptions"

/**
 * Starts observing the subscribed types, replacing a worker that already runs.
 */
internal fun launchSubscriptionWorker(context: Context) {
    // With REPLACE, enqueuing again cancels any running worker of this name, which cancels its
    // scope and both child jobs, and starts a new one.
    WorkManager.getInstance(context).enqueueUniqueWork(
        SUBSCRIPTION_WORK_NAME,
        ExistingWorkPolicy.REPLACE,
        OneTimeWorkRequest.Builder(SHealthSubscriptionWorker::class.java).build(),
    )
}

/**
 * Collects the manager's records flow while any data type is subscribed, in the foreground while
 * the manager has notification params with a notification.
 */
internal class SHealthSubscriptionWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = coroutineScope {
        val component = SHealthComponent.getInstance(applicationContext)
        if (component.dataStore.subscriptionFlows.isEmpty()) return@coroutineScope Result.success()
        val manager = component.sHealthManager
        val foreground = launch {
            manager.notificationFlow.filterNotNull().collect { params ->
                params.notification?.let { setForeground(foregroundInfo(params.id, it)) }
            }
        }
        val observation = launch {
            manager.recordsFlow.collect()
        }
        component.dataStore.subscriptionState.first { it.isEmpty() }
        // coroutineScope returns only after its children finish, so while the flows keep running
        // doWork would not end without these cancels.
        observation.cancel()
        foreground.cancel()
        Result.success()
    }

    private fun foregroundInfo(id: Int, notification: Notification): ForegroundInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(id, notification)
        }
    }
}
