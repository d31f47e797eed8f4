package com.peltabex.android.marketing.internal.cache;

/**
 * The outcome of a cache operation on an asset variant: when it was downloaded (null when it was
 * not), how long the operation took in milliseconds, and its result code.
 */
public class CacheResult {
    /**
     * Boxed so null can mean not downloaded; compare two values with equals, not ==.
     */
    public final Long downloadTimestamp;
    public final long downloadDuration;
    public final int variant;
    public final int errorCode;

    public CacheResult(Long downloadTimestamp, long downloadDuration, int variant, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.variant = variant;
        this.errorCode = errorCode;
    }
}
