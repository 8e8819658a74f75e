package com.belnovel.mobile.shealth

import android.app.Activity
import android.content.Context
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.NotificationParams
import com.belnovel.mobile.Session
import com.belnovel.mobile.User
import com.belnovel.mobile.BelnovelMobile
import com.belnovel.mobile.record.Record
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.shareIn
import org.threeten.bp.LocalDate

/**
 * SHealth Data manager. Use this class to request and remove subscriptions to Samsung SHealth Records.
 */
class SHealthManager(
    private val context: Context,
    private val session: Session,
    private val component: SHealthComponent,
) {
    /**
     * Listeners are held weakly, so the manager never keeps them alive. The caller must keep its
     * own strong reference, or callbacks stop silently once the listener is collected.
     */
    private var listenerRef = WeakReference<SHealthListener?>(null)
    private var observerListenerRef = WeakReference<SHealthObserverListener?>(null)

    private fun onRecordSummary(summary: Map<Record.RecordType, Int>) {
        BelnovelLog.i("Received Record Summary")

        listenerRef.get()?.onRecords(summary)
    }

    private fun onException(t: Throwable) {
        // Any throwable other than these three kinds becomes CONNECTION_FAILED without the
        // original as its cause. Only the log line below keeps its message.
        val exception = when (t) {
            is SHealthException -> t
            is SecurityException -> SHealthException(SHealthError.INVALID_PERMISSION, cause = t)
            is IllegalArgumentException -> SHealthException(SHealthError.INVALID_DATA_TYPE, cause = t)
            else -> SHealthException(SHealthError.CONNECTION_FAILED, message = "An error occurred while the datastore is connected")
        }
        BelnovelLog.w(t.message)

        listenerRef.get()?.onError(exception)
    }

    private fun onHistoricalFetch(summary: Map<Record.RecordType, Int>) {
        BelnovelLog.i("Received Historical Pull results")

        listenerRef.get()?.onHistoricalPull(summary)
    }

    private fun onPermissionsChanged(acceptedPermissions: Array<String>, deniedPermissions: Array<String>) {
        BelnovelLog.i("${acceptedPermissions.size} permissions accepted")
        BelnovelLog.i("${deniedPermissions.size} permissions denied")
        listenerRef.get()?.onPermissionChange(acceptedPermissions, deniedPermissions)
    }

    private fun onObserveStart() {
        BelnovelLog.i("Started observing Health Data types")
        observerListenerRef.get()?.onSubscriptionsStarted()
    }

    private fun onObserveStopped(exception: Throwable?) {
        BelnovelLog.i("Stopped observing Health Data types")
        observerListenerRef.get()?.onSubscriptionsStopped(exception)
    }

    /**
     * Sets the SHealthListener and listens for SHealth related events during historical pull and active subscriptions
     * The listener callbacks will run on the main dispatcher, notifying your application of SHealth activity on the main thread.
     * @param listener set a listener to receive callbacks for SHealth information and data events
     */
    fun setSHealthListener(listener: SHealthListener?) {
        this.listenerRef = WeakReference(listener)
    }

    /**
     * Sets the SHealthObserverListener and listens for the start and stop of observed subscriptions
     * @param listener set a listener to receive callbacks when observing starts or stops
     */
    fun setObserverListener(listener: SHealthObserverListener?) {
        this.observerListenerRef = WeakReference(listener)
    }

    /**
     * The upstream runs only while at least one collector is active, and stops as soon as the last
     * one leaves. onStart and onCompletion fire once per upstream start and stop, not once per
     * collector.
     */
    internal val recordsFlow: Flow<SHealthSubscriptionResult> =
        component.dataStore.recordFlow.onEach {
            val throwable = it.throwable
            if (throwable != null) {
                //stop observing data types that can't be read
                if (throwable is SecurityException || throwable is IllegalArgumentException) {
                    // Types that fail on permission or data type are unsubscribed so they are not
                    // read again. These are the same two exception classes that onException maps
                    // to INVALID_PERMISSION and INVALID_DATA_TYPE.
                    removeSubscriptions(setOf(it.dataType))
                }
                //still notify of exception as not to interrupt user flow
                withContext(Dispatchers.Main) {
                    onException(throwable)
                }
            }
        }.onEach {
            // Empty batches are neither submitted nor reported, so onRecords never gets an empty
            // summary.
            if (it.records.isNotEmpty()) {
                session.submitRecords(it.records)
                withContext(Dispatchers.Main) {
                    // Counts records per type. For example, records of types A, A and B give {A=2,
                    // B=1}.
                    onRecordSummary(it.records.groupBy { record -> record.type }.mapValues { entry -> entry.value.size })
                }
            }
        }.catch {
            withContext(Dispatchers.Main) {
                onException(it)
            }
        }.onStart {
            withContext(Dispatchers.Main) {
                onObserveStart()
            }
        }.onCompletion {
            // Launched: a stop by cancellation can't switch context, and must still be told.
            component.sHealthScope.launch(Dispatchers.Main) {
                onObserveStopped(it)
            }
        }.shareIn(component.sHealthScope, SharingStarted.WhileSubscribed())

    /**
     * Requests a real-time subscription for changes to the data set. This will trigger a [SHealthListener.onRecords] callback when the system is notified of changes.
     * @param subscriptions the [SHealthSubscription] representing the permission and data type to be collected
     * */
    @Deprecated(message = "Use requestPermissions and requestSubscriptions")
    fun addSHealthSubscriptions(subscriptions: Iterable<SHealthSubscription>) {
        // toSet removes duplicates only within one subscription. Duplicates across subscriptions
        // are removed later in addSubscriptions.
        val types = subscriptions.flatMap { it.permissionKeyStrings().toSet() }
        addSubscriptions(types)
    }


    /**
     * Requests a real-time subscription for changes to the data set. This will trigger a [SHealthListener.onRecords] callback when the system is notified of changes.
     * The permissions needed to collect the given types are requested first, and only the granted types are subscribed to.
     * @param subscriptions Collection of subscription permissions to request for data collection
     * */
    @Deprecated(message = "Use requestPermissions and requestSubscriptions")
    fun addSubscriptions(subscriptions: Iterable<String>) {
        component.sHealthScope.launch {
            try {
                // toSet drops duplicate keys. If the request throws, nothing is subscribed and the
                // error goes to onException.
                val requestedResults = component.dataStore.requestPermissions(subscriptions.toSet())
                withContext(Dispatchers.Main) {
                    onPermissionsChanged(
                        requestedResults.filterValues { it }.keys.toTypedArray(),
                        requestedResults.filterValues { !it }.keys.toTypedArray(),
                    )
                }
                //only subscribe to the granted types
                requestSubscriptions(requestedResults.filterValues { it }.keys)
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onException(e)
                }
            }
        }
    }

    init {
        session.addSessionConnectionListener(object : Session.SessionConnectionListener {
            override fun onSessionStarted(user: User) {
                //pass
            }

            // Ending the session drops active subscriptions, stored read times and notification
            // params together. The next session therefore starts without earlier state.
            override fun onSessionStopped(user: User, unsentRecords: List<Record>) {
                removeAllSubscriptions()
                // Clear stored read times
                context.applicationContext.getSharedPreferences(
                    SHealthDataStore.READ_TIMES_PREFS,
                    Context.MODE_PRIVATE,
                ).edit().clear().apply()
                notificationParams = null
            }
        })
    }

    /**
     * Request historical data from SHealth and submits the found records to the session.
     * The number of records per type is passed to [SHealthListener.onHistoricalPull]
     * @param dataTypes the historical sets to fetch
     * @param from the first day to fetch, 179 days before today by default
     * @param to the last day to fetch, today by default
     * @see SHealthListener
     * */
    @JvmOverloads
    fun fetchHistoricalSets(
        dataTypes: Iterable<SHealthSubscription.SHealthHistoricalSet>,
        from: LocalDate = LocalDate.now().minusDays(179),
        to: LocalDate = LocalDate.now(),
    ) {
        component.sHealthScope.launch {
            try {
                // The default range covers 180 calendar days: 179 days back plus today.
                val history = component.dataStore.fetchHistory(dataTypes, from, to)

                //submit the results to the session
                session.submitRecords(history)

                withContext(Dispatchers.Main) {
                    // The summary counts records per type, the same way as in recordsFlow.
                    onHistoricalFetch(history.groupBy { it.type }.mapValues { it.value.size })
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onException(e)
                }
            }
        }
    }

    fun removeSHealthSubscriptions(subscriptions: Iterable<SHealthSubscription>) {
        // As with subscribing, each subscription's keys are expanded and then merged into one set
        // before removal.
        removeSubscriptions(subscriptions.flatMap { it.permissionKeyStrings().toSet() })
    }

    /**
     * This removes only the types that currently have a flow in the data store. Persisted types
     * with no active flow are not in this set.
     */
    fun removeAllSubscriptions() {
        component.sharedPrefsManager.removeSHealthSubscriptions(currentSubscriptions)
    }

    fun removeSubscriptions(subscriptions: Iterable<String>) {
        component.sharedPrefsManager.removeSHealthSubscriptions(subscriptions.toSet())
    }

    @JvmOverloads
    fun observeCurrentSubscriptions(params: NotificationParams? = null) {
        // A null argument keeps the previous params rather than clearing them. Assign
        // notificationParams directly to clear them.
        params?.let { notificationParams = it }
        launchSubscriptionWorker(context)
    }

    internal val notificationFlow = MutableStateFlow<NotificationParams?>(null)

    var notificationParams: NotificationParams?
        get() = notificationFlow.value
        set(value) {
            // tryEmit on a MutableStateFlow always succeeds. Setting a value equal to the current
            // one does not notify collectors again.
            notificationFlow.tryEmit(value)
        }

    @Throws(SHealthException::class)
    fun hasReadAccess(dataTypes: Set<String>): Map<String, Boolean> {
        // This blocks the calling thread until the data store answers. Any exception from the data
        // store is thrown to the caller.
        return runBlocking {
            withContext(Dispatchers.Default) {
                component.dataStore.hasDataPermissions(dataTypes)
            }
        }
    }

    fun requestSubscriptions(subscriptions: Iterable<String>) {
        // Types are persisted before the worker starts, so the worker sees the new set. Duplicates
        // collapse through toSet.
        component.sharedPrefsManager.addSHealthSubscriptions(subscriptions.toSet())
        launchSubscriptionWorker(context)
    }

    /**
     * This reflects flows the data store holds now, not what is persisted in shared preferences.
     */
    val currentSubscriptions: Set<String>
        get() = component.dataStore.subscriptionFlows.keys

    /**
     * Requests permissions for collecting SHealth data, the samsung SHealth utility will take the requested permissions and show the dialog to the user
     * @param permissions requested SHealth rawDataType to be requested
     * @param activity the activity to be used as a context
     * */
    @JvmOverloads
    fun requestPermissions(permissions: Set<String>, activity: Activity? = null) {
        component.sHealthScope.launch {
            try {
                // Unlike addSubscriptions, this only asks for permissions and reports the result.
                // It subscribes to nothing.
                val results = component.dataStore.requestPermissions(permissions.toSet(), activity)

                withContext(Dispatchers.Main) {
                    onPermissionsChanged(
                        results.filterValues { it }.keys.toTypedArray(),
                        results.filterValues { !it }.keys.toTypedArray(),
                    )
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    onException(e)
                }
            }
        }
    }

    /**
     * Requests a real-time subscription for changes to the data set. This will trigger a [SHealthListener.onRecords] callback when the system is notified of changes.
     * @param subscriptions the [SHealthSubscription] representing the permission and data type to be collected
     * */
    fun requestSHealthSubscriptions(subscriptions: Iterable<SHealthSubscription>) {
        // Keys from all subscriptions are flattened. requestSubscriptions removes duplicates
        // across them.
        val types = subscriptions.flatMap { it.permissionKeyStrings().toSet() }
        requestSubscriptions(types)
    }

    companion object {
        /**
         * Retrieves the SHealthManager instance
         * @return SHealthManager
         * */
        @JvmStatic
        fun getInstance(): SHealthManager {
            // Every call returns the manager held by the SHealthComponent for the application
            // context.
            return SHealthComponent.getInstance(BelnovelMobile.getApplicationContext()).sHealthManager
        }
    }

    /**
     * Callback listener for errors and completion during historical and subscription SHealth data collection
     */
    interface SHealthListener {
        /**
         * Invoked on any exceptional condition during the historical or subscription SHealth operations
         * @param error exception thrown by the operation
         */
        fun onError(error: SHealthException)

        /**
         * Callback indicating that the historical fetch has completed with the total number of Records that were found for the given timespan
         * @param summary key-pair representation of resulting record type, along with the number of items returned
         */
        fun onHistoricalPull(summary: Map<Record.RecordType, Int>)

        /**
         * Callback for when the subscription handler has transformed the delta observations into records.
         * @param summary key-pair representation of resulting record type(s), along with the number of records returned
         */
        fun onRecords(summary: Map<Record.RecordType, Int>)

        /**
         * Callback for when the listener has potentially changed the SHealth permissions the application can access
         * @param acceptedPermissions list of read permissions accepted
         * @param deniedPermissions list of read permissions denied
         */
        fun onPermissionChange(acceptedPermissions: Array<String>, deniedPermissions: Array<String>)
    }

    /**
     * Callback listener for the start and stop of observed subscriptions
     */
    interface SHealthObserverListener {

        /**
         * Callback indicating that the internal observer system has started observing SHealth data types
         */
        fun onSubscriptionsStarted()

        /**
         * Callback indicating that the internal observer system has stopped
         * @param exception Exception indicating why observing has stopped, or null if it completed normally
         */
        fun onSubscriptionsStopped(exception: Throwable?)
    }
}
