/*
 * Static pass-throughs to android.util.Log, one per level, each forwarding its arguments
 * unchanged, so output and tag filtering are exactly those of Log.
 */
package com.peltabex.mediation.log;

import android.util.Log;

/**
 * The mediation code's log, over android.util.Log.
 */
public class FuseLog {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Log prints the throwable's stack trace after the message.
     */
    public static void w(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
