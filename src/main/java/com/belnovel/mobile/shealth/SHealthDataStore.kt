package com.belnovel.mobile.shealth

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataObserver
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.belnovel.mobile.record.Record
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * Holds the connection to Samsung Health, the resolver on it, an observer per subscribed data type
 * and the time each type was last read. The subscribed types come from [SHealthSharedPrefsManager].
 */
internal class SHealthDataStore(private val context: Context) {

    private class Connection(val store: HealthDataStore, val resolver: SHealthDataResolver)

    private val readTimes = context.getSharedPreferences(READ_TIMES_PREFS, Context.MODE_PRIVATE)
    private val connectionLock = Mutex()
    @Volatile
    private var connection: Connection? = null

    /**
     * A flow of changes per subscribed data type. Each flow observes its type while collected.
     */
    internal val subscriptionState = MutableStateFlow<Map<String, Flow<String>>>(emptyMap())

    val subscriptionFlows: Map<String, Flow<String>>
        get() = subscriptionState.value

    /**
     * For each change to a subscribed type, the records created or updated since the type was
     * last read. Changing the subscriptions restarts the observers.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val recordFlow: Flow<SHealthSubscriptionResult> = subscriptionState
        .flatMapLatest { it.values.merge() }
        .transform { emitChanges(it) }

    @Synchronized
    fun onSubscriptionsChanged(types: Set<String>) {
        // A newly subscribed type is read from now on.
        val now = System.currentTimeMillis()
        val editor = readTimes.edit()
        types.filterNot { readTimes.contains(it) }.forEach { editor.putLong(it, now) }
        editor.apply()
        val flows = subscriptionState.value
        subscriptionState.value = types.associateWith { flows[it] ?: changes(it) }
    }

    suspend fun requestPermissions(types: Set<String>, activity: Activity? = null): Map<String, Boolean> {
        return HealthPermissionManager(connect().store).requestPermissions(readKeys(types), activity).suspend()
            .resultMap.mapKeys { it.key.dataType }
    }

    suspend fun hasDataPermissions(types: Set<String>): Map<String, Boolean> {
        return HealthPermissionManager(connect().store).isPermissionAcquired(readKeys(types)).mapKeys { it.key.dataType }
    }

    /**
     * The records of the sets' data types from the start of from to the end of to.
     */
    suspend fun fetchHistory(sets: Iterable<SHealthSubscription.SHealthHistoricalSet>, from: LocalDate, to: LocalDate): List<Record> {
        val resolver = connect().resolver
        val zone = ZoneId.systemDefault()
        val fromTime = from.atStartOfDay(zone).toInstant().toEpochMilli()
        val toTime = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val dataTypes = sets.flatMap { SHealthSubscription.permissionStringsForSubscriptionSet(it.subscriptionSet).asIterable() }.distinct()
        return dataTypes.flatMap { dataType ->
            when (dataType) {
                SLEEP_TYPE -> resolver.readSleep(HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals(HealthConstants.DiscreteMeasurement.START_TIME, fromTime),
                    HealthDataResolver.Filter.lessThan(HealthConstants.DiscreteMeasurement.START_TIME, toTime)))
                // Stages are read with their sleep.
                SLEEP_STAGE_TYPE -> emptyList<Record>()
                WATER_INTAKE_TYPE -> generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
                    .mapNotNull { resolver.readWaterForDay(it) }
                    .filter { it.water.signum() > 0 }
                else -> resolver.readFromTo(dataType, fromTime, toTime)
            }
        }
    }

    private fun readKeys(types: Set<String>): Set<HealthPermissionManager.PermissionKey> =
        types.map { HealthPermissionManager.PermissionKey(it, HealthPermissionManager.PermissionType.READ) }.toSet()

    private suspend fun connect(): Connection = connectionLock.withLock {
        connection ?: suspendCancellableCoroutine<Connection> { continuation ->
            lateinit var store: HealthDataStore
            store = HealthDataStore(context, object : HealthDataStore.ConnectionListener {
                override fun onConnected() {
                    val resolver = SHealthDataResolver(HealthDataResolver(store, null), HealthDeviceManager(store))
                    continuation.resume(Connection(store, resolver))
                }

                override fun onConnectionFailed(error: HealthConnectionErrorResult) {
                    continuation.resumeWithException(SHealthException(SHealthError.CONNECTION_FAILED,
                        message = "Samsung Health refused the connection (error ${error.errorCode})"))
                }

                override fun onDisconnected() {
                    connection = null
                }
            })
            store.connectService()
        }.also { connection = it }
    }

    /**
     * Emits the type once at the start, for changes made while it was not observed, then on every
     * change Samsung Health reports.
     */
    private fun changes(dataType: String): Flow<String> = callbackFlow {
        val store = connect().store
        val observer = object : HealthDataObserver(null) {
            override fun onChange(dataTypeName: String?) {
                trySend(dataType)
            }
        }
        // A type that can't be observed is still read once: its read reports the failure for that type alone.
        runCatching { HealthDataObserver.addObserver(store, dataType, observer) }
        send(dataType)
        awaitClose { HealthDataObserver.removeObserver(store, observer) }
    }.conflate()

    private suspend fun FlowCollector<SHealthSubscriptionResult>.emitChanges(dataType: String) {
        val lastRead = readTimes.getLong(dataType, System.currentTimeMillis())
        // Once the clock has passed readTime, every row stamped up to it is stored. Later rows are
        // left to the read their own change brings.
        val readTime = System.currentTimeMillis()
        while (System.currentTimeMillis() <= readTime) {
            delay(1)
        }
        val records = try {
            connect().resolver.read(setOf(dataType), HealthDataResolver.Filter.and(
                SHealthDataResolver.createdOrUpdatedFilter(lastRead),
                HealthDataResolver.Filter.lessThan(HealthConstants.Common.UPDATE_TIME, readTime + 1)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emit(SHealthSubscriptionResult(dataType, emptyList(), e))
            return
        }
        emit(SHealthSubscriptionResult(dataType, records))
        readTimes.edit().putLong(dataType, readTime + 1).apply()
    }

    companion object {
        /**
         * SHealthManager clears this file when the session stops.
         */
        const val READ_TIMES_PREFS = "readTimes.prefs"
    }
}
