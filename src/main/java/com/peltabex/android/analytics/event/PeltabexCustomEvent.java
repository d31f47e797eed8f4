/*
 * Builds a named event with string attributes and records it through the analytics extension found
 * in the context.
 */
package com.peltabex.android.analytics.event;

import com.google.gson.JsonObject;
import com.peltabex.android.PeltabexAnalyticsExtension;
import com.peltabex.android.PeltabexContext;

/**
 * An event the game names itself, with string attributes.
 */
public class PeltabexCustomEvent {

    public static Builder createBuilder(String name) {
        return new Builder("peltabex.custom", name);
    }

    public static class Builder {
        private final String mType;
        private final String mName;
        private final JsonObject mAttributes = new JsonObject();

        /**
         * Protected, so subclasses can build events of other types; createBuilder always uses the
         * peltabex.custom type.
         */
        protected Builder(String type, String name) {
            mType = type;
            mName = name;
        }

        public Builder put(String key, String value) {
            // addProperty replaces an earlier value under the same key, so the last put wins.
            mAttributes.addProperty(key, value);
            return this;
        }

        /** Records the event through the analytics extension; without it, only an error is logged. */
        public void record(PeltabexContext context) {
            // The lookup returns null when the manifest does not register the analytics extension.
            PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                    .getPeltabexExtension("com.peltabex.extension.analytics");
            if (extension != null) {
                extension.record(mType, mName, mAttributes);
            } else {
                context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered "
                        + "in your Android Manifest");
            }
        }
    }
}
