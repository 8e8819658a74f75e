// Stand-in for Google Fit (play-services-fitness): asks that changes to one data type send a PendingIntent.
package com.google.android.gms.fitness.request;

import android.app.PendingIntent;

import com.google.android.gms.fitness.data.DataType;

public final class DataUpdateListenerRegistrationRequest {

    private final DataType dataType;
    private final PendingIntent pendingIntent;

    private DataUpdateListenerRegistrationRequest(DataType dataType, PendingIntent pendingIntent) {
        this.dataType = dataType;
        this.pendingIntent = pendingIntent;
    }

    public DataType getDataType() {
        return dataType;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public static final class Builder {
        private DataType dataType;
        private PendingIntent pendingIntent;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public DataUpdateListenerRegistrationRequest build() {
            // Google Fit's builder can name a data source instead of a type, whereas only a type
            // is offered here, so it is required.
            if (dataType == null || pendingIntent == null) {
                throw new IllegalStateException("Must set data type and pending intent");
            }
            return new DataUpdateListenerRegistrationRequest(dataType, pendingIntent);
        }
    }
}
