// Stand-in for the Samsung Health SDK: one stored row of a data type, its properties by name.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Numbers read as 0 and strings as null when the row lacks the property.
 */
public class HealthData {
    private final Map<String, Object> properties;

    HealthData(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    public int getInt(String property) {
        Object value = properties.get(property);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String property) {
        Object value = properties.get(property);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public float getFloat(String property) {
        Object value = properties.get(property);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    /**
     * Any property as text, numbers included (72.5f gives "72.5").
     */
    public String getString(String property) {
        Object value = properties.get(property);
        return value == null ? null : value.toString();
    }

    Object get(String property) {
        return properties.get(property);
    }

    Set<String> propertyNames() {
        return properties.keySet();
    }
}
