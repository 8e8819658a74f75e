// Stand-in for Google Fit (play-services-fitness): a history read over a time range: raw types, or aggregated types and sources in buckets of equal spans.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {

    private final long startMillis;
    private final long endMillis;
    private final long bucketMillis;
    private final List<DataType> dataTypes;
    private final List<DataType> aggregatedDataTypes;
    private final List<DataSource> aggregatedDataSources;

    private DataReadRequest(Builder builder) {
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
        bucketMillis = builder.bucketMillis;
        dataTypes = Collections.unmodifiableList(builder.dataTypes);
        aggregatedDataTypes = Collections.unmodifiableList(builder.aggregatedDataTypes);
        aggregatedDataSources = Collections.unmodifiableList(builder.aggregatedDataSources);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 0 when the read is not bucketed
     */
    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public List<DataSource> getAggregatedDataSources() {
        return aggregatedDataSources;
    }

    public static final class Builder {
        private long startMillis;
        private long endMillis;
        private long bucketMillis;
        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<DataType> aggregatedDataTypes = new ArrayList<>();
        private final List<DataSource> aggregatedDataSources = new ArrayList<>();

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * The whole history is on this device here, so there is no server to ask as well
         */
        public Builder enableServerQueries() {
            return this;
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            // Any duration is taken, whereas Google Fit requires a positive one; here 0 means no
            // bucketing.
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder aggregate(DataSource dataSource) {
            aggregatedDataSources.add(dataSource);
            return this;
        }

        public Builder aggregate(DataType dataType) {
            // Google Fit rejects a type that has no aggregate type, whereas this builder accepts
            // any type.
            aggregatedDataTypes.add(dataType);
            return this;
        }

        public DataReadRequest build() {
            // Only that the end is after the start is checked, whereas Google Fit also rejects a
            // start of zero or less and a request that reads nothing at all.
            if (endMillis <= startMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            if (bucketMillis == 0 && !(aggregatedDataTypes.isEmpty() && aggregatedDataSources.isEmpty())) {
                throw new IllegalStateException("Aggregation needs a bucketing strategy");
            }
            return new DataReadRequest(this);
        }
    }
}
