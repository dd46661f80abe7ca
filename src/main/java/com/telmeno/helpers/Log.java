/*
 * Thin wrapper over android.util.Log that always writes warnings, errors and info lines, and
 * writes debug lines only while verbose is set.
 */
package com.telmeno.helpers;

/**
 * The SDK's logging: warnings and errors always, debug details only when verbose logging is on.
 */
public final class Log {

    /** Debug details (restricted) are logged only when this is set. */
    public static volatile boolean verbose = false;

    /**
     * Static helpers only; never instantiated.
     */
    private Log() {
    }

    public static void alwaysWarn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void alwaysError(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void restricted(String tag, String msg) {
        // Without verbose, the message is silently dropped.
        if (verbose) {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * Written at info level, regardless of verbose.
     */
    public static void writeToLog(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
