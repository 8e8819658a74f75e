/*
 * Turns Google Fit query results into the app's records: each aggregate bucket becomes one daily
 * Routine, each weight data point one Weight, and nutrition points one Nutrition per meal type per
 * local day. The parsers are stateless objects under a sealed base, so the caller picks the one
 * that matches the data it read and calls parse. Every parser stamps the same intermediary source,
 * copies the package and stream names of a data source, and marks records unvalidated. Day
 * boundaries, timestamps and IDs all follow the device's default time zone.
 */
package com.belnovel.mobile.aggregator.fit

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.belnovel.mobile.record.Nutrition
import com.belnovel.mobile.record.Record
import com.belnovel.mobile.record.Routine
import com.belnovel.mobile.record.Weight
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

/**
 * Base of the parsers, taking an input of type T and producing R; the contract allows null, though
 * none of the overrides shown here returns it.
 */
internal sealed class DataParser<T, R> {

    companion object {
        /**
         * Keys under which SummaryParser stores the heart-rate summary in Routine.extras.
         */
        const val MIN_HEART_KEY = "min_heart_rate"
        const val MAX_HEART_KEY = "max_heart_rate"
        const val AVG_HEART_KEY = "avg_heart_rate"

        /**
         * Written as intermediarySource on every record built here.
         */
        const val FIT_INTERMEDIARY_SOURCE = "BelnovelMobile Google Fit"
    }

    abstract fun parse(item: T): R?

    object SummaryParser : DataParser<Bucket, Routine>() {
        override fun parse(item: Bucket): Routine {
            // The steps data set is kept in a variable because its data source also supplies
            // originalSource and sourceName further down.
            val stepsDataSet = item.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)
            // Missing steps become 0, whereas a missing distance, duration or calorie value stays
            // null on the Routine.
            val steps = stepsDataSet?.dataPoints
                ?.getOrNull(0)?.getValue(Field.FIELD_STEPS)?.asInt() ?: 0
            // Only the first data point of each aggregate data set is read; any later points in
            // the bucket are ignored.
            val distance = item.getDataSet(DataType.AGGREGATE_DISTANCE_DELTA)?.dataPoints?.getOrNull(0)
                ?.getValue(Field.FIELD_DISTANCE)?.asFloat()
            val duration = item.getDataSet(DataType.AGGREGATE_MOVE_MINUTES)?.dataPoints?.getOrNull(0)
                ?.getValue(Field.FIELD_DURATION)?.asInt()
            val heartRateSummary = item.getDataSet(DataType.AGGREGATE_HEART_RATE_SUMMARY)?.dataPoints
                ?.getOrNull(0)

            val calories = item.getDataSet(DataType.AGGREGATE_CALORIES_EXPENDED)?.dataPoints?.getOrNull(0)
                ?.getValue(Field.FIELD_CALORIES)?.asFloat()

            val routine = Routine()
            routine.steps = BigDecimal.valueOf(steps.toLong())
            // Going through Float.toString keeps the short decimal form, so 1234.5f becomes
            // exactly 1234.5 instead of a long binary expansion.
            routine.distance = distance?.let { BigDecimal(it.toString()) }
            /**
             * Google Fit returns this data in minutes;
             * Belnovel expects it in seconds, so we need to convert minutes to seconds.
             */
            routine.activeDuration = duration?.let { BigDecimal.valueOf((it * 60).toLong()) }
            routine.caloriesBurned = calories?.let { BigDecimal(it.toString()) }

            // Runs only when a summary point exists; avg, max and min are then read from that one
            // point.
            heartRateSummary?.let { hrs ->
                val avg = hrs.getValue(Field.FIELD_AVERAGE).asFloat()
                val max = hrs.getValue(Field.FIELD_MAX).asFloat()
                val min = hrs.getValue(Field.FIELD_MIN).asFloat()
                routine.extras[AVG_HEART_KEY] = BigDecimal(avg.toString())
                routine.extras[MAX_HEART_KEY] = BigDecimal(max.toString())
                routine.extras[MIN_HEART_KEY] = BigDecimal(min.toString())
            }

