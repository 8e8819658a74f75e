// Stand-in for Google Fit (play-services-fitness): one reading of a data source at a time or over an interval; a run builds them to fill the history.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {

    private final DataSource dataSource;
    private final long startMillis;
    private final long endMillis;
    private final Map<Field, Object> values;

    private DataPoint(Builder builder) {
        dataSource = builder.dataSource;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        values = new HashMap<>(builder.values);
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * A point's timestamp is the end of its interval
     */
    public long getTimestamp(TimeUnit unit) {
        return getEndTime(unit);
    }

    public Value getValue(Field field) {
        // A field that was never set gives a Value holding null, whose asInt or asFloat then
        // throws, whereas Google Fit throws at once for a field its type lacks.
        return new Value(values.get(field));
    }

    public static final class Builder {
        private final DataSource dataSource;
        private long startMillis;
        private long endMillis;
        private final Map<Field, Object> values = new HashMap<>();

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            return setTimeInterval(timestamp, timestamp, unit);
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Neither the field's format nor whether the data type has the field is checked here,
         * whereas Google Fit's builder throws on either mismatch.
         */
        public Builder setField(Field field, int value) {
            values.put(field, value);
            return this;
        }

        public Builder setField(Field field, float value) {
            values.put(field, value);
            return this;
        }

        public Builder setField(Field field, Map<String, Float> value) {
            values.put(field, new HashMap<>(value));
            return this;
        }

        public DataPoint build() {
            return new DataPoint(this);
        }
    }
}
