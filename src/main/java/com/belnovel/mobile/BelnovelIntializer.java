package com.belnovel.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

/**
 * The androidx.startup entry of the SDK: initializes {@link BelnovelMobile} with the application context. The
 * Bluetooth and Fit initializers depend on it.
 */
public class BelnovelIntializer implements Initializer<BelnovelMobile> {

    @NonNull
    @Override
    public BelnovelMobile create(@NonNull Context context) {

        BelnovelMobile.getInstance().initialize(context);
        return BelnovelMobile.getInstance();
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {

        return Collections.emptyList();
    }
}
