package com.peltabex.android.marketing.internal.billboard;

/**
 * The billboards' events.
 */
public class BillboardManagerImpl {

    /** Posted when content has been detached from its billboard. */
    public static class BillboardDetachEvent {
    }
}
