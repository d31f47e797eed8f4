package com.peltabex.mediation.caching;

/**
 * The outcome of a cache operation on a file: when it was downloaded (null when it was not), how
 * long the operation took in milliseconds, its generation, and its result code.
 */
public class CacheResult {
    /**
     * Boxed so it can be null when nothing was downloaded. Check for null before unboxing.
     */
    public final Long downloadTimestamp;
    public final long downloadDuration;
    public final int generation;
    public final int errorCode;

    public CacheResult(Long downloadTimestamp, long downloadDuration, int generation, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.generation = generation;
        this.errorCode = errorCode;
    }
}
