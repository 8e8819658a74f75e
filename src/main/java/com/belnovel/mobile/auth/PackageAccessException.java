package com.belnovel.mobile.auth;

import android.content.Context;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.ble.R;

/**
 * Thrown when a feature is used that the licence of the session does not grant. Its message is the invalid_license
 * string.
 */
public class PackageAccessException extends RuntimeException {

    public PackageAccessException() {

        super(message());
    }

    private static String message() {

        Context context = BelnovelMobile.getApplicationContext();
        return context == null ? null : context.getString(R.string.invalid_license);
    }
}
