// Stand-in for the Samsung Health SDK: finds the devices that the service's rows name.
package com.samsung.android.sdk.healthdata;

public class HealthDeviceManager {
    private final HealthDataStore store;

    public HealthDeviceManager(HealthDataStore store) {
        this.store = store;
    }

    /**
     * @return the device registered with the uuid, or null
     */
    public HealthDevice getDeviceByUuid(String uuid) {
        store.checkConnected();
        return HealthDataService.device(uuid);
    }
}
