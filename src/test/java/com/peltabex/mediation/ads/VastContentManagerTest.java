/*
 * Checks how the VAST content manager tracks ads per provider and zone. It is wired to a real
 * cache manager over a temporary folder, with Wi-Fi reported as off. An ad counts as processing
 * after onNewAdBodyReceived and as stored after storeCompletedCacheableVastObject. Zone lookups
 * fall back to the provider's untargeted ad. Ads left with no zone are reported through the
 * discard callback, which these tests collect.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.caching.CacheManager;
import com.peltabex.mediation.caching.CacheManifest;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.CachingType;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.util.IWifiChecker;
import com.peltabex.mediation.vast.model.VASTModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VastContentManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serve ids from the discard callback, in call order; the other listener callbacks are
     * ignored.
     */
    private final List<String> discarded = new ArrayList<String>();

    private VastContentManager ads() {
        VastCacheManager.Listener listener = new VastCacheManager.Listener() {
            @Override
            public void onStatusUpdate(int providerId, Long requestTimestamp, long downloadDuration, float fileSize,
                                       int errorCode, int statusCode, String domainName, String path,
                                       Integer campaignId, String serveId, CachingType cachingType, String precacheList) {
            }

            @Override
            public void onVastContentExpired(int providerId, String serveId, Integer campaignId, long expiryTime, Integer ttl) {
            }

            @Override
            public void onVastContentDiscarded(int providerId, String serveId, Integer campaignId, int[] zoneIds) {
                discarded.add(serveId);
            }

            @Override
            public void onFileDeleted(String adId, float cacheUsage, float cacheSize, float fileSize, long adSaved,
                                      long publishedAt, long alg, boolean displayed, int deleteReason, CachingType cachingType) {
            }
        };
        // The cache manager writes into the JUnit temporary folder, so files do not outlast a
        // test.
        VastCacheManager cache = new VastCacheManager(new Handler(Looper.getMainLooper()), new VastCacheConfig(),
                new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000000, listener),
                new VastCacheManager.ConnectionFactory(), new IWifiChecker() {
                    @Override
                    public boolean isConnectedToWifi() {
                        return false;
                    }
                }, listener);
        VastContentManager ads = new VastContentManager();
        // The two managers refer to each other through these fields, and both links must be set
        // before either is used.
        ads.vastCacheManager = cache;
        cache.vastContentManager = ads;
        return ads;
    }

    /**
     * Builds a 16-byte ad for the given provider whose file name is the serve id plus .mp4; null
     * zones make it untargeted.
     */
    private static CacheableVastObject ad(String serveId, int provider, int[] zones) throws Exception {
        return new CacheableVastObject(new URL("http://127.0.0.1/" + serveId + ".mp4"), provider, zones,
                serveId + ".mp4", 16, new VASTModel(new ArrayList<>()), serveId, null, 200, null, false, null, null, 5);
    }

    @Test
    public void adsByProviderAndZoneWithFallbackToTheUntargetedAd() throws Exception {
        VastContentManager ads = ads();
        CacheableVastObject targeted = ad("t", 7, new int[] {3, 4});
        // Right after the body arrives the ad is processing for its zones, and nothing is yet
        // stored for them.
        ads.onNewAdBodyReceived(targeted);
        assertSame(targeted, ads.getProcessingCacheableVastObject(7, 4));
        assertNull(ads.getStoredCacheableVastObject(7, 3));

        // Storing moves the ad from processing to stored, and zone 5, which it does not target,
        // still finds nothing.
        ads.storeCompletedCacheableVastObject(targeted);
        assertSame(targeted, ads.getStoredCacheableVastObject(7, 3));
        assertNull(ads.getProcessingCacheableVastObject(7, 3));
        assertNull(ads.getStoredCacheableVastObject(7, 5));

        CacheableVastObject untargeted = ad("u", 7, null);
        ads.storeCompletedCacheableVastObject(untargeted);
        assertSame(untargeted, ads.getStoredCacheableVastObject(7, 5));
        // A second untargeted ad for provider 7 replaces the first, so only "u" is discarded.
        ads.storeCompletedCacheableVastObject(ad("u2", 7, null));
        assertEquals(List.of("u"), discarded);

        // Consuming the targeted ad frees zones 3 and 4, so zone 3 falls back to u2, the one ad
        // left.
        ads.onContentConsumed(targeted);
        assertEquals("u2", ads.getStoredCacheableVastObject(7, 3).serveId);
        assertEquals(1, ads.getCurrentAds().size());

        // (7, 3) and plain 7 both resolve to u2, so adapter 8 is the only entry without content.
        ads.vastCacheManager.setPriorityList(new AdAdapterIdentifier[] {
                new AdAdapterIdentifier(7, 3), new AdAdapterIdentifier(8), new AdAdapterIdentifier(7)});
        assertEquals(Set.of(new AdAdapterIdentifier(8)), ads.getAdaptersNeedingContent());
    }

    @Test
    public void replacedAdsAreDiscardedOnceNoZoneStoresThem() throws Exception {
        VastContentManager ads = ads();
        // o takes zones 1 and 2, then n takes zone 1; o still holds zone 2, so nothing is
        // discarded yet.
        for (CacheableVastObject ad : List.of(ad("o", 7, new int[] {1, 2}), ad("n", 7, new int[] {1}))) {
            ads.onNewAdBodyReceived(ad);
            ads.storeCompletedCacheableVastObject(ad);
        }
        assertEquals(List.of(), discarded);

        CacheableVastObject both = ad("b", 7, new int[] {1, 2});
        // b takes both zones, leaving o and n with none, so both are discarded; they are compared
        // as a set because their order is not pinned.
        ads.onNewAdBodyReceived(both);
        ads.storeCompletedCacheableVastObject(both);
        assertEquals(Set.of("o", "n"), new HashSet<String>(discarded));
    }
}
