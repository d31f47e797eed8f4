package com.peltabex.mediation.caching;

/**
 * Why a file was deleted from the cache; id is what listeners and reports are told.
 */
public enum DeleteReason {
    /**
     * The ids are reported outward. Keep each one fixed when adding or reordering constants, and
     * use id, not ordinal().
     */
    TTL(1),
    Disk_Pressure(2),
    FAILURE(3);

    public final int id;

    DeleteReason(int id) {
        this.id = id;
    }
}
