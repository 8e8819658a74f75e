// Stand-in for the Samsung Health SDK: the property names of the data types that the project reads.
package com.samsung.android.sdk.healthdata;

public class HealthConstants {

    public interface Common {
        String UUID = "datauuid";
        String CREATE_TIME = "create_time";
        String UPDATE_TIME = "update_time";
        String DEVICE_UUID = "deviceuuid";
        String PACKAGE_NAME = "pkg_name";
    }

    public interface DiscreteMeasurement extends Common {
        String START_TIME = "start_time";
        String TIME_OFFSET = "time_offset";
    }

    public interface StepDailyTrend extends Common {
        String DAY_TIME = "day_time";
    }
}
