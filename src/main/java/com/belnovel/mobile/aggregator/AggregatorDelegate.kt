/*
 * Defines the contract for subscribing to, checking permissions on and reading data types D, where
 * subscribe, unsubscribe and both reads return an RTask.
 */
package com.belnovel.mobile.aggregator

import android.app.Activity
import org.threeten.bp.LocalDate

interface AggregatorDelegate<D, RTask, TResult> {

    fun currentSubscriptions(): List<D>
    fun disconnect()

    fun subscribe(dataTypes: Set<D>): RTask

    fun unsubscribe(dataType: D): RTask

    fun hasPermissions(dataTypes: Set<D>): Map<D, Boolean>

    /**
     * Results come back through the listener rather than a return value, and each entry may be
     * null.
     */
    fun requestPermissions(activity: Activity, dataTypes: Set<D>, listener: (Map<D, Boolean?>) -> Unit)

    fun read(dataTypes: Set<D>, from: Long, to: Long): RTask

    fun readBucket(dataTypes: Set<D>, from: LocalDate, to: LocalDate): RTask
}
