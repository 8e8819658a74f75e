/*
 * Connects the app to Google Fit: it checks and requests Fit read permissions, reads raw records
 * and per-day summaries through the History API, and keeps background delivery running through
 * data update listeners and WorkManager jobs. Parsed results go to the shared Session through
 * submitRecords, so callers get both a Task and a side effect. Subscribed type names are kept in
 * private SharedPreferences under two keys, instant and aggregate. Construction re-subscribes
 * whatever is stored there, and disconnect clears it. The Google account for each Fit call is
 * derived from the data types involved, through the toGoogleAccount extension at the end of the
 * file.
 */
package com.belnovel.mobile.aggregator.fit

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.DataUpdateListenerRegistrationRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.aggregator.AggregatorDelegate
import com.belnovel.mobile.aggregator.AggregatorException
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine

import java.math.BigDecimal
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.threeten.bp.Duration
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.Period
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

/**
 * Implements AggregatorDelegate over Fit data types and also listens to session connection events.
 * Every collaborator has a default, so production code passes only a context, while tests can swap
 * in the parser map, summary parser and preferences. By default only weight and nutrition datasets
 * have parsers.
 */
internal class FitAggregatorDelegate(
    private val appContext: Context,
    private val session: Session = Session.getInstance(),
    private val parsers: Map<DataType, DataParser<DataSet, Collection<Record>>> = mapOf(
        DataType.TYPE_WEIGHT to DataParser.WeightParser,
        DataType.TYPE_NUTRITION to DataParser.NutritionParser
    ),
    private val summaryParser: DataParser<Bucket, Routine> = DataParser.SummaryParser,
    private val preferences: SharedPreferences = appContext.getSharedPreferences(
        SHARED_PREFS_FILE,
        Context.MODE_PRIVATE
    )
) : AggregatorDelegate<DataType, Task<*>, DataReadResponse>, Session.SessionConnectionListener {

    /**
     * Cached pool that grows on demand; response parsing and record submission run here rather
     * than on the main thread, where Task callbacks land by default.
     */
    private val recordProcessingExecutor: Executor = Executors.newCachedThreadPool()

    /**
     * Order matters: the listener is registered first, then every stored subscription is replayed,
     * so each new delegate restores its listeners and workers without the caller subscribing
     * again.
     */
    init {
        session.addSessionConnectionListener(this)
        subscribe(currentSubscriptions().toSet())
    }

    /**
     * Each requested type is checked on its own, yet the account is resolved from the full set;
     * the result maps every input type to whether that single type is already granted.
     */
    override fun hasPermissions(dataTypes: Set<DataType>): Map<DataType, Boolean> {
        return dataTypes.map {
            val permissionOptions = FitnessOptions.builder()
                .addDataType(it)
                .build()
            it to GoogleSignIn.hasPermissions(
                dataTypes.toGoogleAccount(appContext),
                permissionOptions
            )
        }.toMap()
    }

    override fun requestPermissions(
        activity: Activity,
        dataTypes: Set<DataType>,
        listener: (results: Map<DataType, Boolean?>) -> Unit
    ) {
        val fitnessOptionsBuilder = FitnessOptions.builder()
        dataTypes.forEach { fitnessOptionsBuilder.addDataType(it, FitnessOptions.ACCESS_READ) }
        val app = activity.applicationContext as Application
        // Rather than reading an activity result, this callback waits for the sign-in activity to
        // be destroyed and then re-checks with hasPermissions, so the listener sees what was
        // actually granted however the dialog closed. It unregisters itself after firing once.
        val permissionLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                if (activity is SignInHubActivity) {
                    listener.invoke(hasPermissions(dataTypes))
                    app.unregisterActivityLifecycleCallbacks(this)
                }
            }
        }
        // Registered before the request is made, so the callback is already in place when the
        // sign-in activity appears.
        app.registerActivityLifecycleCallbacks(permissionLifecycleCallbacks)

        GoogleSignIn.requestPermissions(
            activity,
            GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
            dataTypes.toGoogleAccount(activity),
            fitnessOptionsBuilder.build()
        )
    }

    /**
     * Reads raw datasets between from and to, in epoch milliseconds, with server queries enabled
     * so data not held on the device can be included. A null response fails with
     * AggregatorException and a non-success status fails with FitAggregatorException. Datasets
     * whose type has no parser contribute nothing.
     */
    override fun read(dataTypes: Set<DataType>, from: Long, to: Long): Task<List<Record>> {
        val requestBuilder = DataReadRequest.Builder()
            .setTimeRange(from, to, TimeUnit.MILLISECONDS)
            .enableServerQueries()

        dataTypes.forEach { requestBuilder.read(it) }

        return Fitness.getHistoryClient(appContext, dataTypes.toGoogleAccount(appContext))
            .readData(requestBuilder.build())
            .onSuccessTask(recordProcessingExecutor) { result ->
                result?.let { response ->
                    if (response.status == Status.RESULT_SUCCESS) {
                        Tasks.forResult(response.dataSets.flatMap {
                            parsers[it.dataType]?.parse(it) ?: emptyList()
                        })
                    } else {
                        Tasks.forException(FitAggregatorException(response.status))
                    }
                } ?: Tasks.forException(AggregatorException("Invalid response"))
            }
            .addOnSuccessListener(recordProcessingExecutor) {
                // As a side effect the same records are handed to the session newest first; the
                // Task returned to the caller still holds them in parser order.
                session.submitRecords(it.toList().sortedByDescending { it.timestamp })
            }
    }

    /**
     * Builds one History request per local calendar day and completes with one Routine per day, in
     * date order.
     */
    override fun readBucket(dataTypes: Set<DataType>, from: LocalDate, to: LocalDate): Task<List<Routine>> {
        if (to.isBefore(from)) {
            return Tasks.forException(AggregatorException(cause = IllegalArgumentException("from parameter must be before to parameter")))
        }
        // one day added because the end of the range is exclusive
        val duration = Duration.between(
            from.atStartOfDay(),
            to.plusDays(1).atStartOfDay()
        )
            .toDays()

        // Example: when from equals to, the duration is 1 and one request is built; Monday to
        // Wednesday gives 3.
        val requests = (0L until duration).map {
            val historyDate = from.plusDays(it)
            val startOfDay = ZonedDateTime.of(historyDate, LocalTime.MIN, ZoneId.systemDefault())
            // Length of this local day: normally 86,400,000 ms, but 82,800,000 or 90,000,000 on a
            // daylight-saving change day, because Period.ofDays adds a calendar day in the zone.
            val differenceTime = Duration.between(startOfDay, startOfDay.plus(Period.ofDays(1))).toMillis()

            // Bucketing by the whole day's length gives a single bucket that covers the day. The
            // value fits in an Int, since the largest case, 90,000,000, is below Int.MAX_VALUE.
            val requestBuilder = DataReadRequest.Builder()
                .enableServerQueries()
                .setTimeRange(
                    startOfDay.toInstant().toEpochMilli(),
                    startOfDay.plus(differenceTime, ChronoUnit.MILLIS).toInstant().toEpochMilli(),
                    TimeUnit.MILLISECONDS
                )
                .bucketByTime(differenceTime.toInt(), TimeUnit.MILLISECONDS)

            // derived step stream used for the daily step total
            val estimatedStepsSource = DataSource.Builder()
                .setAppPackageName("com.google.android.gms")
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .build()
            // Only aggregate types are requested. Steps come from the derived estimated_steps
            // stream built above. Any other type is added only when Fit reports an aggregate type
            // for it, so instant types such as weight are ignored here.
            dataTypes.intersect(aggregateDataTypes).forEach { dataType ->
                if (dataType == DataType.TYPE_STEP_COUNT_DELTA) {
                    requestBuilder.aggregate(estimatedStepsSource)
                } else {
                    dataType.aggregateType?.let { requestBuilder.aggregate(dataType) }
                }
            }

            Fitness.getHistoryClient(appContext, dataTypes.toGoogleAccount(appContext))
                .readData(requestBuilder.build())
                .onSuccessTask(recordProcessingExecutor) { result ->
                    result?.let { response ->
                        if (response.status == Status.RESULT_SUCCESS) {
                            // Every bucket is parsed, and the first one's Routine becomes the
                            // result for the day.
                            Tasks.forResult(response.buckets.map { bucket ->
                                summaryParser.parse(bucket)
                            }.first())
                        } else {
                            Tasks.forException(FitAggregatorException(response.status))
                        }
                    } ?: Tasks.forException(AggregatorException("Invalid response"))
                }
                .addOnSuccessListener { BelnovelLog.i("Fetched Summary data for $historyDate") }
        }
        // whenAllSuccess fails as a whole if any single day fails; otherwise it lists the routines
        // in the order the day requests were built.
        return Tasks.whenAllSuccess<Routine>(requests)
            .addOnSuccessListener(recordProcessingExecutor) { records: List<Routine> ->
                val nonZeroRecords = records.filter {
                    // Days with a zero step value are logged and left out of what the session
                    // receives; the returned Task still holds every day's routine.
                    val hasSteps = it.steps != BigDecimal.ZERO
                    if (!hasSteps) BelnovelLog.d("Filtered 0 step summary for day ${it.activityID}")
                    hasSteps
                }
                session.submitRecords(nonZeroRecords.sortedByDescending { it.timestamp })
            }
    }

    /**
     * Splits the types into instant ones, which get a data update listener, and aggregate ones,
     * which get periodic workers. Types in neither set are ignored and not stored. An empty set
     * returns a completed Task without touching the preferences.
     */
    override fun subscribe(dataTypes: Set<DataType>): Task<*> {
        if (dataTypes.isEmpty()) return Tasks.forResult(null)
        val aggregates = dataTypes.filter { aggregateDataTypes.contains(it) }
        val instant = dataTypes.filter { instantDataTypes.contains(it) }
        var subscribeTask: Task<*> = Tasks.forResult(null)

        if (instant.isNotEmpty()) {
            instant.forEach { dataType ->
                val request = DataUpdateListenerRegistrationRequest.Builder()
                    .setDataType(dataType)
                    .setPendingIntent(createPendingIntent(appContext, dataType))
                    .build()
                // continueWithTask runs whatever the previous step's outcome, so registrations
                // happen one after another and a failed one does not stop the next.
                subscribeTask = subscribeTask.continueWithTask {
                    Fitness.getHistoryClient(appContext, dataTypes.toGoogleAccount(appContext))
                        .registerDataUpdateListener(request)
                        .addOnSuccessListener { BelnovelLog.i("Registered Data Update Notification for ${dataType.name}") }
                }
                // Nutrition also gets an immediate one-shot read of today, from local midnight to
                // 23:59:59, passed to FitReadWorker as input data.
                if(DataType.TYPE_NUTRITION ==  dataType){

                    val startTime= ZonedDateTime.now().toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    val endTime= ZonedDateTime.now().toLocalDate().atTime(23,59,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

                    val nutritionRequest = OneTimeWorkRequest.Builder(FitReadWorker::class.java)
                        .setInitialDelay(1,TimeUnit.SECONDS)
                        .setInputData(
                            Data.Builder()
                                .putLong("start_time", startTime)
                                .putLong("end_time", endTime)
                                .putString("data_type", DataType.TYPE_NUTRITION.name)
                                .build()
                        )
                        .addTag(FIT_WORK_TAG)
                        .build()
                    WorkManager.getInstance(appContext)
                        .enqueue(nutritionRequest)

                }
            }
        }
        if (aggregates.isNotEmpty()) {

            // continueWith also runs after earlier failures. Only aggregate types already granted
            // are passed to SummaryWorker; when none are granted, no worker is scheduled.
            subscribeTask = subscribeTask.continueWith {
                val permissions = hasPermissions(aggregates.toSet()).filter { it.value }
                if (permissions.isNotEmpty()) {
                    // Runs every 15 minutes, the shortest period WorkManager allows. REPLACE under
                    // the unique name means a new subscribe call swaps out the previous schedule
                    // instead of adding a second one.
                    val request =
                        PeriodicWorkRequest.Builder(SummaryWorker::class.java, 15, TimeUnit.MINUTES)
                            .setInitialDelay(1, TimeUnit.SECONDS)
                            .setInputData(
                                Data.Builder()
                                    .putStringArray(
                                        "dataTypes",
                                        permissions.map { it.key.name }.toTypedArray()
                                    ).build()
                            )
                            .addTag(FIT_WORK_TAG)
                            .build()


                    WorkManager.getInstance(appContext)
                        .enqueueUniquePeriodicWork(SUMMARY_WORKER_TAG, ExistingPeriodicWorkPolicy.REPLACE, request)
                    // Delay to the next 06:00 local time. For example, at 04:30 it is 5,400
                    // seconds, and at 07:00 it is 82,800 seconds until 06:00 the next day.
                    val secondsUntil6AM: Long = if (LocalTime.now().isBefore(LocalTime.of(6, 0, 0))) {
                        LocalDateTime.of(LocalDate.now(), LocalTime.of(6, 0, 0)).atZone(ZoneId.systemDefault()).toEpochSecond() - ZonedDateTime.now().toEpochSecond()
                    } else {
                        LocalDate.now().plusDays(1).atTime(LocalTime.of(6, 0, 0)).atZone(ZoneId.systemDefault()).toEpochSecond() - ZonedDateTime.now().toEpochSecond()
                    }
                    val reconcileRequest =
                        PeriodicWorkRequest.Builder(FitReconcileWorker::class.java, 1, TimeUnit.DAYS)
                            .setInitialDelay(secondsUntil6AM, TimeUnit.SECONDS)
                            .addTag(FIT_WORK_TAG)
                            .build()

                    WorkManager.getInstance(appContext)
                        .enqueueUniquePeriodicWork(RECONCILE_WORKER_TAG, ExistingPeriodicWorkPolicy.REPLACE, reconcileRequest)
                }
            }
                .addOnSuccessListener {
                BelnovelLog.i("Registered Summary Worker")
                BelnovelLog.i("Registered Reconcile Worker")
            }

        }

        // Runs last, whatever the earlier outcome. The requested names are merged into the stored
        // sets, so existing subscriptions are kept. Aggregate names are stored as requested, not
        // only those whose permissions were granted.
        return subscribeTask
            .continueWith {

                // The sets are built as fresh copies because the set returned by getStringSet must
                // not be modified in place.
                val currentAggregate: MutableSet<String> = mutableSetOf()
                currentAggregate.addAll(
                        preferences
                                .getStringSet(AGGREGATE_PREFS_KEY, null)
                                ?: emptySet()
                )
                currentAggregate.addAll(aggregates.map { it.name })

                val currentInstant: MutableSet<String> = mutableSetOf()
                currentInstant.addAll(
                        preferences
                                .getStringSet(INSTANT_PREFS_KEY, null)
                                ?: emptySet()
                )
                currentInstant.addAll(instant.map { it.name })

                preferences
                    .edit()
                    .putStringSet(INSTANT_PREFS_KEY, currentInstant)
                    .putStringSet(AGGREGATE_PREFS_KEY, currentAggregate)
                    .apply()

            }
    }

    /**
     * Removes the type from both stored sets first. If no aggregate type remains, both periodic
     * workers are cancelled. Finally the type's data update listener and recording subscription
     * are removed.
     */
    override fun unsubscribe(dataType: DataType): Task<*> {

        val aggregateTypes: MutableSet<String> = mutableSetOf()
        aggregateTypes.addAll(  preferences.getStringSet(AGGREGATE_PREFS_KEY, null) ?: emptySet())
        val instantTypes: MutableSet<String> = mutableSetOf()
        instantTypes.addAll( preferences.getStringSet(INSTANT_PREFS_KEY, null) ?: emptySet())

        aggregateTypes.remove(dataType.name)
        instantTypes.remove(dataType.name)
        preferences.edit()
            .putStringSet(AGGREGATE_PREFS_KEY, aggregateTypes)
            .putStringSet(INSTANT_PREFS_KEY, instantTypes)
            .apply()

        var unsubscribeTask: Task<*> = Tasks.forResult(null)
        if(aggregateTypes.isEmpty()){
            unsubscribeTask = unsubscribeTask.continueWithTask{
                Tasks.call {
                    WorkManager.getInstance(appContext)
                        .cancelUniqueWork(SUMMARY_WORKER_TAG)
                    WorkManager.getInstance(appContext)
                        .cancelUniqueWork(RECONCILE_WORKER_TAG)
                }
            }
        }
        return unsubscribeTask.continueWithTask {
            // The PendingIntent is rebuilt with the same request code and action as at
            // registration, so it matches the one the listener was registered with.
            Fitness.getHistoryClient(appContext, listOf(dataType).toGoogleAccount(appContext))
                .unregisterDataUpdateListener(createPendingIntent(appContext, dataType))
                .continueWithTask {
                    Fitness
                        .getRecordingClient(appContext, listOf(dataType).toGoogleAccount(appContext))
                        .unsubscribe(dataType)
                }
        }
    }

    /**
     * Stored names are mapped back through dataTypeLookup, and a name not in that map is dropped.
     * Instant types come first, then aggregate types.
     */
    override fun currentSubscriptions(): List<DataType> {
        val instant = preferences.getStringSet(INSTANT_PREFS_KEY, emptySet())
            ?.mapNotNull { dataTypeLookup[it] } ?: emptyList()
        val aggregate = preferences.getStringSet(AGGREGATE_PREFS_KEY, emptySet())
            ?.mapNotNull { dataTypeLookup[it] } ?: emptyList()
        return instant + aggregate
    }

    /**
     * Subscriptions are read before the preferences are cleared, because the account used for
     * disabling Fit and signing out is built from them.
     */
    override fun disconnect() {
        val subscriptions = currentSubscriptions()
        preferences.edit().clear().apply()
        // Sign-out runs only after disableFit succeeds, and a sign-out failure is only logged.
        Fitness.getConfigClient(appContext, subscriptions.toGoogleAccount(appContext)).disableFit()
            .addOnSuccessListener { BelnovelLog.i("Disabled Google Fit") }
            .onSuccessTask {
                GoogleSignIn.getClient(
                    appContext,
                    GoogleSignInOptions.Builder().addExtension(subscriptions.toFitnessOptions())
                        .build()
                ).signOut()
                    .addOnSuccessListener { BelnovelLog.i("Logged out of Google Fit") }
                    .addOnFailureListener { BelnovelLog.w("User will need to grant permissions again") }
            }
        // WorkManager tags each request with its worker class name, so each call cancels that
        // worker's requests whether or not they carry FIT_WORK_TAG. The last call cancels
        // everything enqueued from this class.
        WorkManager.getInstance(appContext).cancelAllWorkByTag(SummaryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FitReadWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(HistoryWorker::class.java.name)
        WorkManager.getInstance(appContext).cancelAllWorkByTag(FIT_WORK_TAG)
    }

    override fun onSessionStarted(user: User?) {}

    /**
     * Ending the session disconnects Fit completely, which also clears the stored subscriptions.
     */
    override fun onSessionStopped(user: User, records: List<Record>) {
        disconnect()
    }

    /**
     * The default range is 180 days inclusive: today and the 179 days before it. Dates are passed
     * to SummaryWorker as ISO strings from LocalDate.toString.
     */
    internal fun fetchHistory(
            from: LocalDate = LocalDate.now().minusDays(179),
            to: LocalDate = LocalDate.now()
    ) {
        val request = OneTimeWorkRequest.Builder(SummaryWorker::class.java)
            .setInitialDelay(1, TimeUnit.SECONDS)
            .addTag(FIT_WORK_TAG)
            .setInputData(
                Data.Builder()
                    .putString(SummaryWorker.FROM_DATE_KEY, from.toString())
                    .putString(SummaryWorker.TO_DATE_KEY, to.toString())
                    .build()
            )
            .build()
        WorkManager.getInstance(appContext)
                .enqueue(request)
    }

    internal companion object {
        /**
         * Request codes: one for the permission dialog, and one shared by every notification
         * PendingIntent.
         */
        private const val GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 10001
        private const val GOOGLE_FIT_NOTIFICATION_REQUEST_CODE = 10002

        /**
         * Private preferences file that holds the two subscription sets.
         */
        internal const val SHARED_PREFS_FILE = "fit.prefs"

        internal const val AGGREGATE_PREFS_KEY = "aggregate"

        internal const val INSTANT_PREFS_KEY = "instant"

        /**
         * Unique work names: subscribe replaces work under these names and unsubscribe cancels it.
         */
        internal const val SUMMARY_WORKER_TAG =
            "Belnovel Summary Worker"

        internal const val RECONCILE_WORKER_TAG =
            "Belnovel Reconcile Worker"

        /**
         * Tag on every request enqueued here, which disconnect uses to cancel them together.
         */
        internal const val  FIT_WORK_TAG = "BELNOVEL_FIT_WORK"

        /**
         * The data type name is used as the intent action. Since the request code is shared, the
         * action is what keeps each type's PendingIntent distinct. FLAG_UPDATE_CURRENT refreshes
         * an existing matching intent, and FLAG_MUTABLE lets the sender fill in extras on
         * delivery.
         */
        private fun createPendingIntent(context: Context, dataType: DataType): PendingIntent {
            val intent = Intent(context, GoogleFitReceiver::class.java)
            intent.action = dataType.name
            return PendingIntent.getBroadcast(
                context,
                GOOGLE_FIT_NOTIFICATION_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }

    }
}

/**
 * Reverse lookup from a stored type name to its DataType.
 */
internal val dataTypeLookup = mapOf(
    DataType.TYPE_STEP_COUNT_DELTA.name to DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_DISTANCE_DELTA.name to DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_HEART_RATE_BPM.name to DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_MOVE_MINUTES.name to DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_WEIGHT.name to DataType.TYPE_WEIGHT,
    DataType.TYPE_CALORIES_EXPENDED.name to DataType.TYPE_CALORIES_EXPENDED,
    DataType.TYPE_NUTRITION.name to DataType.TYPE_NUTRITION
)

/**
 * Types delivered through data update listeners.
 */
internal val instantDataTypes = setOf(
    DataType.TYPE_WEIGHT,
    DataType.TYPE_NUTRITION
)

/**
 * Types read as daily totals through SummaryWorker and readBucket.
 */
internal val aggregateDataTypes = setOf(
    DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_CALORIES_EXPENDED
)

/**
 * Builds FitnessOptions covering every type in the collection, with the builder's default access.
 */
private fun Iterable<DataType>.toFitnessOptions(): FitnessOptions {
    val fitnessOptionsBuilder = FitnessOptions.builder()

    forEach {
        fitnessOptionsBuilder.addDataType(it)
    }

    return fitnessOptionsBuilder.build()
}

/**
 * Resolves the signed-in Google account extended with options for these types; every Fit client
 * call in this file gets its account through here.
 */
private fun Iterable<DataType>.toGoogleAccount(context: Context): GoogleSignInAccount = GoogleSignIn.getAccountForExtension(
    context.applicationContext,
    this.toFitnessOptions()
)

/**
 * Tasks.await wraps a task's failure in ExecutionException; this hands it on as an AggregatorException.
 */
@Throws(AggregatorException::class)
internal fun <T> Task<T>.awaitResult(): T = try {
    // Blocks the calling thread until the task finishes.
    Tasks.await(this)
} catch (e: ExecutionException) {
    // An AggregatorException cause is rethrown unchanged, and any other cause is wrapped with its
    // message. A missing cause gives an AggregatorException with neither message nor cause.
    throw e.cause as? AggregatorException ?: AggregatorException(e.cause?.message, e.cause)
}
