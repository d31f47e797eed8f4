package com.peltabex.android.analytics.event.milestone;

import com.peltabex.android.analytics.event.PeltabexCustomEvent;

/**
 * An event that marks a milestone the player reached, with string attributes.
 */
public class PeltabexMilestoneEvent {

    public static Builder createBuilder(String name) {
        return new Builder(name);
    }

    public static class Builder extends PeltabexCustomEvent.Builder {
        /**
         * Package-private: builders come from createBuilder.
         */
        Builder(String name) {
            super("peltabex.milestone", name);
        }

        /**
         * Overridden only to return this builder type, so chained calls keep the milestone
         * builder.
         */
        @Override
        public Builder put(String key, String value) {
            super.put(key, value);
            return this;
        }
    }
}
