// Stand-in for the Samsung Health SDK: the pending result of a request, delivered to one listener.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

/**
 * The service answers at once, so the result is ready when the holder is made. The listener is
 * called on the handler's thread when there is one, else on the calling thread.
 */
public class HealthResultHolder<T> {
    private final T result;
    private final Handler handler;
    private volatile boolean cancelled;

    HealthResultHolder(T result, Handler handler) {
        this.result = result;
        this.handler = handler;
    }

    public void setResultListener(final ResultListener<T> listener) {
        if (handler == null) {
            deliver(listener);
        } else {
            handler.post(() -> deliver(listener));
        }
    }

    private void deliver(ResultListener<T> listener) {
        if (!cancelled) {
            listener.onResult(result);
        }
    }

    public T await() {
        return result;
    }

    /**
     * A cancelled holder never calls its listener.
     */
    public void cancel() {
        cancelled = true;
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }
}
