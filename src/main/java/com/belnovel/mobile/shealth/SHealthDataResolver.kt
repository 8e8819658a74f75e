/*
 * Reads Samsung Health data through a HealthDataResolver and turns the responses into the app's
 * Record types. Each public read builds a ReadRequest, awaits it with suspend(), and passes the
 * response to SHealthDataParsers, which yields created and updated entries. Some entries carry a
 * follow-up request, which is read next to fill in the same record. readSleep adds up sleep-stage
 * durations itself, and readWaterForDay sums one local day of water into a single Nutrition
 * summary. The companion object builds the requests and filters that all of these reads share.
 */
package com.belnovel.mobile.shealth

import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.belnovel.common.BelnovelLog
import com.belnovel.mobile.record.Nutrition
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Sleep
import java.math.BigDecimal
import java.util.TimeZone
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

class SHealthDataResolver(val nativeResolver: HealthDataResolver, private val deviceManager: HealthDeviceManager) {

    /**
     * Each pair holds a data type and its request. The pairs are read one at a time, in order.
     * Created entries come before updated ones for each type, and each entry's record is returned
     * in that order.
     */
    private suspend fun handleReadRequest(vararg requests: Pair<String, HealthDataResolver.ReadRequest>) : List<Record> {
        return requests.map {
            val response = nativeResolver.read(it.second).suspend()
            SHealthDataParsers.parse(response, it.first, deviceManager)
        }.flatMap {
            //Combine created and updated results; their additional requests are made below.
            it.created.plus(it.updated)
        }.map {
            // When a follow-up read fails, the failure is only logged. The record is still
            // returned, without the follow-up data.
            val additionalRequest = it.additionalRequest
            if (additionalRequest != null) {
                try {
                    val response = nativeResolver.read(additionalRequest).suspend()
                    // The parser is chosen by the response's data type. If DATA_MAP has no parser
                    // for that type, the record passes through unchanged.
                    val parser = SHealthDataParsers.DATA_MAP[response.dataType]
                    parser?.parse(response, it)
                } catch (s: SecurityException) {
                    BelnovelLog.w("Invalid additional request/response: %s", s.message)
                    BelnovelLog.w(s.message)
                } catch(i: IllegalStateException) {
                    BelnovelLog.w("Samsung Health is not connected: %s", i.message)
                } catch(generic: Exception) {
                    BelnovelLog.w(generic.message)
                }
            }
            it
        }.map {
            it.record
        }
    }

    /**
     * Builds one request per data type, with the same filter for each. Since a Set is passed, each
     * type is read only once.
     */
    suspend fun read(dataTypes: Set<String>, filter: HealthDataResolver.Filter?) : List<Record>  {
        return this.handleReadRequest(*dataTypes.map {
            it to createRequest(it, filter)
        }.toTypedArray())
    }

    /**
     * Limits the read by start time. step_daily_trend is limited by its UTC day value instead (see
     * startTimeBetweenFilter).
     */
    suspend fun readFromTo(dataType: String, from: Long, to: Long) : List<Record> {
        return this.handleReadRequest(Pair(dataType, createRequest(dataType, startTimeBetweenFilter(dataType, from, to))))
    }

    /**
     * Unlike handleReadRequest, nothing here catches errors from the stage read. Any exception
     * propagates out of readSleep.
     */
    suspend fun readSleep(filter: HealthDataResolver.Filter?) : List<Sleep> {
        val request = createRequest(SLEEP_TYPE, filter)
        val sleepResponse = nativeResolver.read(request).suspend()
        val results = SHealthDataParsers.SLEEP.parse(sleepResponse, deviceManager)
        return results.created.plus(results.updated).map {
            val sleep = it.record as Sleep
            val additionalRequest = it.additionalRequest
            if(additionalRequest != null) {
                val stageResponse = nativeResolver.read(additionalRequest).suspend()
                var awake = 0L
                var light = 0L
                var deep = 0L
                var rem = 0L
                var timesWoken = 0L
                // Each stage row adds its end_time minus start_time to one total. Rows whose stage
                // code is not one of the four listed are skipped.
                for(data in stageResponse) {
                    when(data.getInt("stage")) {
                        // awake
                        40001 -> {
                            awake += data.getInt("end_time") - data.getInt("start_time")
                            // Each awake segment counts as one wake-up, so three awake rows give
                            // timesWoken = 3.
                            timesWoken++
                        }
                        // light
                        40002 -> {
                            light += data.getInt("end_time") - data.getInt("start_time")
                        }
                        // deep
                        40003 -> {
                            deep += data.getInt("end_time") - data.getInt("start_time")
                        }
                        // rem
                        40004 -> {
                            rem += data.getInt("end_time") - data.getInt("start_time")
                        }
                    }
                }
                sleep.timesWoken = BigDecimal.valueOf(timesWoken)
                // The totals are divided by 1000.0, so a total of 90000 becomes 90.0. If there was
                // no stage request, these fields keep whatever the parser set.
                sleep.awake = BigDecimal.valueOf(awake / 1000.0)
                sleep.deep = BigDecimal.valueOf(deep / 1000.0)
                sleep.light = BigDecimal.valueOf(light / 1000.0)
                sleep.rem = BigDecimal.valueOf(rem / 1000.0)
            }
            sleep
        }.toList()
    }

