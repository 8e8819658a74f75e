// Stand-in for Google Fit (play-services-fitness): what changed in the history, carried in the extras of a data-update listener's intent.
package com.google.android.gms.fitness.data;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public final class DataUpdateNotification implements Serializable {
    public static final int OPERATION_INSERT = 1;
    public static final int OPERATION_DELETE = 2;
    public static final int OPERATION_UPDATE = 3;

    public static final String EXTRA_DATA_UPDATE_NOTIFICATION = "com.google.android.gms.fitness.EXTRA_DATA_UPDATE_NOTIFICATION";

    private final long updateStartMillis;
    private final long updateEndMillis;
    private final int operationType;
    private final DataSource dataSource;

    /**
     * Made by the stand-in's history when points change under a registered listener
     */
    public DataUpdateNotification(long updateStartMillis, long updateEndMillis, int operationType, DataSource dataSource) {
        this.updateStartMillis = updateStartMillis;
        this.updateEndMillis = updateEndMillis;
        this.operationType = operationType;
        this.dataSource = dataSource;
    }

    /**
     * The notification an intent carries, null for any other intent
     */
    @Nullable
    public static DataUpdateNotification getDataUpdateNotification(Intent intent) {
        Object extra = intent.getSerializableExtra(EXTRA_DATA_UPDATE_NOTIFICATION);
        return extra instanceof DataUpdateNotification ? (DataUpdateNotification) extra : null;
    }

    public long getUpdateStartTime(TimeUnit unit) {
        return unit.convert(updateStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getUpdateEndTime(TimeUnit unit) {
        return unit.convert(updateEndMillis, TimeUnit.MILLISECONDS);
    }

    public int getOperationType() {
        return operationType;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }
}
