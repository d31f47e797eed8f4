/*
 * Describes one VAST video to be downloaded into the cache, together with the ad details needed to
 * show it, and tracks its lifecycle with four flags. Callers mark the start of a download with
 * onCachingStarted and its end with onCached. consume and expire mark the video as no longer
 * showable, and isValidToDisplay is true only for a loaded object that is neither consumed nor
 * expired. The descriptive fields are final and set once in the constructor, which also fixes an
 * absolute expiry time from the ttl. The loading, loaded and consumed flags take part in equals
 * and hashCode, so an object's equality changes as it moves through these states.
 */
package com.peltabex.mediation.caching;

import com.peltabex.mediation.vast.VASTPlayer;
import com.peltabex.mediation.vast.model.VASTModel;

import java.net.URL;
import java.util.Arrays;

/**
 * Object representing a VAST video to be cached, along with its loading, consumption and expiry state.
 */
public class CacheableVastObject {

    public final URL videoUrl;
    public final int providerId;
    public final int[] targetedZones;
    public final String filename;

    /**
     * Compared together with filename by isSameFile to decide whether two objects refer to the
     * same cached file.
     */
    public final int fileSize;

    public final VASTModel model;

    public final String serveId;
    public final Integer campaignId;

    public final int headRequestStatusCode;

    /**
     * Treated as milliseconds by the constructor; null, zero or a negative value means no expiry
     * time.
     */
    public final Integer ttl;

    public final boolean shouldShowPostroll;

    public final String endcardScript;
    public final String callToAction;
    public final int closeButtonDelay;

    /**
     * Absolute time in milliseconds since the epoch, or Long.MAX_VALUE when the ttl gives none.
     * Nothing in this class reads it, and isExpired reports only calls to expire.
     */
    public final long expiryTime;

    //use to prevent duplicate caching
    private boolean isLoading;
    private boolean isLoaded;
    /**
     * Set only by consume and never cleared in this class, so a consumed object stays invalid for
     * display.
     */
    private boolean isConsumed;
    /**
     * Set only by expire and, like isConsumed, never reset; it is not part of equals, hashCode or
     * toString.
     */
    private boolean isExpired;

    /**
     * Public and mutable, starting at 0; this class itself never reads it.
     */
    public long protectFromDeleteUntil = 0;

    private VASTPlayer interstitial;

    public CacheableVastObject(URL videoUrl, int providerId, int[] zones, String filename, int fileSize, VASTModel model, String serveId, Integer campaignId,
                  int headRequestStatusCode, Integer ttl, boolean shouldShowPostroll, String endcardScript, String callToAction, int closeButtonDelay) {
        isLoading = false;
        isLoaded = false;
        isExpired = false;
        isConsumed = false;

        this.videoUrl = videoUrl;
        this.providerId = providerId;
        this.targetedZones = zones;
        this.filename = filename;
        this.fileSize = fileSize;
        this.model = model;
        this.serveId = serveId;
        this.campaignId = campaignId;
        this.headRequestStatusCode = headRequestStatusCode;
        this.ttl = ttl;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;

        // Example: ttl 10800000 at time T gives an expiryTime of T + 10800000; a ttl of null, 0 or
        // -1 gives Long.MAX_VALUE.
        if (ttl != null && ttl > 0) {
            expiryTime = System.currentTimeMillis() + ttl;
        } else {
            expiryTime = Long.MAX_VALUE;
        }
    }

    /**
     * Raw setter that changes only this flag, whereas onCachingStarted and onCached change loading
     * and loaded together.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * A new object is never valid to display: onCached or setLoaded(true) must run first.
     */
    public boolean isValidToDisplay() {
        return isLoaded && !isConsumed && !isExpired;
    }

    @Override
    public String toString() {
        return "CacheableVastObject{" +
                "videoUrl=" + videoUrl +
                ", providerId=" + providerId +
                ", targetedZones=" + Arrays.toString(targetedZones) +
                ", filename='" + filename + '\'' +
                ", fileSize=" + fileSize +
                ", model=" + model +
                ", serveId='" + serveId + '\'' +
                ", campaignId=" + campaignId +
                ", headRequestStatusCode=" + headRequestStatusCode +
                ", ttl=" + ttl +
                ", shouldShowPostroll=" + shouldShowPostroll +
                ", endcardScript='" + endcardScript + '\'' +
                ", callToAction='" + callToAction + '\'' +
                ", closeButtonDelay=" + closeButtonDelay +
                ", expiryTime=" + expiryTime +
                ", isLoading=" + isLoading +
                ", isLoaded=" + isLoaded +
                ", isConsumed=" + isConsumed +
                ", interstitial=" + interstitial +
                '}';
    }

