package com.belnovel.mobile.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * This exposes all of the fields that can be defined for a Bluetooth Peripheral. Supported peripherals are loaded from
 * the bundled bluetooth.json asset; {@link #initListener initListener} loads them once the library is initialized.
 * It is advisable that you start your accessors using {@link #getPeripheralForID(int)}.
 */
public final class BluetoothPeripheral extends Peripheral implements Comparable<BluetoothPeripheral> {

    /**
     * Bluetooth Peripheral specific options to set.
     */
    public enum BluetoothPeripheralOption {

        /** Default Peripheral option. */
        BluetoothPeripheralOptionNone(0),
        /** Option indicating the Peripheral will connect to the device automatically after a measurement is taken. */
        BluetoothPeripheralOptionConnectsAfterMeasurement(1);

        private final int option;

        BluetoothPeripheralOption(int option) {

            this.option = option;
        }

        public int getValue() {
            return option;
        }
    }

    /**
     * Replaced wholesale by loadPeripherals. Unmodifiable views handed out earlier keep pointing
     * at the list that was current when they were made.
     */
    private static transient volatile List<BluetoothPeripheral> peripherals;
    /**
     * Reloads the list every time the library reports initialization, so each initialization reads
     * the bundled file again.
     */
    private static final BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener() {

        @Override
        public void onInitialized() {

            loadPeripherals();
        }
    };

    static {

        BelnovelMobile.getInstance().addListener(initListener);
    }

    @Expose
    @SerializedName(value = "BroadcastingName")
    private String broadcastingName;

    @Expose
    @SerializedName(value = "BroadcastingServiceID")
    private String broadcastingServiceUUID;

    @Expose
    @SerializedName(value = "CharacteristicID")
    private String characteristicUUID;

    @Expose
    @SerializedName(value = "ConnectionTimeout")
    private Integer connectionTimeoutInterval;

    @Expose
    @SerializedName(value = "Instruction")
    private String instruction;

    @Expose
    @SerializedName(value = "Options")
    private Integer options;

    @Expose
    @SerializedName(value = "PairingInstruction")
    private String pairingInstruction;

    @Expose
    @SerializedName(value = "ReadingInstruction")
    private String readingInstruction;

    @Expose
    @SerializedName(value = "ReadingServiceID")
    private String readingServiceUUID;

    @Expose
    @SerializedName(value = "ReadingTimeout")
    private Integer readingTimeoutInterval;

    /**
     * Has no serialized name. It is filled lazily by getRegexPattern and carried over by copy.
     */
    @Expose
    private Pattern regexPattern;

    @Expose
    @SerializedName(value = "RequiresPairing")
    private Boolean requiresPairing;

    @Expose
    @SerializedName(value = "LibVersion")
    private String version;

    /**
     * Has a default so getPinString is non-null until setPinString replaces it.
     */
    @Expose
    private String pinString = "000000";


    public BluetoothPeripheral() {

        super(ConnectionType.BT);
    }

    /**
     * Retrieve a BluetoothPeripheral object by ID
     *
     * @param peripheralId the ID to indicate which Peripheral returned
     * @return the peripheral object
     */
    public static BluetoothPeripheral getPeripheralForID(int peripheralId) {

        // The BLE feature gate is checked on every public lookup, before the list is touched.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        List<BluetoothPeripheral> availableBluetoothPeripherals = getSupportedPeripherals();

        // Linear scan where the first match wins. An ID not in the file, or one marked disabled
        // there, yields null.
        for (BluetoothPeripheral peripheral : availableBluetoothPeripherals) {

            if (peripheral.getPeripheralID() == peripheralId) {
                return peripheral;
            }

        }

        //We could not find a peripheral with matching id
        return null;
    }

    /**
     * Retrieve all Peripheral objects for the given type
     *
     * @param type the type of peripherals to return
     * @return the List of BluetoothPeripheral objects
     */
    public static List<BluetoothPeripheral> getPeripheralsForType(PeripheralType type) {

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        List<BluetoothPeripheral> allAvailablePeripherals = getSupportedPeripherals();

        // A new mutable list on each call, empty rather than null when no peripheral has the type.
        List<BluetoothPeripheral> peripheralsOfType = new ArrayList<BluetoothPeripheral>();

        for (BluetoothPeripheral peripheral : allAvailablePeripherals) {

            if (peripheral.getType() == type) {
                peripheralsOfType.add(peripheral);
            }
        }

        return peripheralsOfType;

    }

    /**
     * Get the list of available BluetoothPeripheral objects for the platform
     *
     * @return the List of BluetoothPeripheral objects
     */
    public static List<BluetoothPeripheral> getSupportedPeripherals() {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // The outer test lets an empty list through, but the locked test reloads only on null. An
        // empty list (all entries disabled, or a failed read) stays empty until the init listener
        // reloads it.
        if (peripherals == null || peripherals.isEmpty()) {
            synchronized (BluetoothPeripheral.class) {
                if (peripherals == null)
                    loadPeripherals();
            }
        }

        // Read-only view over the live list, not a copy.
        return Collections.unmodifiableList(peripherals);
    }

    private static void loadPeripherals() {

        // Filled before it is published, so a lookup never sees a half-filled list. An IOException
        // publishes an empty list rather than null, and getSupportedPeripherals does not retry.
        List<BluetoothPeripheral> loaded = new ArrayList<BluetoothPeripheral>();
        try (InputStream input = BelnovelMobile.getApplicationContext().getAssets().open("json/bluetooth.json");
             JsonReader reader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(input))) {
            BluetoothPeripheral[] periphs = GsonUtil.getInstance().fromJson(reader, BluetoothPeripheral[].class);
            for (BluetoothPeripheral peripheral : periphs) {
                // Entries flagged disabled are dropped here, so no lookup can ever return them.
                if (!peripheral.isDisabled()) {
                    loaded.add(peripheral);
                }
            }

            // Reached only after a successful parse, so on IOException the builder is not
            // registered. Each reload registers a new builder under the same name.
            PeripheralFactory.addPeripheralBuilder(Peripheral.ConnectionType.BT.getName(), new BLEPeripheralBuilder());
        } catch (IOException e) {
            BelnovelLog.e(e);
        }
        peripherals = loaded;
    }

    @Override
    protected void copy(Peripheral p) {

        super.copy(p);

        // Throws ClassCastException if p is any other Peripheral subtype.
        BluetoothPeripheral copyP = (BluetoothPeripheral) p;

        broadcastingName = copyP.broadcastingName;
        broadcastingServiceUUID = copyP.broadcastingServiceUUID;
        readingServiceUUID = copyP.readingServiceUUID;
        characteristicUUID = copyP.characteristicUUID;
        requiresPairing = copyP.requiresPairing;
        options = copyP.options;
        connectionTimeoutInterval = copyP.connectionTimeoutInterval;
        readingTimeoutInterval = copyP.readingTimeoutInterval;
        version = copyP.version;
        pairingInstruction = copyP.pairingInstruction;
        instruction = copyP.instruction;
        readingInstruction = copyP.readingInstruction;
        // Pattern is immutable, so both objects can use the same compiled instance.
        regexPattern = copyP.regexPattern;
        pinString = copyP.pinString;

    }

    @Override
    public boolean equals(Object other) {

        boolean isEqual = super.equals(other);
        // Narrows the base equality to BluetoothPeripheral instances; any other type is unequal.
        isEqual = isEqual && (other instanceof BluetoothPeripheral);

        return isEqual;
    }

    /**
     * The name to match when identifying the Peripheral. Clients should use {@link #getRegexPattern()} for best results due to similarly able peripheral devices. The
     * two are not exclusive.
     * <br/><b>Default:</b> nil
     *
     * @return The advertised name of the Peripheral sent by the peripheral.
     */
    public String getBroadcastingName() {

        return broadcastingName;
    }

    /**
     * The UUID to match when identifying the Peripheral. A 4 character value is treated as a 16 bit Bluetooth code.
     * <br/><b>Default:</b> nil
     *
     * @return The advertised UUID, or null if it cannot be parsed
     */
    public UUID getBroadcastingService() {

        // A null or malformed string lands in the catch and yields null. Exactly four characters
        // go through the 16-bit code conversion; anything else must be full UUID text.
        try {
            if (broadcastingServiceUUID.length() == 4)
                return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(broadcastingServiceUUID).getUuid();
            return UUID.fromString(broadcastingServiceUUID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return The Advertised service UUID string
     */
    public String getBroadcastingServiceUUID() {

        return broadcastingServiceUUID;
    }

    /**
     * The UUID of the characteristic to read when retrieving the value from the Peripheral's service.
     * <br/><b>Default:</b> nil
     *
     * @return The advertised UUID, or null if it cannot be parsed
     */
    public UUID getCharacteristic() {

        // Same parsing rule as getBroadcastingService.
        try {
            if (characteristicUUID.length() == 4)
                return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
            return UUID.fromString(characteristicUUID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return The Advertised Characteristic UUID String
     */
    public String getCharacteristicUUID() {

        return characteristicUUID;
    }

    /**
     * The amount of time to wait for a connection to be created once the peripheral has been discovered by the client.
     *
     * @return The Integer value in seconds
     */
    public Integer getConnectionTimeoutInterval() {

        return connectionTimeoutInterval;
    }

    /**
     * The instructions to display to the user when pairing is complete. This is a generic instruction to be displayed if no pairing instructions to the user of the
     * Peripheral are to be displayed. <br/><b>Default:</b> nil
     *
     * @return The String of localized instructions
     */
    public String getInstruction() {

        return instruction;
    }

    /**
     * The integer value of the BluetoothPeripheralOption values.
     *
     * @return options value
     */
    public Integer getOptions() {

        return options;
    }

    /**
     * The instructions to display to the user for Peripherals that display a unique pairing code <br/><b>Default:</b> <b>nil</b>
     *
     * @return String
     */
    public String getPairingInstruction() {

        return pairingInstruction;
    }

    String getPinString() {

        return pinString;
    }

    /*
     * The instructions to display to the user for Peripherals to indicate how to begin a reading. <br/><b>Default:</b> <b>nil</b>
     * @return String
     */

    public String getReadingInstruction() {

        return readingInstruction;
    }

    /**
     * The UUID of the Service that needs to be read in order to retrieve the value from the characteristic.
     * <br/><b>Default:</b> nil
     *
     * @return The advertised UUID or nil
     */
    public UUID getReadingService() {

        // Same parsing rule as getBroadcastingService.
        try {
            if (readingServiceUUID.length() == 4)
                return CompatBluetoothUuid.getParcelUUIDfrom16BitCode(readingServiceUUID).getUuid();
            return UUID.fromString(readingServiceUUID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return The Advertised Reading Service UUID String
     */
    public String getReadingServiceUUID() {

        return readingServiceUUID;
    }

    /**
     * The amount of time to give the Peripheral to communicate it's values before closing the connection.
     *
     * @return The Integer value in seconds
     */
    public Integer getReadingTimeoutInterval() {

        return readingTimeoutInterval;
    }

    /**
     * The regular expression built from the broadcasting name, used to match device names when scanning. It is compiled
     * case insensitively on first use.
     *
     * @return The regular expression to match
     */
    public Pattern getRegexPattern() {

        // Compiled once and cached. The broadcasting name is treated as a regular expression, not
        // literal text. An invalid expression throws PatternSyntaxException on every call, since
        // nothing gets cached.
        if (regexPattern == null) {

            if (broadcastingName != null) {
                regexPattern = Pattern.compile(broadcastingName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } else {
                // With no broadcasting name, a fallback pattern is cached instead of null, so
                // callers never receive null.
                regexPattern = Pattern.compile("");
            }

        }

        return regexPattern;
    }

    public ConcurrentHashMap<String, Object> getSessionData(String identifier) {

        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> sessions = Session.getInstance()
                .getDataForBluetoothPeripheralID(getPeripheralID());
        // Null when nothing was stored under this identifier. A null identifier throws
        // NullPointerException from ConcurrentHashMap.
        return sessions.get(identifier);
    }

    /**
     * @return The String outlining the version of the library for this Peripheral
     */
    public String getVersion() {

        return version;
    }

    public boolean matchesRegexPattern(String nameMatch) {

        if (nameMatch != null) {

            // find() accepts a match anywhere in the name and ignores case: the pattern "abc"
            // matches "XABC-12".
            return getRegexPattern().matcher(nameMatch).find();

        }

        // A null device name never matches.
        return false;
    }

    /** @return The Boolean indicating if the Peripheral requires pairing to be completed */
    public Boolean requiresPairing() {

        return requiresPairing;
    }

    public void setPinString(String pinString) {

        this.pinString = pinString;

    }

    public void setSessionData(String identifier, ConcurrentHashMap<String, Object> data) {

        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> sessions = Session.getInstance()
                .getDataForBluetoothPeripheralID(getPeripheralID());
        // ConcurrentHashMap rejects a null identifier or null data with NullPointerException.
        sessions.put(identifier, data);
        // Writes the map back to the session, so the update is stored even if the getter hands out
        // a copy.
        Session.getInstance().setDataForBluetoothPeripheral(getPeripheralID(), sessions);
    }

    @Override
    public int compareTo(BluetoothPeripheral other) {

        // ID 1001 sorts before 1000. Every other pair is ordered by ascending ID; for example, 5
        // against 9 gives -4.
        if (getPeripheralID() == 1001 && other.getPeripheralID() == 1000)
            return -1;
        if (getPeripheralID() == 1000 && other.getPeripheralID() == 1001)
            return 1;
        return getPeripheralID() - other.getPeripheralID();
    }
}
