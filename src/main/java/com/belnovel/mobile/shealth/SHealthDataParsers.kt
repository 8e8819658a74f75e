/*
 * parse is the entry point and picks a path by data type. Sleep rows go through SLEEP, water rows
 * become one summary per local day, and the rest go through ROW_PARSERS. Each row parser starts
 * from fill, which sets time, id and sources, then sets its type's measures. split divides rows
 * into created and updated by comparing their update and create times. A ParsedRecord with an
 * additionalRequest is complete only after that request has run and its result has gone through
 * the DATA_MAP entry for the request's data type.
 */
package com.belnovel.mobile.shealth

import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.belnovel.mobile.record.Biometrics
import com.belnovel.mobile.record.Diabetes
import com.belnovel.mobile.record.Nutrition
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import com.belnovel.mobile.record.Sleep
import com.belnovel.mobile.record.Weight
import com.belnovel.mobile.record.Unit as RecordUnit
import java.math.BigDecimal
import java.util.Date
import java.util.TimeZone
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

/**
 * Turns the rows Samsung Health returns into Records. A row updated after it was created is
 * listed as updated, and its record gets the "shealth_is_updated" extra.
 */
internal object SHealthDataParsers {
    private const val INTERMEDIARY_SOURCE = "BelnovelMobile Samsung Health"
    /**
     * Set to true on each updated row's record and on every water summary; created rows never get
     * it.
     */
    private const val UPDATED_KEY = "shealth_is_updated"

    // sleep_stage "stage" values
    private const val STAGE_AWAKE = 40001
    private const val STAGE_LIGHT = 40002
    private const val STAGE_DEEP = 40003
    private const val STAGE_REM = 40004

    /**
     * A record, and the read whose result [DATA_MAP] adds to it, if it needs one.
     */
    class ParsedRecord(val record: Record, val additionalRequest: HealthDataResolver.ReadRequest? = null)

    /**
     * created holds rows whose update time is not after their create time, and updated holds rows
     * changed later. Water summaries always land in updated.
     */
    class ParseResult(val created: List<ParsedRecord>, val updated: List<ParsedRecord>)

    /**
     * Completes item.record from the result of its additionalRequest. Each implementation casts
     * the record to the type it expects, so a mismatched item throws ClassCastException.
     */
    interface AdditionalParser {
        fun parse(result: HealthDataResolver.ReadResult, item: ParsedRecord)
    }

    /**
     * Keyed by data type. Each lambda builds one record from one row, and a property the row lacks
     * leaves its field null through decimal.
     */
    private val ROW_PARSERS: Map<String, (HealthData, HealthDeviceManager) -> Record> = mapOf(
        STEP_DAILY_TREND_TYPE to { data, devices ->
            Routine().fill(data, devices).apply {
                // day_time holds midnight UTC of the day the steps were taken.
                val day = Instant.ofEpochMilli(data.getLong(HealthConstants.StepDailyTrend.DAY_TIME)).atZone(ZoneOffset.UTC).toLocalDate()
                // Rebuilds the day as local midnight. A day_time of midnight UTC on day D gives D,
                // so in a zone at UTC−5 the timestamp is midnight of D local time rather than
                // 19:00 the evening before. It replaces the start time that fill set.
                setTimeStampToMidnight(DateTimeUtils.toDate(day.atStartOfDay(ZoneId.systemDefault()).toInstant()), TimeZone.getDefault())
                title = "Steps"
                steps = BigDecimal.valueOf(data.getLong("count"))
                distance = data.decimal("distance")
                caloriesBurned = data.decimal("calorie")
            }
        },
        EXERCISE_TYPE to { data, devices ->
            Routine().fill(data, devices).apply {
                // Exercise and step rows both become Routine; the title, and whether steps or
                // activeDuration is set, tell them apart.
                title = "Exercise"
                // duration is in milliseconds, the active duration in seconds.
                activeDuration = BigDecimal.valueOf(data.getLong("duration") / 1000)
                distance = data.decimal("distance")
                caloriesBurned = data.decimal("calorie")
            }
        },
        WEIGHT_TYPE to { data, devices ->
            Weight().fill(data, devices).apply {
                weight = data.decimal("weight")
                height = data.decimal("height")
            }
        },
        BLOOD_GLUCOSE_TYPE to { data, devices ->
            Diabetes().fill(data, devices).apply {
                // Samsung Health keeps glucose in mmol/L.
                bloodGlucose = data.decimal("glucose")
                // The unit is set with the value because Diabetes defaults to mg/dL, and no
                // conversion is made.
                glucoseUnit = RecordUnit.Glucose.MmolPerLiter
            }
        },
        BLOOD_PRESSURE_TYPE to { data, devices ->
            Biometrics().fill(data, devices).apply {
                systolic = data.decimal("systolic")
                diastolic = data.decimal("diastolic")
                // The pulse fills restingHeartrate, so one Biometrics holds both pressure and
                // pulse. Heart-rate rows fill median, min and max in a separate record.
                restingHeartrate = data.decimal("pulse")
            }
        },
        HEART_RATE_TYPE to { data, devices ->
            Biometrics().fill(data, devices).apply {
                medianHeartRate = data.decimal("heart_rate")
                minHeartRate = data.decimal("min")
                maxHeartRate = data.decimal("max")
            }
        },
        NUTRITION_TYPE to { data, devices ->
            Nutrition().fill(data, devices).apply {
                calories = data.decimal("calorie")
                carbohydrates = data.decimal("carbohydrate")
                fat = data.decimal("total_fat")
                protein = data.decimal("protein")
                sodium = data.decimal("sodium")
            }
        },
    )

