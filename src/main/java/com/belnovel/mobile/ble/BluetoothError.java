package com.belnovel.mobile.ble;

import com.belnovel.mobile.BelnovelMobile;

/**
 * Why a Bluetooth pairing, reading or request failed. Each error's message is a string resource
 * of the SDK, read in the application's locale.
 */
public enum BluetoothError {

    BluetoothTurnedOff(R.string.BluetoothTurnedOff),
    Cancelled(R.string.error_code_cancelled),
    CommunicationFailure(R.string.CommunicationFailure),
    ConnectionTimeout(R.string.ConnectionTimeout),
    InvalidPermissions(R.string.InvalidPermissions),
    LocationIsOff(R.string.location_off),
    NoReading(R.string.NoReading),
    NoUser(R.string.NoUser),
    PairingFailure(R.string.PairingFailure);

    private final int messageId;

    BluetoothError(int messageId) {

        this.messageId = messageId;
    }

    /**
     * @return the localized message of this error
     */
    public String getMessage() {

        return BelnovelMobile.getApplicationContext().getString(messageId);
    }
}
