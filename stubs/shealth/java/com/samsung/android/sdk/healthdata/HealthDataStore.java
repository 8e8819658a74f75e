// Stand-in for the Samsung Health SDK: an app's connection to the service, reported to its listener.
package com.samsung.android.sdk.healthdata;

import android.content.Context;

/**
 * The service answers a connection at once: connected, or failed with the error the run set on
 * {@link HealthDataService#setConnectionError}.
 */
public class HealthDataStore {
    private final ConnectionListener listener;
    private volatile boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    public void connectService() {
        Integer error = HealthDataService.connectionError();
        if (error == null) {
            connected = true;
            listener.onConnected();
        } else {
            listener.onConnectionFailed(new HealthConnectionErrorResult(error));
        }
    }

    /**
     * Drops the connection and the observers added through it.
     */
    public void disconnectService() {
        if (connected) {
            connected = false;
            HealthDataService.removeObservers(this);
            listener.onDisconnected();
        }
    }

    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("The health data store is not connected");
        }
    }

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }
}