    /**
     * Sleep gets its stages and water its day's total through an additional request. A type read
     * only as an addition (sleep_stage) gives no records of its own.
     */
    fun parse(result: HealthDataResolver.ReadResult, dataType: String, deviceManager: HealthDeviceManager): ParseResult {
        return when (dataType) {
            SLEEP_TYPE -> SLEEP.parse(result, deviceManager)
            // One summary per day that has changed water entries, as readWaterForDay gives it.
            WATER_INTAKE_TYPE -> ParseResult(emptyList(), result.map {
                // Rows are grouped by the local day of their start time, so three changed rows on
                // two days give two summaries. Each summary's request rereads its whole day, so
                // the total covers unchanged entries too.
                Instant.ofEpochMilli(it.getLong(HealthConstants.DiscreteMeasurement.START_TIME)).atZone(ZoneId.systemDefault()).toLocalDate()
            }.distinct().map { waterSummary(it) })
            else -> {
                // A type with no row parser yields an empty ParseResult rather than an error. This
                // return leaves parse itself, not only the when branch.
                val parser = ROW_PARSERS[dataType] ?: return ParseResult(emptyList(), emptyList())
                split(result) { ParsedRecord(parser(it, deviceManager)) }
            }
        }
    }

    /**
     * Parsers of additional results, by the data type read.
     */
    val DATA_MAP: Map<String, AdditionalParser> = mapOf(
        SLEEP_STAGE_TYPE to object : AdditionalParser {
            override fun parse(result: HealthDataResolver.ReadResult, item: ParsedRecord) {
                val sleep = item.record as Sleep
                val durations = HashMap<Int, Long>()
                var timesWoken = 0L
                for (data in result) {
                    val stage = data.getInt("stage")
                    // Each row adds its end time minus its start time, in milliseconds, to its
                    // stage's total. Stage values outside the four constants are summed but never
                    // read.
                    durations[stage] = (durations[stage] ?: 0L) + data.getLong("end_time") - data.getLong("start_time")
                    if (stage == STAGE_AWAKE) timesWoken++
                }
                // Durations in seconds, as readSleep gives them.
                sleep.timesWoken = BigDecimal.valueOf(timesWoken)
                // A stage with no rows gives 0.0 rather than null, so every stage field is set
                // once the stages are parsed.
                sleep.awake = BigDecimal.valueOf((durations[STAGE_AWAKE] ?: 0L) / 1000.0)
                sleep.deep = BigDecimal.valueOf((durations[STAGE_DEEP] ?: 0L) / 1000.0)
                sleep.light = BigDecimal.valueOf((durations[STAGE_LIGHT] ?: 0L) / 1000.0)
                sleep.rem = BigDecimal.valueOf((durations[STAGE_REM] ?: 0L) / 1000.0)
            }
        },
        WATER_INTAKE_TYPE to object : AdditionalParser {
            // Sums every row's amount as a double. A day with no rows gives 0.0, which
            // fetchHistory drops by its zero sign.
            override fun parse(result: HealthDataResolver.ReadResult, item: ParsedRecord) {
                (item.record as Nutrition).water = BigDecimal.valueOf(result.sumOf { it.getFloat("amount").toDouble() })
            }
        },
    )

