// Stand-in for Google Fit (play-services-fitness): the value of one field of a data point, possibly unset.
package com.google.android.gms.fitness.data;

import androidx.annotation.Nullable;

import java.util.Map;

public final class Value {

    @Nullable
    private final Object value;

    Value(@Nullable Object value) {
        this.value = value;
    }

    public int asInt() {
        return number().intValue();
    }

    public float asFloat() {
        return number().floatValue();
    }

    /**
     * The entry of a map value (nutrients), null when the map has no such key
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public Float getKeyValue(String key) {
        if (!(value instanceof Map)) {
            throw new IllegalStateException("Value is not a map");
        }
        return ((Map<String, Float>) value).get(key);
    }

    private Number number() {
        if (!(value instanceof Number)) {
            throw new IllegalStateException("Value is not set to a number");
        }
        return (Number) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
