package com.peltabex.android.analytics.internal.session;

/**
 * The time sessions are measured by.
 */
public class Clock {
    public long currentTimeSeconds() {
        // Truncates: 1999 ms gives 1 s, never rounded up.
        return System.currentTimeMillis() / 1000L;
    }
}
