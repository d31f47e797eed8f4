/*
 * Holds immutable settings for the video cache. Each null constructor argument falls back to a
 * fixed default, and the no-argument constructor uses the defaults for every setting. Two values
 * are converted on the way in: the ttl goes from seconds to milliseconds, except the value -1, and
 * the cache size goes from megabytes to bytes. equals and hashCode cover every field, so two
 * configs built from the same inputs compare equal.
 */
package com.peltabex.mediation.caching;

public class VastCacheConfig {

    /* DEFAULTS */
    private static final int DEFAULT_TTL = 1000 * 60 * 60 * 3; // 3 hours
    private static final int DEFAULT_NUM_CACHE_ON_CELL = 1;
    private static final int DEFAULT_NUM_CACHE_ON_WIFI = 3;
    private static final int DEFAULT_CACHE_SIZE_MB = 100;
    private static final float DEFAULT_HIGH_PRESSURE_THRESHOLD = 0.80f;
    /**
     * One minute in milliseconds.
     */
    private static final long DEFAULT_ASSET_PROTECTION_TIME = 1000 * 60;
    private static final int DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE = 1;

    public final int numCacheOnCell;
    public final int numCacheOnWifi;
    public final int cacheSizeMb;
    public final long cacheSizeBytes;
    /**
     * In milliseconds; a given -1 is kept unscaled, while any other given value has been
     * multiplied by 1000.
     */
    public final int ttl;
    public final float highDiskPressureThreshold;
    public final long assetProtectionTimeMS;
    public final int maxOnDemandLoadsPerZone;

    public VastCacheConfig() {
        this(null, null, null, null, null, null, null);
    }

    public VastCacheConfig(Integer numCacheOnCell, Integer numCacheOnWifi, Integer cacheSizeMb, Integer ttl,
                           Float highDiskPressureThreshold, Long assetProtectionTimeMS, Integer maxOnDemandLoadsPerZone) {
        this.numCacheOnCell = numCacheOnCell != null ? numCacheOnCell : DEFAULT_NUM_CACHE_ON_CELL;
        this.numCacheOnWifi = numCacheOnWifi != null ? numCacheOnWifi : DEFAULT_NUM_CACHE_ON_WIFI;
        this.cacheSizeMb = cacheSizeMb != null ? cacheSizeMb : DEFAULT_CACHE_SIZE_MB;
        // The 1000L makes this a long product, so a large megabyte count does not overflow int.
        // Example: 100 MB gives 100,000,000 bytes, not 104,857,600.
        this.cacheSizeBytes = this.cacheSizeMb * 1000L * 1000; // SDK cache megabytes = * 1000^2 bytes

        // -1 is passed through so that it is not turned into -1000. Example: 60 seconds becomes
        // 60000, and a null ttl becomes the three-hour default of 10,800,000.
        if (ttl != null && ttl == -1) {
            this.ttl = -1;
        }
        else {
            this.ttl = ttl != null ? ttl * 1000 : DEFAULT_TTL;
        }

        this.highDiskPressureThreshold = highDiskPressureThreshold != null ? highDiskPressureThreshold : DEFAULT_HIGH_PRESSURE_THRESHOLD;
        this.assetProtectionTimeMS = assetProtectionTimeMS != null ? assetProtectionTimeMS : DEFAULT_ASSET_PROTECTION_TIME;
        this.maxOnDemandLoadsPerZone = maxOnDemandLoadsPerZone != null ? maxOnDemandLoadsPerZone : DEFAULT_MAX_ON_DEMAND_LOADS_PER_ZONE;
    }

    @Override
    public String toString() {
        return "VastCacheConfig{" +
                "numCacheOnCell=" + numCacheOnCell +
                ", numCacheOnWifi=" + numCacheOnWifi +
                ", cacheSizeMb=" + cacheSizeMb +
                ", cacheSizeBytes=" + cacheSizeBytes +
                ", ttl=" + ttl +
                ", highDiskPressureThreshold=" + highDiskPressureThreshold +
                ", assetProtectionTimeMS=" + assetProtectionTimeMS +
                ", maxOnDemandLoadsPerZone=" + maxOnDemandLoadsPerZone +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VastCacheConfig that = (VastCacheConfig) o;

        if (numCacheOnCell != that.numCacheOnCell) return false;
        if (numCacheOnWifi != that.numCacheOnWifi) return false;
        if (cacheSizeMb != that.cacheSizeMb) return false;
        if (cacheSizeBytes != that.cacheSizeBytes) return false;
        if (ttl != that.ttl) return false;
        // Float.compare is used rather than ==, so NaN matches NaN and 0.0f differs from -0.0f.
        if (Float.compare(that.highDiskPressureThreshold, highDiskPressureThreshold) != 0)
            return false;
        if (assetProtectionTimeMS != that.assetProtectionTimeMS) return false;
        return maxOnDemandLoadsPerZone == that.maxOnDemandLoadsPerZone;

    }

    @Override
    public int hashCode() {
        int result = numCacheOnCell;
        result = 31 * result + numCacheOnWifi;
        result = 31 * result + cacheSizeMb;
        result = 31 * result + (int) (cacheSizeBytes ^ (cacheSizeBytes >>> 32));
        result = 31 * result + ttl;
        // Both zeros hash to 0 here, which stays consistent with equals because objects that are
        // equal still hash alike.
        result = 31 * result + (highDiskPressureThreshold != +0.0f ? Float.floatToIntBits(highDiskPressureThreshold) : 0);
        result = 31 * result + (int) (assetProtectionTimeMS ^ (assetProtectionTimeMS >>> 32));
        result = 31 * result + maxOnDemandLoadsPerZone;
        return result;
    }
}
