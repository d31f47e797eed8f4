package com.peltabex.android.marketing.internal.cache;

/**
 * Why an asset was deleted from the cache; id is what the listener is told.
 */
public enum DeleteReason {
    TTL(1),
    Disk_Pressure(2),
    FAILURE(3);

    /**
     * Listeners get this number, not the ordinal; keep the ids fixed.
     */
    public final int id;

    DeleteReason(int id) {
        this.id = id;
    }
}
