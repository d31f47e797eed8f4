/*
 * Builds the text of a JSON object one entry per call. put adds a key named by the asset's file
 * that holds its deletion details, and addCacheManagerInfo adds three top-level numeric keys about
 * the cache. The firstVal flag decides whether a comma goes before each new entry, and toString
 * closes the object.
 */
package com.peltabex.mediation.caching;

import com.peltabex.mediation.util.StringUtil;

/**
 * Utility class for generating a formatted JSON string containing file deletion information.
 */
public class DebugDeletionReport {

    private StringBuilder sb;
    private boolean firstVal;

    public DebugDeletionReport() {
        sb = new StringBuilder("{");
        firstVal = true;
    }

    /**
     * Add information about a single file deletion.
     */
    public void put(Asset file, int priorityStatus, int reason, boolean deletionStatus, long deletionTimestamp) {
        if (firstVal) {
            firstVal = false;
        } else {
            sb.append(",");
        }

        // priority_status is written as a quoted string while the other details are bare numbers;
        // the two booleans become 1 or 0.
        sb.append("\"").append(file.file).append("\": { ")
                .append("\"serve_id\":\"").append(StringUtil.join(file.serveIds, ","))
                .append("\",\"priority_status\":\"").append(priorityStatus)
                .append("\",\"reason\":").append(reason)
                .append(",\"download_timestamp\":").append(file.downloadTimestamp)
                .append(",\"file_size\":").append(file.fileSize)
                .append(",\"last_update_timestamp\":").append(file.lastUpdateTimestamp)
                .append(",\"video_displayed\":").append(file.isConsumed()?1:0)
                .append(",\"deletion_status\":").append(deletionStatus?1:0)
                .append(",\"deletion_timestamp\":").append(deletionTimestamp)
                .append("}");
    }

    /**
     * Add information about the current state of the cache management system.
     */
    public void addCacheManagerInfo(long cacheLimit, float cachePressure, long cacheSize) {
        if (firstVal) {
            firstVal = false;
        } else {
            sb.append(",");
        }

        sb.append("\"").append("current_cache_limit").append("\": ").append(cacheLimit);
        sb.append(", ").append("\"current_cache_pressure").append("\": ").append(cachePressure);
        sb.append(", ").append("\"current_cache_size").append("\": ").append(cacheSize);
    }

    @Override
    public String toString() {
        // Appends the closing brace to a copy of the text, so this can be called repeatedly; with
        // no entries it yields {}.
        return sb.toString() + "}";
    }
}
