// Stand-in for Google Fit (play-services-fitness): where data points come from: an app's stream of one data type, raw or derived.
package com.google.android.gms.fitness.data;

import java.io.Serializable;

/**
 * This class is Serializable so that it can travel in intent extras, whereas Google Fit's
 * DataSource is Parcelable.
 */
public final class DataSource implements Serializable {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String appPackageName;
    private final DataType dataType;
    private final int type;
    private final String streamName;

    private DataSource(Builder builder) {
        appPackageName = builder.appPackageName;
        dataType = builder.dataType;
        type = builder.type;
        streamName = builder.streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public int getType() {
        return type;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * Names the stream uniquely: kind, data type, app and stream name
     */
    public String getStreamIdentifier() {
        // Google Fit also adds the device and leaves out parts that are not set, whereas here
        // unset app and stream names stay as empty text between colons.
        return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":" + appPackageName + ":" + streamName;
    }

    @Override
    public String toString() {
        return getStreamIdentifier();
    }

    public static final class Builder {
        private String appPackageName = "";
        private DataType dataType;
        private int type = TYPE_RAW;
        private String streamName = "";

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(this);
        }
    }
}
