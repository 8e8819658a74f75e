package com.belnovel.mobile.shealth

internal const val STEP_DAILY_TREND_TYPE = "com.samsung.shealth.step_daily_trend"
internal const val EXERCISE_TYPE = "com.samsung.health.exercise"
internal const val HEART_RATE_TYPE = "com.samsung.health.heart_rate"
internal const val BLOOD_GLUCOSE_TYPE = "com.samsung.health.blood_glucose"
internal const val BLOOD_PRESSURE_TYPE = "com.samsung.health.blood_pressure"
internal const val WEIGHT_TYPE = "com.samsung.health.weight"
internal const val SLEEP_TYPE = "com.samsung.health.sleep"
internal const val SLEEP_STAGE_TYPE = "com.samsung.health.sleep_stage"
internal const val NUTRITION_TYPE = "com.samsung.health.nutrition"
internal const val WATER_INTAKE_TYPE = "com.samsung.health.water_intake"

/**
 * A set of Samsung Health data types that are asked for and observed together. The data type
 * names are both the read permissions and the subscription keys.
 */
class SHealthSubscription(val subscriptionSet: SHealthSubscriptionSet) {

    fun permissionKeyStrings(): Array<String> = permissionStringsForSubscriptionSet(subscriptionSet)

    enum class SHealthSubscriptionSet(internal vararg val dataTypes: String) {
        ROUTINE(STEP_DAILY_TREND_TYPE),
        DIABETES(BLOOD_GLUCOSE_TYPE),
        WEIGHT(WEIGHT_TYPE),
        FITNESS(EXERCISE_TYPE, HEART_RATE_TYPE),
        SLEEP(SLEEP_TYPE, SLEEP_STAGE_TYPE),
        NUTRITION(NUTRITION_TYPE, WATER_INTAKE_TYPE),
        BLOOD_PRESSURE(BLOOD_PRESSURE_TYPE),
    }

    /**
     * The sets whose history can be fetched. Each reads the data types of its subscription set.
     */
    enum class SHealthHistoricalSet(internal val subscriptionSet: SHealthSubscriptionSet) {
        ROUTINE(SHealthSubscriptionSet.ROUTINE),
        DIABETES(SHealthSubscriptionSet.DIABETES),
        WEIGHT(SHealthSubscriptionSet.WEIGHT),
        FITNESS(SHealthSubscriptionSet.FITNESS),
        SLEEP(SHealthSubscriptionSet.SLEEP),
        NUTRITION(SHealthSubscriptionSet.NUTRITION),
        BLOOD_PRESSURE(SHealthSubscriptionSet.BLOOD_PRESSURE),
    }

    companion object {
        @JvmStatic
        fun permissionStringsForSubscriptionSet(subscriptionSet: SHealthSubscriptionSet): Array<String> =
            arrayOf(*subscriptionSet.dataTypes)
    }
}
