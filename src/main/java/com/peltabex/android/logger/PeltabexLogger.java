/*
 * Filters log calls by a per-tag set of levels before passing them to android.util.Log. Each
 * public method asks isOn about its own level, and isOn reads the shared map under the object's
 * lock.
 */
package com.peltabex.android.logger;

import android.util.Log;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes to android.util.Log, at the levels turned on for each tag. A tag with none set writes
 * info, warnings and errors.
 */
public class PeltabexLogger {

    public enum Level {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private static final EnumSet<Level> DEFAULT_LEVELS = EnumSet.of(Level.INFO, Level.WARN, Level.ERROR);

    private final Map<String, EnumSet<Level>> mLevels = new HashMap<String, EnumSet<Level>>();

    public synchronized void setLogLevel(String tag, EnumSet<Level> levels) {
        // Copies the set, so later changes to the caller's set do not change this tag's levels. An
        // empty set silences the tag completely.
        mLevels.put(tag, EnumSet.copyOf(levels));
    }

    private synchronized boolean isOn(String tag, Level level) {
        EnumSet<Level> levels = mLevels.get(tag);
        // A tag that was never set uses INFO, WARN and ERROR. Levels are independent, so a set of
        // only DEBUG logs debug messages but not errors.
        return (levels != null ? levels : DEFAULT_LEVELS).contains(level);
    }

    public void v(String tag, String message) {
        if (isOn(tag, Level.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    public void d(String tag, String message) {
        if (isOn(tag, Level.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public void i(String tag, String message) {
        if (isOn(tag, Level.INFO)) {
            Log.i(tag, message);
        }
    }

    public void w(String tag, String message) {
        if (isOn(tag, Level.WARN)) {
            Log.w(tag, message);
        }
    }

    public void e(String tag, String message) {
        if (isOn(tag, Level.ERROR)) {
            Log.e(tag, message);
        }
    }

    public void e(String tag, String message, Throwable error) {
        if (isOn(tag, Level.ERROR)) {
            Log.e(tag, message, error);
        }
    }
}