    /**
     * A Sleep per sleep row, with the request for its stages.
     */
    object SLEEP {
        // Every sleep row, created or updated, gets a fresh request, so its stage totals are
        // recomputed from all its stage rows.
        fun parse(result: HealthDataResolver.ReadResult, deviceManager: HealthDeviceManager): ParseResult = split(result) {
            val sleep = Sleep().fill(it, deviceManager)
            sleep.title = "Sleep"
            // Stages are matched to the sleep by its UUID in sleep_id; the same UUID becomes the
            // record's activityID in fill.
            ParsedRecord(sleep, HealthDataResolver.ReadRequest.Builder()
                .setDataType(SLEEP_STAGE_TYPE)
                .setFilter(HealthDataResolver.Filter.eq("sleep_id", it.getString(HealthConstants.Common.UUID)))
                .build())
        }
    }

    private fun split(result: HealthDataResolver.ReadResult, parse: (HealthData) -> ParsedRecord): ParseResult {
        val (updated, created) = result.partition {
            // Strictly later: a row whose update time equals its create time counts as created.
            it.getLong(HealthConstants.Common.UPDATE_TIME) > it.getLong(HealthConstants.Common.CREATE_TIME)
        }
        // parse runs once per row. Updated records get the marker after parsing, so no row parser
        // has to handle it.
        return ParseResult(created.map(parse), updated.map { parse(it).also { parsed -> parsed.record.extras[UPDATED_KEY] = true } })
    }

    private fun waterSummary(date: LocalDate): ParsedRecord {
        val zone = ZoneId.systemDefault()
        val record = Nutrition()
        record.title = "Water Summary"
        record.extras[UPDATED_KEY] = true
        record.intermediarySource = INTERMEDIARY_SOURCE
        // The id depends only on the date, so every summary of a given day carries the same
        // activityID.
        record.activityID = "shealth-water-summary-$date"
        record.setTimeStampToMidnight(DateTimeUtils.toDate(date.atStartOfDay(zone).toInstant()), TimeZone.getDefault())
        // The end bound is 23:59:59.999 local time, because toEpochMilli truncates LocalTime.MAX
        // to milliseconds.
        return ParsedRecord(record, HealthDataResolver.ReadRequest.Builder()
            .setDataType(WATER_INTAKE_TYPE)
            .setLocalTimeRange(HealthConstants.DiscreteMeasurement.START_TIME, HealthConstants.DiscreteMeasurement.TIME_OFFSET,
                date.atStartOfDay(zone).toInstant().toEpochMilli(), date.atTime(LocalTime.MAX).atZone(zone).toInstant().toEpochMilli())
            .build())
    }

    /**
     * The fields every record of a row gets: time, id and sources.
     */
    private fun <R : Record> R.fill(data: HealthData, deviceManager: HealthDeviceManager): R {
        timestamp = Date(data.getLong(HealthConstants.DiscreteMeasurement.START_TIME))
        activityID = data.getString(HealthConstants.Common.UUID)
        intermediarySource = INTERMEDIARY_SOURCE
        val device = data.getString(HealthConstants.Common.DEVICE_UUID)?.let { deviceManager.getDeviceByUuid(it) }
        // Without a resolved device, the row's package name becomes the original source and
        // sourceName is null. A device with no custom name falls back to its model.
        originalSource = device?.manufacturer ?: data.getString(HealthConstants.Common.PACKAGE_NAME)
        sourceName = device?.customName ?: device?.model
        validated = false
        return this
    }

    /**
     * The property in its short decimal form, or null when the row lacks it.
     */
    private fun HealthData.decimal(property: String): BigDecimal? = getString(property)?.let { BigDecimal(it) }
}
