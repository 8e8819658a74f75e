// Stand-in for the Samsung Health SDK: a device that wrote data, as the run registers it.
package com.samsung.android.sdk.healthdata;

public class HealthDevice {
    private final String uuid;
    private final String manufacturer;
    private final String model;
    private final String customName;

    public HealthDevice(String uuid, String manufacturer, String model, String customName) {
        this.uuid = uuid;
        this.manufacturer = manufacturer;
        this.model = model;
        this.customName = customName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getCustomName() {
        return customName;
    }
}
