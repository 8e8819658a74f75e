package com.belnovel.mobile.auth;

import com.belnovel.mobile.Session;

/**
 * The licence gate of the SDK's features. A feature is granted only when the licence that the platform returned
 * for the current session lists it.
 */
public final class PackageAccess {

    /**
     * The features a licence can grant.
     */
    public enum Feature {
        BLE, OCR, AGGREGATOR
    }

    private PackageAccess() {
    }

    /**
     * @return true when the platform's licence for the current session lists the feature
     */
    public static boolean hasAccess(Feature feature) {

        return Session.getInstance().getLicensedFeatures().contains(feature);
    }

    /**
     * Throws {@link PackageAccessException} when the feature is not granted.
     */
    public static void throwAccessException(Feature feature) {

        if (!hasAccess(feature)) {
            throw new PackageAccessException();
        }
    }
}