    /**
     * Compares every field and flag except isExpired. videoUrl, filename and model are
     * dereferenced without null checks, so they are expected to be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheableVastObject that = (CacheableVastObject) o;

        if (providerId != that.providerId) return false;
        if (fileSize != that.fileSize) return false;
        if (headRequestStatusCode != that.headRequestStatusCode) return false;
        if (shouldShowPostroll != that.shouldShowPostroll) return false;
        if (closeButtonDelay != that.closeButtonDelay) return false;
        if (expiryTime != that.expiryTime) return false;
        if (isLoading != that.isLoading) return false;
        if (isLoaded != that.isLoaded) return false;
        if (isConsumed != that.isConsumed) return false;

        if (!videoUrl.equals(that.videoUrl)) return false;
        if (!Arrays.equals(targetedZones, that.targetedZones)) return false;
        if (!filename.equals(that.filename)) return false;
        if (!model.equals(that.model)) return false;
        if (serveId != null ? !serveId.equals(that.serveId) : that.serveId != null) return false;
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null)
            return false;
        if (ttl != null ? !ttl.equals(that.ttl) : that.ttl != null) return false;
        if (endcardScript != null ? !endcardScript.equals(that.endcardScript) : that.endcardScript != null)
            return false;
        if (callToAction != null ? !callToAction.equals(that.callToAction) : that.callToAction != null)
            return false;
        return interstitial != null ? interstitial.equals(that.interstitial) : that.interstitial == null;

    }

    /**
     * Uses the same fields as equals, so objects that are equal hash alike; the long expiryTime is
     * folded by XOR of its high and low 32 bits.
     */
    @Override
    public int hashCode() {
        int result = videoUrl.hashCode();
        result = 31 * result + providerId;
        result = 31 * result + Arrays.hashCode(targetedZones);
        result = 31 * result + filename.hashCode();
        result = 31 * result + fileSize;
        result = 31 * result + model.hashCode();
        result = 31 * result + (serveId != null ? serveId.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        result = 31 * result + headRequestStatusCode;
        result = 31 * result + (ttl != null ? ttl.hashCode() : 0);
        result = 31 * result + (shouldShowPostroll ? 1 : 0);
        result = 31 * result + (endcardScript != null ? endcardScript.hashCode() : 0);
        result = 31 * result + (callToAction != null ? callToAction.hashCode() : 0);
        result = 31 * result + closeButtonDelay;
        result = 31 * result + (int) (expiryTime ^ (expiryTime >>> 32));
        result = 31 * result + (isLoading ? 1 : 0);
        result = 31 * result + (isLoaded ? 1 : 0);
        result = 31 * result + (isConsumed ? 1 : 0);
        result = 31 * result + (interstitial != null ? interstitial.hashCode() : 0);
        return result;
    }

    /**
     * Looser than equals: only filename and fileSize are compared, so two different ads that share
     * a file match. A null argument gives false.
     */
    public boolean isSameFile(CacheableVastObject other) {
        if (other == null) {
            return false;
        }
        return filename.equals(other.filename) && (fileSize == other.fileSize);
    }

    public VASTPlayer getInterstitial() {
        return interstitial;
    }

    /**
     * Ends a download by setting loaded to true and loading to false in one step, so after these
     * calls the two flags are never both true.
     */
    public void onCached() {
        isLoaded = true;
        isLoading = false;
    }

    /**
     * Restarting a download also clears loaded, which keeps isValidToDisplay false until onCached
     * runs again.
     */
    public void onCachingStarted() {
        isLoaded = false;
        isLoading = true;
    }

    public void consume() {
        isConsumed = true;
    }

    public void expire() {
        isExpired = true;
    }

    public boolean isExpired() {
        return isExpired;
    }
}