            /**
             * The ActivityID is built from the date of the bucket's end time in the default time zone,
             * so the same day always yields the same ID.
             */
            val endTime = item.getEndTime(TimeUnit.MILLISECONDS) - 1
            // The end time is one millisecond before the bucket's end, so a bucket ending exactly
            // at 00:00 of the next day is dated 23:59:59.999 of its own day, both here and in the
            // ID.
            routine.setTimeStampToMidnight(Date(endTime), TimeZone.getDefault())
            // Calendar.getInstance(Locale) uses the default time zone, the same zone used for the
            // timestamp on the line above.
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = endTime

            // MONTH is zero-based, hence the +1, and the numbers are not zero-padded: day 5 of
            // month index 2 gives "routine-<year>-3-5".
            routine.activityID =
                String.format(
                    Locale.getDefault(),
                    "routine-%d-%d-%d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
                )

            routine.intermediarySource = FIT_INTERMEDIARY_SOURCE
            // Both source fields come from the steps data set only and are null when the bucket
            // has none.
            routine.originalSource = stepsDataSet?.dataSource?.appPackageName
            routine.sourceName = stepsDataSet?.dataSource?.streamName
            routine.validated = false
            return routine
        }
    }

    /**
     * Each data point becomes one Weight; an empty data set gives an empty list. The override's
     * narrower return type Collection<Weight> is allowed because Collection is covariant.
     */
    object WeightParser : DataParser<DataSet, Collection<Record>>() {
        override fun parse(item: DataSet): Collection<Weight> {
            return item.dataPoints.map {
                val weight = Weight()
                val value = it.getValue(Field.FIELD_WEIGHT).asFloat()
                weight.weight = BigDecimal(value.toString())
                weight.intermediarySource = FIT_INTERMEDIARY_SOURCE
                weight.originalSource = item.dataSource.appPackageName
                weight.sourceName = item.dataSource.streamName
                // Unlike Routine and Nutrition, the weight keeps the point's exact timestamp
                // rather than midnight.
                weight.timestamp = Date(it.getTimestamp(TimeUnit.MILLISECONDS))
                weight.validated = false
                weight
            }
        }
    }

    /**
     * Splits points by meal type, groups each type by local day, and then sums each day's
     * nutrients into one record.
     */
    object NutritionParser : DataParser<DataSet, Collection<Record>>() {

        // Days are those of the default time zone, as for the timestamp and the receiver's read.
        private fun localDay(point: DataPoint): LocalDate =
            Instant.ofEpochMilli(point.getTimestamp(TimeUnit.MILLISECONDS)).atZone(ZoneId.systemDefault()).toLocalDate()

        /**
         * groupBy never produces empty lists, but the filter still ensures that the [0] lookup
         * below always has an element.
         */
        private fun parseMealType(mealType: Int, points: Map<LocalDate, List<DataPoint>>): List<Nutrition> {
            return points.filterValues { it.isNotEmpty() }.entries.map { dataPointsForDay ->
                val nutrition = Nutrition()

                // A nutrient missing from a point counts as 0, so a day whose points carry no
                // sodium gets 0 instead of null; two points with 30 and 12.5 g carbs give 42.5.
                val carbs = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_TOTAL_CARBS)?.toDouble() ?: 0.0
                }
                nutrition.carbohydrates = BigDecimal(carbs.toString())

                val calories = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_CALORIES)?.toDouble() ?: 0.0
                }
                nutrition.calories = BigDecimal(calories.toString())

                val fat = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_TOTAL_FAT)?.toDouble() ?: 0.0
                }
                nutrition.fat = BigDecimal(fat.toString())

                val calcium = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_CALCIUM)?.toDouble() ?: 0.0
                }
                nutrition.extras["calcium"] = BigDecimal(calcium.toString())

                val cholesterol = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_CHOLESTEROL)?.toDouble() ?: 0.0
                }
                nutrition.extras["cholesterol"] = BigDecimal(cholesterol.toString())

                val fiber = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_DIETARY_FIBER)?.toDouble() ?: 0.0
                }
                nutrition.extras["dietary_fiber"] = BigDecimal(fiber.toString())

                val unsaturatedFat = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_UNSATURATED_FAT)?.toDouble() ?: 0.0
                }
                nutrition.extras["unsaturated_fat"] = BigDecimal(unsaturatedFat.toString())

                val saturatedFat = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_SATURATED_FAT)?.toDouble() ?: 0.0
                }
                nutrition.extras["saturated_fat"] = BigDecimal(saturatedFat.toString())

                val sodium = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_SODIUM)?.toDouble() ?: 0.0
                }
                nutrition.sodium = BigDecimal(sodium.toString())

                val protein = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_PROTEIN)?.toDouble() ?: 0.0
                }
                nutrition.protein = BigDecimal(protein.toString())

                val sugar = dataPointsForDay.value.sumByDouble {
                    it.getValue(Field.FIELD_NUTRIENTS).getKeyValue(Field.NUTRIENT_SUGAR)?.toDouble() ?: 0.0
                }
                nutrition.extras["sugars"] = BigDecimal(sugar.toString())

                // The day's first point in data-set order supplies the source names and the date;
                // sources of the other points that day are not recorded.
                val first = dataPointsForDay.value[0]
                nutrition.intermediarySource = FIT_INTERMEDIARY_SOURCE
                nutrition.originalSource = first.dataSource.appPackageName
                nutrition.sourceName = first.dataSource.streamName
                // Midnight of the same local day that localDay returns, so the timestamp and the
                // ID always agree on the date.
                nutrition.setTimeStampToMidnight(Date(first.getTimestamp(TimeUnit.MILLISECONDS)), TimeZone.getDefault())
                nutrition.validated = false

                // The title comes from the mealType argument, not from the points;
                // MEAL_TYPE_UNKNOWN matches no branch and falls to "Unknown".
                nutrition.title = when (mealType) {
                    Field.MEAL_TYPE_LUNCH -> "Lunch"
                    Field.MEAL_TYPE_BREAKFAST -> "Breakfast"
                    Field.MEAL_TYPE_DINNER -> "Dinner"
                    Field.MEAL_TYPE_SNACK -> "Snack"
                    else -> "Unknown"
                }

                // The ID has the form "yyyy-MM-dd-Title", one per meal type per day.
                nutrition.activityID = localDay(first)
                    .format(DateTimeFormatter.ISO_LOCAL_DATE) +
                        "-${nutrition.title}"

                nutrition
            }
        }

        /**
         * Runs five filter passes, one per known meal type; a point whose meal type is none of
         * these five is dropped.
         */
        override fun parse(item: DataSet): Collection<Nutrition> {
            val breakfast = item.dataPoints.filter {
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == Field.MEAL_TYPE_BREAKFAST
            }.groupBy { localDay(it) }
            val lunch = item.dataPoints.filter {
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == Field.MEAL_TYPE_LUNCH
            }.groupBy { localDay(it) }
            val dinner = item.dataPoints.filter {
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == Field.MEAL_TYPE_DINNER
            }.groupBy { localDay(it) }
            val snack = item.dataPoints.filter {
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == Field.MEAL_TYPE_SNACK
            }.groupBy { localDay(it) }
            val unknown = item.dataPoints.filter {
                it.getValue(Field.FIELD_MEAL_TYPE).asInt() == Field.MEAL_TYPE_UNKNOWN
            }.groupBy { localDay(it) }

            val breakfasts = parseMealType(Field.MEAL_TYPE_BREAKFAST, breakfast)
            val lunches = parseMealType(Field.MEAL_TYPE_LUNCH, lunch)
            val dinners = parseMealType(Field.MEAL_TYPE_DINNER, dinner)
            val snacks = parseMealType(Field.MEAL_TYPE_SNACK, snack)
            val unknowns = parseMealType(Field.MEAL_TYPE_UNKNOWN, unknown)
            // The result is ordered breakfasts, lunches, dinners, snacks and unknowns, and within
            // each type days follow the order in which they first appear in the data set.
            return breakfasts + lunches + dinners + snacks + unknowns
        }
    }
}
