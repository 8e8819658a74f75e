package com.belnovel.mobile.shealth

import android.content.Context

/**
 * Keeps the subscribed Samsung Health data types in shared preferences, so they outlive the
 * process, and hands every change to the data store, which observes exactly these types.
 */
internal class SHealthSharedPrefsManager(context: Context, private val dataStore: SHealthDataStore) {

    private val prefs = context.getSharedPreferences(SUBSCRIPTIONS_PREFS, Context.MODE_PRIVATE)

    val subscriptions: Set<String>
        get() = prefs.getStringSet(SUBSCRIPTIONS_KEY, null)?.toSet() ?: emptySet()

    init {
        dataStore.onSubscriptionsChanged(subscriptions)
    }

    @Synchronized
    fun addSHealthSubscriptions(types: Set<String>) = save(subscriptions + types)

    @Synchronized
    fun removeSHealthSubscriptions(types: Set<String>) = save(subscriptions - types)

    private fun save(types: Set<String>) {
        prefs.edit().putStringSet(SUBSCRIPTIONS_KEY, types).apply()
        dataStore.onSubscriptionsChanged(types)
    }

    companion object {
        const val SUBSCRIPTIONS_PREFS = "shealth.subscriptions.prefs"
        const val SUBSCRIPTIONS_KEY = "subscriptions"
    }
}
