package com.peltabex.android.marketing.internal.content;

/**
 * A content model that carries the id the server gave its content.
 */
public interface HasContentId {
    /**
     * May be null: MarketingContentModel returns null when its JSON has no "content_id".
     */
    String getContentID();
}
