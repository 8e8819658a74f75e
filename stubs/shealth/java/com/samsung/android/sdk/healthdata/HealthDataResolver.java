// Stand-in for the Samsung Health SDK: reads the service's rows by a request's type, filter, time range and sort.
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class HealthDataResolver {
    private final HealthDataStore store;
    private final Handler handler;

    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
        this.handler = handler;
    }

    /**
     * @throws IllegalStateException when the store is not connected
     * @throws SecurityException when the user has not let the app read the type
     * @throws IllegalArgumentException for a type the service does not know
     */
    public HealthResultHolder<ReadResult> read(final ReadRequest request) {
        // The read is done here at once, on the calling thread: the rows are filtered and sorted
        // before the holder is made. In the SDK, the Samsung Health service does the read and the
        // holder hands the result over later.
        store.checkConnected();
        List<HealthData> rows = new ArrayList<>();
        for (HealthData row : HealthDataService.read(request.dataType)) {
            if ((request.filter == null || request.filter.matches(row)) && request.inLocalTimeRange(row)) {
                rows.add(row);
            }
        }
        if (request.sortProperty != null) {
            // Sort values are compared as numbers, and a value that is not a Number counts as 0,
            // so rows sorted by a string property keep their stored order. The SDK's service sorts
            // by the stored values themselves, strings included.
            Comparator<HealthData> order = Comparator.comparingDouble(row -> number(row.get(request.sortProperty)));
            rows.sort(request.sortOrder == SortOrder.DESC ? order.reversed() : order);
        }
        return new HealthResultHolder<>(new ReadResult(request.dataType, rows), handler);
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public enum SortOrder {
        ASC,
        DESC
    }

    public static class Filter {
        private final Predicate<HealthData> test;

        private Filter(Predicate<HealthData> test) {
            this.test = test;
        }

        boolean matches(HealthData row) {
            return test.test(row);
        }

        public static Filter and(Filter first, Filter second) {
            return new Filter(row -> first.matches(row) && second.matches(row));
        }

        public static Filter or(Filter first, Filter second) {
            return new Filter(row -> first.matches(row) || second.matches(row));
        }

        /**
         * Numbers are equal by value, whatever their class (-2 matches a stored -2L).
         */
        public static Filter eq(String property, Object value) {
            return new Filter(row -> {
                Object stored = row.get(property);
                if (stored instanceof Number && value instanceof Number) {
                    return number(stored) == number(value);
                }
                return stored != null && stored.equals(value);
            });
        }

        public static Filter greaterThanEquals(String property, Number value) {
            return compared(property, value, result -> result >= 0);
        }

        public static Filter lessThan(String property, Number value) {
            return compared(property, value, result -> result < 0);
        }

        private static Filter compared(String property, Number value, IntPredicate accepts) {
            return new Filter(row -> row.get(property) instanceof Number
                    && accepts.test(Double.compare(number(row.get(property)), value.doubleValue())));
        }
    }

    public static class ReadRequest {
        private final String dataType;
        private final Filter filter;
        private final String sortProperty;
        private final SortOrder sortOrder;
        private final String localTimeProperty;
        private final String localOffsetProperty;
        private final long localStart;
        private final long localEnd;

        private ReadRequest(Builder builder) {
            dataType = builder.dataType;
            filter = builder.filter;
            sortProperty = builder.sortProperty;
            sortOrder = builder.sortOrder;
            localTimeProperty = builder.localTimeProperty;
            localOffsetProperty = builder.localOffsetProperty;
            localStart = builder.localStart;
            localEnd = builder.localEnd;
        }

        /**
         * A row's local time is its time plus its offset (the phone's zone offset when it has
         * none). The bounds are instants, taken as wall-clock times in the phone's zone; both are
         * inclusive.
         */
        boolean inLocalTimeRange(HealthData row) {
            if (localTimeProperty == null) {
                return true;
            }
            long time = row.getLong(localTimeProperty);
            Object offset = row.get(localOffsetProperty);
            long local = time + (offset instanceof Number ? ((Number) offset).longValue() : TimeZone.getDefault().getOffset(time));
            return local >= wallTime(localStart) && local <= wallTime(localEnd);
        }

        private static long wallTime(long time) {
            return time + TimeZone.getDefault().getOffset(time);
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private String sortProperty;
            private SortOrder sortOrder = SortOrder.ASC;
            private String localTimeProperty;
            private String localOffsetProperty;
            private long localStart;
            private long localEnd;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setSort(String property, SortOrder order) {
                this.sortProperty = property;
                this.sortOrder = order;
                return this;
            }

            public Builder setLocalTimeRange(String timeProperty, String offsetProperty, long start, long end) {
                this.localTimeProperty = timeProperty;
                this.localOffsetProperty = offsetProperty;
                this.localStart = start;
                this.localEnd = end;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(this);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {
        private final String dataType;
        private final List<HealthData> rows;
        private Cursor cursor;

        ReadResult(String dataType, List<HealthData> rows) {
            this.dataType = dataType;
            this.rows = rows;
        }

        public String getDataType() {
            return dataType;
        }

        public int getCount() {
            return rows.size();
        }

        /**
         * The rows as a cursor, with a column for each property any of them holds.
         */
        public Cursor getResultCursor() {
            if (cursor != null) {
                return cursor;
            }
            Set<String> columns = new LinkedHashSet<>();
            for (HealthData row : rows) {
                columns.addAll(row.propertyNames());
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), rows.size());
            for (HealthData row : rows) {
                List<Object> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(row.get(column));
                }
                cursor.addRow(values);
            }
            this.cursor = cursor;
            return cursor;
        }

        /**
         * Closes the result's cursor, if it was made.
         */
        public void close() {
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        public Iterator<HealthData> iterator() {
            return rows.iterator();
        }
    }
}
