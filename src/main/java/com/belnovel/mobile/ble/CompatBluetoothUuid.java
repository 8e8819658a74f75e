package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * UUIDs from the text used in peripheral definitions: a 16-bit code such as "2A35" stands for that
 * code on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB.
 */
final class CompatBluetoothUuid {

    private static final String BASE_UUID_FORMAT = "0000%s-0000-1000-8000-00805f9b34fb";

    private CompatBluetoothUuid() {
    }

    static UUID getUUIDfrom16BitCode(String code) {

        return UUID.fromString(String.format(BASE_UUID_FORMAT, code));
    }

    static ParcelUuid getParcelUUIDfrom16BitCode(String code) {

        return new ParcelUuid(getUUIDfrom16BitCode(code));
    }

    /**
     * A 4-character text is a 16-bit code; anything else must be full UUID text.
     */
    static UUID getUUIDfromString(String uuid) {

        if (uuid.length() == 4) {
            return getUUIDfrom16BitCode(uuid);
        }
        return UUID.fromString(uuid);
    }
}
