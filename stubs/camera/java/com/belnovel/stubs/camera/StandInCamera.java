// Stand-in for the device camera and the OCR engine: delivers the frames a run queues (a picture and the display values read from it, label to text), one by one, in order.
package com.belnovel.stubs.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public final class StandInCamera {

    /**
     * Told of each frame on the main looper while the camera is open
     */
    public interface FrameListener {
        void onFrame(Bitmap frame, Map<String, String> values);
    }

    private static final int FRAME_WIDTH = 320;
    private static final int FRAME_HEIGHT = 240;

    private static final Deque<Map<String, String>> frames = new ArrayDeque<>();
    private static FrameListener listener;
    private static Handler handler;

    /* Delivers the next queued frame, then posts itself again while frames remain */
    private static final Runnable deliverFrame = new Runnable() {
        @Override
        public void run() {
            FrameListener target;
            Map<String, String> values;
            synchronized (StandInCamera.class) {
                target = listener;
                values = target == null ? null : frames.poll();
            }
            if (values == null) {
                return;
            }
            target.onFrame(Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888), values);
            schedule();
        }
    };

    private StandInCamera() {
    }

    /**
     * Queues frames, each given by the values the OCR engine recognises in it
     */
    public static synchronized void queue(List<Map<String, String>> frameValues) {
        frames.addAll(frameValues);
        schedule();
    }

    /**
     * Opens the camera: queued frames go to the listener from now on
     */
    public static synchronized void open(FrameListener frameListener) {
        listener = frameListener;
        schedule();
    }

    /**
     * Closes the camera if the listener still holds it; frames not yet delivered stay queued
     */
    public static synchronized void close(FrameListener frameListener) {
        if (listener == frameListener) {
            listener = null;
        }
    }

    private static synchronized void schedule() {
        if (listener == null || frames.isEmpty()) {
            return;
        }
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacks(deliverFrame);
        handler.post(deliverFrame);
    }
}
