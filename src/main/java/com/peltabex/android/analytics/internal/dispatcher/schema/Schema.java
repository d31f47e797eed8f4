package com.peltabex.android.analytics.internal.dispatcher.schema;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The device data that is handed to content: the screen size in physical pixels, the OS version
 * and the device model.
 */
public class Schema {
    /**
     * Insertion order is kept, so availableKeys lists the keys in the order they are put below.
     */
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public Schema(Context context) {
        // Read once here, so a later rotation or resize is not reflected.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mValues.put("screen.width", metrics.widthPixels);
        mValues.put("screen.height", metrics.heightPixels);
        mValues.put("os.version", Build.VERSION.RELEASE);
        mValues.put("device.model", Build.MODEL);
    }

    public Set<String> availableKeys() {
        // A live view of the map: removing a key from it removes the value.
        return mValues.keySet();
    }

    public Object getValueFor(String key) {
        return mValues.get(key);
    }
}
