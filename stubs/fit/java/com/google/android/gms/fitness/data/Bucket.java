// Stand-in for Google Fit (play-services-fitness): one time span of a bucketed read, with a data set per aggregated type.
package com.google.android.gms.fitness.data;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Bucket {

    private final long startMillis;
    private final long endMillis;
    private final List<DataSet> dataSets;

    /**
     * Made by the stand-in's history when it answers a bucketed read
     */
    public Bucket(long startMillis, long endMillis, List<DataSet> dataSets) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.dataSets = dataSets;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The end is exclusive
     */
    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The bucket's data set of that (aggregate) type, null when the read did not ask for it
     */
    @Nullable
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == dataType) {
                return dataSet;
            }
        }
        return null;
    }
}