    suspend fun readWaterForDay(date: LocalDate) : Nutrition? {
        // The day runs from local midnight to LocalTime.MAX in the system zone. It is applied with
        // the TIME_OFFSET field, so readings are matched against the day's local time.
        val startTime = date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val endTime = date.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType(WATER_INTAKE_TYPE)
                .setLocalTimeRange(HealthConstants.DiscreteMeasurement.START_TIME, HealthConstants.DiscreteMeasurement.TIME_OFFSET, startTime, endTime)
                .build()
        BelnovelLog.i("Fetching Water summary for $date")
        val result = nativeResolver.read(request).suspend()
        // The read happens before this try, so close() is reached only if the read succeeded.
        // Whenever it did, the finally block closes the result, even if parsing throws.
        try {
            BelnovelLog.i("Received data with %d results", result.resultCursor.count)
            // A record is always returned, even when there are no rows; in that case water is 0.0.
            var amountOfH2O = 0.0
            val record = Nutrition()
            record.title = "Water Summary"
            record.extras["shealth_is_updated"] = true
            record.intermediarySource = "BelnovelMobile Samsung Health"
            // The activityID includes the date, so each day gets one stable summary ID.
            record.activityID = "shealth-water-summary-$date"
            record.setTimeStampToMidnight(DateTimeUtils.toDate(ZonedDateTime.of(date, LocalTime.MIDNIGHT, ZoneId.systemDefault()).toInstant()), TimeZone.getDefault())
            for(data in result) {
                amountOfH2O += data.getFloat("amount").toDouble()
                val timeStamp = Instant.ofEpochMilli(data.getLong(HealthConstants.DiscreteMeasurement.START_TIME)).atZone(ZoneId.systemDefault())
                // The logged amount is the running total so far, not this row's own amount.
                BelnovelLog.i("Parsed %f mL of water at %s", amountOfH2O, timeStamp.toString())
            }
            record.water = BigDecimal.valueOf(amountOfH2O)
            return record
        } finally {
            // Releases the result's cursor.
            result.close()
        }
    }

    companion object {

        /**
         * Creates a read request that will pull data from the most recent to least recent.
         */
        @JvmStatic
        private fun createRequest(dataType: String, filter: HealthDataResolver.Filter?) : HealthDataResolver.ReadRequest {
            // Sorting on UPDATE_TIME in descending order returns the most recently updated data
            // first.
            val builder = HealthDataResolver.ReadRequest.Builder()
                    .setDataType(dataType)
            var requestFilter = filter
            //step_daily_trend requests get a source_type filter of -2 added to the existing filter.
            if(dataType == STEP_DAILY_TREND_TYPE) {
                // Any caller filter is kept and combined with AND. If there is no caller filter,
                // the source filter alone is applied.
                val sourceFilter = HealthDataResolver.Filter.eq("source_type", -2)
                if (requestFilter != null) {
                    requestFilter = HealthDataResolver.Filter.and(requestFilter, sourceFilter)
                } else {
                    requestFilter = sourceFilter
                }
            }
            requestFilter?.let {
                builder.setFilter(it)
            }
            return builder.setSort(HealthConstants.Common.UPDATE_TIME, HealthDataResolver.SortOrder.DESC)
                    .build()
        }

        /**
         * Create a filter matching the given [HealthConstants.Common.UUID].
         */

        fun createIdentifierFilter(id: String) : HealthDataResolver.Filter {
            return HealthDataResolver.Filter.eq(HealthConstants.Common.UUID, id)
        }

        /**
         * Create a filter for the given time for created or updated data.
         */
        fun createdOrUpdatedFilter(time: Long) : HealthDataResolver.Filter {
            // Matches data when either its create time or its update time is at or after the given
            // time.
            return HealthDataResolver.Filter.or(
                    HealthDataResolver.Filter.greaterThanEquals(HealthConstants.Common.CREATE_TIME, time),
                    HealthDataResolver.Filter.greaterThanEquals(HealthConstants.Common.UPDATE_TIME, time))
        }

        /**
         * Creates a filter for data starting at or after from and before to.
         */
        private fun startTimeBetweenFilter(dataType: String, from: Long, to: Long) : HealthDataResolver.Filter {
            // from is inclusive and to is exclusive, for both branches.
            return when(dataType) {
                STEP_DAILY_TREND_TYPE -> {
                    //The step_daily_trend data type stores day time values as midnight UTC.
                    //The day_time value has to match the day in utc which covers the time range between midnight local for from
                    //and the last instant of the day before midnight local for to.
                    val newFrom = toUtc(from)
                    // Because to is exclusive, the day containing to is left out. If from and to
                    // fall on the same local day, nothing matches.
                    val newTo = toUtc(to)
                    HealthDataResolver.Filter.and(
                            HealthDataResolver.Filter.greaterThanEquals(HealthConstants.StepDailyTrend.DAY_TIME, newFrom),
                            HealthDataResolver.Filter.lessThan(HealthConstants.StepDailyTrend.DAY_TIME, newTo)
                    )
                }
                else -> {
                    // All types other than step_daily_trend are filtered on the discrete
                    // measurement start time, using epoch millis directly.
                    HealthDataResolver.Filter.and(
                            HealthDataResolver.Filter.greaterThanEquals(HealthConstants.DiscreteMeasurement.START_TIME, from),
                            HealthDataResolver.Filter.lessThan(HealthConstants.DiscreteMeasurement.START_TIME, to))
                }
            }
        }

        private fun toUtc(time: Long) : Long {
            // Keeps the local calendar date of the given time and returns midnight UTC of that
            // date. In a UTC+2 zone, 01:00 local is 23:00 UTC on the day before, but the result is
            // midnight UTC of the local day.
            return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
        }
    }
}
