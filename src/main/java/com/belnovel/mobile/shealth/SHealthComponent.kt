package com.belnovel.mobile.shealth

import android.content.Context
import com.belnovel.mobile.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Builds the Samsung Health parts once per process. The manager comes last: its construction
 * already takes the data store's record flow and the scope.
 */
class SHealthComponent private constructor(context: Context) {

    internal val dataStore = SHealthDataStore(context)

    internal val sHealthScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val sharedPrefsManager = SHealthSharedPrefsManager(context, dataStore)

    val sHealthManager = SHealthManager(context, Session.getInstance(), this)

    companion object {
        @Volatile
        private var instance: SHealthComponent? = null

        fun getInstance(context: Context): SHealthComponent {
            return instance ?: synchronized(this) {
                instance ?: SHealthComponent(context.applicationContext).also { instance = it }
            }
        }
    }
}
