/*
 * Keeps content in one map by id; every method is synchronized on the store, so puts, gets and
 * removes from different threads do not interleave.
 */
package com.peltabex.android.marketing.internal.content;

import java.util.HashMap;
import java.util.Map;

/**
 * The marketing content the application holds, by content id.
 */
public class MarketingContentStore {
    private final Map<String, MarketingContent<?>> mContents = new HashMap<String, MarketingContent<?>>();

    public synchronized void put(MarketingContent<?> content) {
        // A second content with the same id replaces the first.
        mContents.put(content.getId(), content);
    }

    public synchronized MarketingContent<?> get(String id) {
        return mContents.get(id);
    }

    public synchronized void remove(String id) {
        mContents.remove(id);
    }
}
