/*
 * Tests NutritionParser on one Fit data set: points group into one Nutrition per meal type and
 * local day, nutrients add up within a group, and missing ones read as zero. The test switches the
 * default zone and puts it back afterwards.
 */
package com.belnovel.mobile.aggregator.fit;

import static com.belnovel.mobile.aggregator.fit.GoogleFitJobsTest.at;
import static com.belnovel.mobile.aggregator.fit.GoogleFitJobsTest.point;
import static com.belnovel.mobile.aggregator.fit.GoogleFitJobsTest.source;
import static org.junit.Assert.assertEquals;

import com.belnovel.mobile.record.Nutrition;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.threeten.bp.LocalDate;

public class DataParserTest {

    /**
     * Captured when the test instance is built, before the test body changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void nutritionIsOneRecordPerMealAndLocalDay() {
        // Evenings here are already the next day in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // at() reads the default zone, so these are New York times: the dinners at 18:30 and 20:30
        // on the test day fall in one group, even though 20:30, four hours behind UTC, is already
        // the next UTC day.
        LocalDate day = LocalDate.of(2024, 3, 14);
        DataSource diary = source(DataType.TYPE_NUTRITION, "com.example.diary");
        List<Nutrition> parsed = new ArrayList<>(DataParser.NutritionParser.INSTANCE.parse(new DataSet(diary, List.of(
            meal(diary, at(day, 18, 30), Field.MEAL_TYPE_DINNER, Map.of(Field.NUTRIENT_CALORIES, 500f, Field.NUTRIENT_TOTAL_FAT, 20f)),
            meal(diary, at(day, 20, 30), Field.MEAL_TYPE_DINNER, Map.of(Field.NUTRIENT_CALORIES, 200f)),
            meal(diary, at(day.plusDays(1), 18, 0), Field.MEAL_TYPE_DINNER, Map.of(Field.NUTRIENT_CALORIES, 650f)),
            meal(diary, at(day, 15, 0), Field.MEAL_TYPE_SNACK, Map.of(Field.NUTRIENT_SUGAR, 9f)),
            meal(diary, at(day, 15, 0), 9, Map.of(Field.NUTRIENT_CALORIES, 1000f))))));

        List<String> ids = new ArrayList<>();
        for (Nutrition nutrition : parsed) {
            ids.add(nutrition.getActivityID());
        }
        // The 650-calorie dinner a day later gets its own record; the point with meal type 9
        // appears in no ID, so it is expected to yield no record.
        assertEquals(List.of("2024-03-14-Dinner", "2024-03-15-Dinner", "2024-03-14-Snack"), ids);
        assertEquals(at(day, 0, 0), parsed.get(0).getTimestamp().getTime());
        // 500 plus 200 calories from the two dinners; the fat comes only from the first dinner,
        // and the timestamp is local midnight.
        assertEquals(new BigDecimal("700.0"), parsed.get(0).getCalories());
        assertEquals(new BigDecimal("20.0"), parsed.get(0).getFat());
        assertEquals(new BigDecimal("0.0"), parsed.get(1).getFat());
        assertEquals(new BigDecimal("0.0"), parsed.get(2).getCalories());
        assertEquals(new BigDecimal("9.0"), parsed.get(2).getExtras().get("sugars"));
    }

    private static DataPoint meal(DataSource diary, long time, int mealType, Map<String, Float> nutrients) {
        return point(diary, time, time).setField(Field.FIELD_MEAL_TYPE, mealType).setField(Field.FIELD_NUTRIENTS, nutrients).build();
    }
}
