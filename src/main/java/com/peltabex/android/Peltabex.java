package com.peltabex.android;

import android.content.Context;

/**
 * Entry point of the Peltabex parts.
 */
public class Peltabex {
    private static PeltabexContext sContext;

    /** The PeltabexContext of the given context's application, made on first use. */
    public static synchronized PeltabexContext createContext(Context context) {
        // Keyed on the application context, so calls from any activity share one instance; a
        // different application context replaces it.
        Context application = context.getApplicationContext();
        if (sContext == null || sContext.getBaseContext() != application) {
            sContext = new PeltabexContext(application);
        }
        return sContext;
    }
}
