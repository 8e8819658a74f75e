package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The fields every peripheral has, filled by Gson from the bundled peripheral lists. Subclasses add what their
 * connection type needs.
 */
public abstract class Peripheral implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of measurement a peripheral takes.
     */
    public enum PeripheralType {
        None, GlucoseMeter, BloodPressure, HeartRate, WeightScale, Thermometer, PulseOximeter
    }

    /**
     * How a peripheral is read: over Bluetooth or by the camera.
     */
    public enum ConnectionType {
        BT, OCR;

        public String getName() {

            return name();
        }
    }

    private final ConnectionType connectionType;

    @Expose
    @SerializedName(value = "PeripheralID")
    private int peripheralID;

    @Expose
    @SerializedName(value = "Name")
    private String name;

    @Expose
    @SerializedName(value = "Type")
    private PeripheralType type;

    @Expose
    @SerializedName(value = "Model")
    private String model;

    @Expose
    @SerializedName(value = "Manufacturer")
    private String manufacturer;

    @Expose
    @SerializedName(value = "ImageURL")
    private String imageUrl;

    @Expose
    @SerializedName(value = "Disabled")
    private boolean disabled;

    protected Peripheral(ConnectionType connectionType) {

        this.connectionType = connectionType;
    }

    /**
     * Copies the base fields of another peripheral into this one.
     */
    protected void copy(Peripheral p) {

        peripheralID = p.peripheralID;
        name = p.name;
        type = p.type;
        model = p.model;
        manufacturer = p.manufacturer;
        imageUrl = p.imageUrl;
        disabled = p.disabled;
    }

    /**
     * Peripherals are equal when they have the same connection type and id.
     */
    @Override
    public boolean equals(Object other) {

        if (!(other instanceof Peripheral)) {
            return false;
        }
        Peripheral p = (Peripheral) other;
        return connectionType == p.connectionType && peripheralID == p.peripheralID;
    }

    @Override
    public int hashCode() {

        return 31 * connectionType.hashCode() + peripheralID;
    }

    public int getPeripheralID() {

        return peripheralID;
    }

    public String getName() {

        return name;
    }

    public PeripheralType getType() {

        return type;
    }

    public String getModel() {

        return model;
    }

    public String getManufacturer() {

        return manufacturer;
    }

    public String getImageUrl() {

        return imageUrl;
    }

    public boolean isDisabled() {

        return disabled;
    }

    public ConnectionType getConnectionType() {

        return connectionType;
    }
}
