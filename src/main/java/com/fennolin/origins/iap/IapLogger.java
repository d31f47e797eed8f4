package com.fennolin.origins.iap;

import android.util.Log;

/**
 * Log of the purchase code.
 */
public class IapLogger {
    /**
     * Every message goes to the platform log at debug level.
     */
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
