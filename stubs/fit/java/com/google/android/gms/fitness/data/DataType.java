// Stand-in for Google Fit (play-services-fitness): a kind of fitness data, its fields, and the type its aggregates take.
package com.google.android.gms.fitness.data;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is Serializable, with readResolve keeping one instance per name, whereas Google Fit's
 * DataType is Parcelable.
 */
public final class DataType implements Serializable {

    private static final Map<String, DataType> BY_NAME = new HashMap<>();

    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("com.google.step_count.total", null, Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("com.google.distance.total", null, Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("com.google.active_minutes.total", null, Field.FIELD_DURATION);
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("com.google.calories.expended.total", null, Field.FIELD_CALORIES);
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY =
        new DataType("com.google.heart_rate.summary", null, Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", AGGREGATE_STEP_COUNT_DELTA, Field.FIELD_STEPS);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", AGGREGATE_DISTANCE_DELTA, Field.FIELD_DISTANCE);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("com.google.active_minutes", AGGREGATE_MOVE_MINUTES, Field.FIELD_DURATION);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", AGGREGATE_CALORIES_EXPENDED, Field.FIELD_CALORIES);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", AGGREGATE_HEART_RATE_SUMMARY, Field.FIELD_BPM);
    /**
     * Google Fit gives weight and nutrition summary aggregate types, whereas here neither has one.
     */
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight", null, Field.FIELD_WEIGHT);
    /**
     * Google Fit's nutrition type also has a food-item field.
     */
    public static final DataType TYPE_NUTRITION = new DataType("com.google.nutrition", null, Field.FIELD_NUTRIENTS, Field.FIELD_MEAL_TYPE);
    /**
     * Google Fit's workout exercise type also carries exercise, repetition and resistance fields,
     * whereas only duration is here.
     */
    public static final DataType TYPE_WORKOUT_EXERCISE = new DataType("com.google.activity.exercise", null, Field.FIELD_DURATION);

    private final String name;
    @Nullable
    private final transient DataType aggregateType;
    private final transient List<Field> fields;

    private DataType(String name, @Nullable DataType aggregateType, Field... fields) {
        this.name = name;
        this.aggregateType = aggregateType;
        this.fields = Arrays.asList(fields);
        BY_NAME.put(name, this);
    }

    public String getName() {
        return name;
    }

    /**
     * The type that aggregating this one gives, null when it has none
     */
    @Nullable
    public DataType getAggregateType() {
        return aggregateType;
    }

    public List<Field> getFields() {
        return fields;
    }

    /**
     * A type read back from an intent is the one constant of its name
     */
    private Object readResolve() {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
