package com.belnovel.mobile.aggregator.fit

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType

/**
 * Workers get a data type only as its name string, from input data or preferences; this maps the
 * name back, and names not listed here resolve to null.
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
 * The receiver reads these types only for insert notifications, with nutrition handled separately
 * first.
 */
internal val instantDataTypes = setOf(
    DataType.TYPE_WEIGHT,
    DataType.TYPE_NUTRITION
)

internal val aggregateDataTypes = setOf(
    DataType.TYPE_MOVE_MINUTES,
    DataType.TYPE_HEART_RATE_BPM,
    DataType.TYPE_DISTANCE_DELTA,
    DataType.TYPE_STEP_COUNT_DELTA,
    DataType.TYPE_CALORIES_EXPENDED
)

/**
 * Requests every type in the iterable; an empty iterable builds options with no data types.
 */
private fun Iterable<DataType>.toFitnessOptions(): FitnessOptions {
    val fitnessOptionsBuilder = FitnessOptions.builder()

    forEach {
        fitnessOptionsBuilder.addDataType(it)
    }

    return fitnessOptionsBuilder.build()
}

/**
 * The application context keeps the account lookup from holding a shorter-lived context.
 */
private fun Iterable<DataType>.toGoogleAccount(context: Context): GoogleSignInAccount = GoogleSignIn.getAccountForExtension(
    context.applicationContext,
    this.toFitnessOptions()
)
