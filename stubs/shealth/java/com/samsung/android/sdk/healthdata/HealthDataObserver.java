// Stand-in for the Samsung Health SDK: told when rows of the data type it observes are inserted or updated.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

public abstract class HealthDataObserver {
    private final Handler handler;

    /**
     * @param handler where onChange runs; null runs it on the thread that changed the data
     */
    public HealthDataObserver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onChange(String dataTypeName);

    public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
        store.checkConnected();
        HealthDataService.addObserver(store, dataType, observer);
    }

    public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        HealthDataService.removeObserver(store, observer);
    }

    void dispatchChange(String dataType) {
        if (handler == null) {
            onChange(dataType);
        } else {
            handler.post(() -> onChange(dataType));
        }
    }
}
