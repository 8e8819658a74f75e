/*
 * Persists BLE state in three private SharedPreferences files: one holds passive peripheral IDs
 * and monitored device addresses under separate keys, one maps device addresses to anchor
 * integers, and one maps device addresses to peripheral IDs. Each method fetches its file through
 * the application context on every call, so the class keeps no state of its own. Writes go through
 * apply, except in clear, which commits all three files.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BLESharedPrefsManager {
    static final String PASSIVE_PREFS_NAME = "belnovel.ble.pref";
    static final String ANCHOR_PREFS_NAME = "belnovel.anchors.pref";
    static final String KNOWN_DEVICES_NAME = "belnovel.devices.pref";
    static final String KEY_PASSIVE_PERIPHERALS = "passivePeripherals";
    static final String BACKGROUND_DEVICE_KEY = "background.devices";

    public static void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        Set<String> values = new HashSet<>();
        // A null argument leaves the set empty, so the stored list is replaced by an empty one
        // rather than left unchanged.
        if (peripherals != null) {
            for (BluetoothPeripheral bluetoothPeripheral : peripherals) {
                // IDs are stored as decimal strings because SharedPreferences stores string sets;
                // an ID of 12 becomes "12", and getPassivePeripherals parses it back.
                values.add(bluetoothPeripheral.getPeripheralID() + "");
            }
        }

        SharedPreferences prefs = BelnovelMobile.getApplicationContext()
                .getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(KEY_PASSIVE_PERIPHERALS, values);
        editor.apply();
    }

    public static Set<BluetoothPeripheral> getPassivePeripherals() {
        Set<String> passivePeripheralIDs = BelnovelMobile.getApplicationContext()
                .getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(KEY_PASSIVE_PERIPHERALS, new HashSet<String>());

        Set<BluetoothPeripheral> passivePeripherals = new HashSet<>();
        for (String id : passivePeripheralIDs) {
            try {
                // Entries that do not parse as integers, or whose ID getPeripheralForID maps to
                // null, are dropped, so the result can be smaller than the stored set.
                BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(Integer.parseInt(id));
                if (peripheral != null) {
                    passivePeripherals.add(peripheral);
                }
            } catch (NumberFormatException nfe) {
                // skip entries that are not valid peripheral IDs
            }
        }

        return passivePeripherals;
    }

    /** Anchors **/
    public static void saveAnchorForDevice(String deviceAddress, int anchor) {
        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(ANCHOR_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Negative anchors are clamped, so saving -5 stores 0; because getAnchorForDevice also
        // defaults to 0, a stored zero and a missing address read the same.
        editor.putInt(deviceAddress, Math.max(0, anchor));
        editor.apply();
    }

    public static int getAnchorForDevice(String deviceAddress) {
        return BelnovelMobile.getApplicationContext().getSharedPreferences(ANCHOR_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(deviceAddress, 0);
    }

    static public void clearAnchors() {
        BelnovelMobile.getApplicationContext().getSharedPreferences(ANCHOR_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    public static void addKnownDevice(String deviceAddress, BluetoothPeripheral peripheral) {

        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(KNOWN_DEVICES_NAME, Context.MODE_PRIVATE);

        // The address is the key and the peripheral's ID is the int value, so adding the same
        // address again replaces its ID.
        prefs.edit().putInt(deviceAddress, peripheral.getPeripheralID()).apply();

    }

    public static void removeKnownDevice(String deviceAddress) {

        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(KNOWN_DEVICES_NAME, Context.MODE_PRIVATE);

        prefs.edit().remove(deviceAddress).apply();

    }

    public static Map<String, ?> getKnownDevices() {

        // The returned map has device addresses as keys and the Integer peripheral IDs written by
        // addKnownDevice as values.
        return BelnovelMobile.getApplicationContext().getSharedPreferences(KNOWN_DEVICES_NAME, Context.MODE_PRIVATE).getAll();

    }

    public static void addMonitoredDevice(String deviceAddress, BluetoothPeripheral peripheral) {

        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE);

        // The stored set is copied before editing because SharedPreferences does not allow
        // changing the instance getStringSet returns; the write happens only when add reports that
        // the address was new.
        Set<String> backgroundDevices =
                new HashSet<>(prefs.getStringSet(BACKGROUND_DEVICE_KEY, new HashSet<String>()));
        if (backgroundDevices.add(deviceAddress)) {
            prefs.edit().putStringSet(BACKGROUND_DEVICE_KEY, backgroundDevices).apply();
        }
    }

    public static void removeMonitoredDevice(String deviceAddress) {

        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> backgroundDevices =
                new HashSet<>(prefs.getStringSet(BACKGROUND_DEVICE_KEY, new HashSet<String>()));
        // Same copy-then-write pattern; nothing is written if the address was not in the set.
        if(backgroundDevices.remove(deviceAddress)) {
            prefs.edit().putStringSet(BACKGROUND_DEVICE_KEY, backgroundDevices).apply();
        }
    }

    public static Set<String> getMonitoredDevices() {

        SharedPreferences prefs =
                BelnovelMobile.getApplicationContext().getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE);

        // This set lives in the passive file under its own key, so setPassivePeripherals leaves it
        // untouched, while clear empties it.
        return prefs.getStringSet(BACKGROUND_DEVICE_KEY, new HashSet<String>());

    }

    /** General **/
    public static void clear() {

        // commit writes synchronously, so all three files are empty when clear returns; clearing
        // the passive file drops both the peripheral IDs and the monitored addresses.
        BelnovelMobile.getApplicationContext().getSharedPreferences(PASSIVE_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();

        BelnovelMobile.getApplicationContext().getSharedPreferences(ANCHOR_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();

        BelnovelMobile.getApplicationContext().getSharedPreferences(KNOWN_DEVICES_NAME, Context.MODE_PRIVATE).edit().clear().commit();

    }

}
