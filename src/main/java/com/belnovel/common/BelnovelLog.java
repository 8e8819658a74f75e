/*
 * Each public method ends in the private log, which drops the message unless isLoggable passes,
 * turns a null message into empty text, appends any throwable's stack trace and prints under one
 * tag. The hex and format overloads check isLoggable first, so they build no text for a message
 * that would be dropped.
 */
package com.belnovel.common;

import android.util.Log;

import java.util.Locale;

/**
 * Static logging of the SDK to Logcat. Nothing is written until {@link #globalLoggingEnabled(boolean)} switches it on;
 * messages below the level given to {@link #setLogLevel(int)} (an android.util.Log priority) are dropped.
 */
public final class BelnovelLog {

    private static final String TAG = "BelnovelMobile";

    /**
     * Volatile, so a switch made on one thread is seen by logging on any other.
     */
    private static volatile boolean enabled = false;
    private static volatile int logLevel = Log.INFO;

    private BelnovelLog() {
    }

    public static void globalLoggingEnabled(boolean enable) {

        enabled = enable;
    }

    public static void setLogLevel(int level) {

        logLevel = level;
    }

    public static void d(String message) {

        log(Log.DEBUG, message, null);
    }

    /** Logs the bytes as upper-case hex. */
    public static void d(byte[] bytes) {

        if (isLoggable(Log.DEBUG)) {
            StringBuilder hex = new StringBuilder();
            if (bytes != null) {
                for (byte b : bytes) {
                    // A negative byte prints as its unsigned value, so {0x0A, -1} gives "0AFF"; a
                    // null array logs an empty line.
                    hex.append(String.format("%02X", b));
                }
            }
            log(Log.DEBUG, hex.toString(), null);
        }
    }

    public static void i(String message) {

        log(Log.INFO, message, null);
    }

    public static void i(String format, Object... args) {

        if (isLoggable(Log.INFO)) {
            // Locale.US keeps the formatted numbers the same whatever the device locale.
            log(Log.INFO, String.format(Locale.US, format, args), null);
        }
    }

    public static void w(String message) {

        log(Log.WARN, message, null);
    }

    public static void w(String format, Object... args) {

        if (isLoggable(Log.WARN)) {
            log(Log.WARN, String.format(Locale.US, format, args), null);
        }
    }

    public static void w(Throwable throwable, String message) {

        log(Log.WARN, message, throwable);
    }

    public static void e(String message) {

        log(Log.ERROR, message, null);
    }

    public static void e(Throwable throwable) {

        // A null throwable logs an empty line with no trace.
        log(Log.ERROR, throwable == null ? null : throwable.getMessage(), throwable);
    }

    public static void e(String message, Throwable throwable) {

        log(Log.ERROR, message, throwable);
    }

    public static void e(Throwable throwable, String message) {

        log(Log.ERROR, message, throwable);
    }

    private static boolean isLoggable(int priority) {

        // Log priorities rise from VERBOSE (2) to ASSERT (7); with the default INFO (4), DEBUG (3)
        // is dropped and WARN (5) passes.
        return enabled && priority >= logLevel;
    }

    private static void log(int priority, String message, Throwable throwable) {

        if (!isLoggable(priority)) {
            return;
        }
        String text = message == null ? "" : message;
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, TAG, text);
    }
}
