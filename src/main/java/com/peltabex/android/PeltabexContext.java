package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peltabex.android.logger.PeltabexLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The application's context as Peltabex sees it, one per application: its logger, its shared
 * core component and the extensions that the manifest registers as meta-data named
 * "com.peltabex.extension.NAME" whose value is the extension's class. Each extension is made
 * with its constructor that takes this context.
 */
public class PeltabexContext extends ContextWrapper {
    private static final String EXTENSION_PREFIX = "com.peltabex.extension.";

    private final PeltabexLogger mLogger = new PeltabexLogger();
    private final PeltabexCoreComponent mCoreComponent = new PeltabexCoreComponent();
    private final Map<String, Object> mExtensions = new HashMap<String, Object>();

    /**
     * Field initializers have run by this point, so the logger and core component already exist
     * for extension constructors. Each extension gets this context while it is still being built,
     * and the meta-data keys come in no guaranteed order.
     */
    PeltabexContext(Context application) {
        super(application);
        Bundle metaData = getMetaData();
        for (String name : metaData.keySet()) {
            if (name.startsWith(EXTENSION_PREFIX)) {
                try {
                    // The key keeps its full prefix, so getPeltabexExtension needs the whole
                    // "com.peltabex.extension.NAME".
                    mExtensions.put(name, Class.forName(String.valueOf(metaData.get(name)))
                            .getConstructor(PeltabexContext.class).newInstance(this));
                } catch (ReflectiveOperationException e) {
                    // A failing extension is logged and skipped, and the others still load;
                    // exceptions thrown by its constructor arrive here wrapped as well.
                    mLogger.e("Peltabex", "Cannot create extension " + name, e);
                }
            }
        }
    }

    /** The application's manifest meta-data; empty when there is none. */
    public Bundle getMetaData() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public PeltabexLogger getLogger() {
        return mLogger;
    }

    /** The extension registered under this name, or null when there is none. */
    public Object getPeltabexExtension(String name) {
        return mExtensions.get(name);
    }

    public PeltabexCoreComponent getCoreComponent() {
        return mCoreComponent;
    }
}
