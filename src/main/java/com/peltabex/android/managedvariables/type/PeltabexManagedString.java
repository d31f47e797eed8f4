package com.peltabex.android.managedvariables.type;

import com.peltabex.android.PeltabexContext;

/**
 * A string the game reads by name, declared in the manifest as meta-data named
 * "com.peltabex.managed_variables.NAME" with its value.
 */
public class PeltabexManagedString {
    private final String mValue;

    private PeltabexManagedString(String value) {
        mValue = value;
    }

    /** The managed string of that name; its value is null when the manifest declares none. */
    public static PeltabexManagedString fetch(PeltabexContext context, String name) {
        Object value = context.getMetaData().get("com.peltabex.managed_variables." + name);
        // Non-string meta-data, such as an integer, becomes its text; the manifest data is read
        // again on every fetch.
        return new PeltabexManagedString(value != null ? String.valueOf(value) : null);
    }

    public String get() {
        return mValue;
    }
}
