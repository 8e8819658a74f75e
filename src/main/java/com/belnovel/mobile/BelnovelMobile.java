package com.belnovel.mobile;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the application context of the SDK. Its listeners are told once the SDK is initialized, which is when the
 * bundled peripheral lists are loaded.
 */
public final class BelnovelMobile {

    /**
     * Told when the SDK has been initialized with an application context.
     */
    public interface BelnovelMobileListener {

        void onInitialized();
    }

    private static final BelnovelMobile INSTANCE = new BelnovelMobile();

    private static volatile Context applicationContext;

    private final List<BelnovelMobileListener> listeners = new CopyOnWriteArrayList<>();

    private BelnovelMobile() {
    }

    public static BelnovelMobile getInstance() {

        return INSTANCE;
    }

    /**
     * @return the application context given to {@link #initialize(Context)}, or null before it
     */
    public static Context getApplicationContext() {

        return applicationContext;
    }

    /**
     * Stores the application context, then tells each listener onInitialized().
     */
    public void initialize(Context context) {

        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (BelnovelMobileListener listener : listeners) {
            listener.onInitialized();
        }
    }

    /**
     * Adds the listener; it is told at once when the SDK is already initialized.
     */
    public void addListener(BelnovelMobileListener listener) {

        listeners.add(listener);
        if (applicationContext != null) {
            listener.onInitialized();
        }
    }
}
