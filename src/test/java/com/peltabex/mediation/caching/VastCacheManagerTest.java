/*
 * Exercises the VAST cache end to end. A loopback server serves a 16-byte video, and a file cache
 * under a temporary folder stores it. The cache manager is linked both ways to a content manager
 * and reports on provider 7, the only entry in its priority list. Every listener and availability
 * callback is written as a text line into heard. Tests assert on those lines directly or wait for
 * one with await, which idles the main looper so posted work is delivered. Wi-Fi is reported as
 * connected here.
 */
package com.peltabex.mediation.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.LoopbackServer;
import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.util.IWifiChecker;
import com.peltabex.mediation.vast.model.VASTModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastCacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because await reads the list while callbacks may add to it from other threads.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final VastCacheManager.Listener listener = new VastCacheManager.Listener() {
        @Override
        public void onStatusUpdate(int providerId, Long requestTimestamp, long downloadDuration, float fileSize,
                                   int errorCode, int statusCode, String domainName, String path, Integer campaignId,
                                   String serveId, CachingType cachingType, String precacheList) {
            // Lines look like "status s-1 0 PRE_CACHING"; the tests below see 0 on success and
            // codes such as 1001, 1003 and 400 otherwise.
            heard.add("status " + serveId + " " + errorCode + " " + cachingType);
        }

        @Override
        public void onVastContentExpired(int providerId, String serveId, Integer campaignId, long expiryTime, Integer ttl) {
            heard.add("expired " + serveId);
        }

        @Override
        public void onVastContentDiscarded(int providerId, String serveId, Integer campaignId, int[] zoneIds) {
            heard.add("discarded " + serveId);
        }

        @Override
        public void onFileDeleted(String adId, float cacheUsage, float cacheSize, float fileSize, long adSaved,
                                  long publishedAt, long alg, boolean displayed, int deleteReason, CachingType cachingType) {
            // The delete reason is the number the cleanup test checks: 1 for the expired file, 2
            // for the evicted one.
            heard.add("deleted " + adId + " " + deleteReason);
        }
    };
    private LoopbackServer server;
    private CacheManager files;
    private VastCacheManager cache;
    private VastContentManager ads;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer().put("/video.mp4", "0123456789abcdef");
        files = new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000000, listener);
        cache = new VastCacheManager(new Handler(Looper.getMainLooper()), new VastCacheConfig(), files,
                new VastCacheManager.ConnectionFactory(), new IWifiChecker() {
                    @Override
                    public boolean isConnectedToWifi() {
                        return true;
                    }
                }, listener);
        ads = new VastContentManager();
        ads.vastCacheManager = cache;
        cache.vastContentManager = ads;
        cache.setPriorityList(new AdAdapterIdentifier[] {new AdAdapterIdentifier(7)});
        cache.addAvailabilityListener(new VastCacheManager.AvailabilityListener() {
            @Override
            public void onVastVideoLoaded(int adServerId) {
                heard.add("loaded " + adServerId);
            }

            @Override
            public void onVastContentNoLongerAvailable(CacheableVastObject data) {
                heard.add("gone " + data.serveId);
            }
        });
    }

    @After
    public void stop() {
        // The processing timer is cancelled so it does not keep running after the test.
        cache.processingDelayTimer.cancel();
        server.close();
    }

    /**
     * Provider 7, no zones, campaign 11, status 200; the file name is the path without its leading
     * slash, such as "video.mp4".
     */
    private CacheableVastObject ad(String serveId, String path, int size, Integer ttl) throws Exception {
        return new CacheableVastObject(new URL(server.url(path)), 7, null, path.substring(1), size,
                new VASTModel(new ArrayList<>()), serveId, 11, 200, ttl, false, null, null, 5);
    }

    /**
     * Polls for up to 10 s in 10 ms steps, idling the main looper each round, and fails with the
     * whole list if the line never shows up.
     */
    private void await(String line) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!heard.contains(line) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(heard + " lacks " + line, heard.contains(line));
    }

    @Test
    public void aNewAdIsDownloadedAndAnAdOnDiskIsReportedAsCached() throws Exception {
        CacheableVastObject first = ad("s-1", "/video.mp4", 16, 3600000);
        ads.onNewAdBodyReceived(first);
        assertSame(first, ads.getProcessingCacheableVastObject(7, null));
        // "loaded 7" names the provider id, not the serve id.
        await("loaded 7");
        assertTrue(heard.contains("status s-1 0 PRE_CACHING"));
        assertSame(first, ads.getStoredCacheableVastObject(7, null));
        assertEquals(CacheManager.FileState.Cached, files.getFileState("video.mp4", 16));

        // A second ad for the same file causes s-1 to be discarded, and s-2 to be reported with
        // 1001 and NO_CACHING instead of being downloaded again.
        ads.onNewAdBodyReceived(ad("s-2", "/video.mp4", 16, 3600000));
        assertTrue(heard.contains("discarded s-1"));
        assertTrue(heard.contains("status s-2 1001 NO_CACHING"));

        // A fresh cache manager over the same folder reads the saved manifest, so the file is
        // still Cached.
        CacheManager restarted = new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000000, listener);
        assertEquals(CacheManager.FileState.Cached, restarted.getFileState("video.mp4", 16));
    }

    @Test
    public void onDemandLoadsStopAtTheZoneLimitAndTooBigFilesAreRefused() throws Exception {
        assertTrue(cache.loadOnDemand(ad("s-3", "/video.mp4", 16, null)));
        await("loaded 7");
        assertTrue(heard.contains("status s-3 0 ON_DEMAND"));
        // Once the first on-demand load is accepted, a second one is refused with 1003.
        assertFalse(cache.loadOnDemand(ad("s-4", "/video.mp4", 16, null)));
        assertTrue(heard.contains("status s-4 1003 NO_CACHING"));

        // After the counter is reset a load is accepted again, but a limit of 10 bytes against a
        // 16-byte file makes it fail with 400.
        cache.resetOnDemandCounter();
        cache.setProviderMaxFileSizes(7, 10L, 10L);
        cache.loadOnDemand(ad("s-5", "/video.mp4", 16, null));
        await("status s-5 400 NO_CACHING");
    }

    @Test
    public void aNeverExpiringFileReadsCachedThenConsumed() throws Exception {
        // The file is saved directly with a second argument of -1, and the test expects Cached,
        // then Consumed once the ad is displayed.
        files.saveFile("video.mp4", -1, 16, "s-10", true, 10000, new ByteArrayInputStream(new byte[16]), null);
        assertEquals(CacheManager.FileState.Cached, cache.debugGetFileState(files.generateHash("video.mp4", 16)));
        // The pause puts the display time after the save time.
        Thread.sleep(2);
        cache.onAdDisplayed(ad("s-10", "/video.mp4", 16, null));
        assertEquals(CacheManager.FileState.Consumed, cache.debugGetFileState(files.generateHash("video.mp4", 16)));
    }

    @Test
    public void aTimedOutDownloadKeepsTheCachedCopy() throws Exception {
        files.saveFile("a.mp4", -1, 4, "s-12", true, 10000, new ByteArrayInputStream("abcd".getBytes()), null);
        // A second save of the same name with a 0 time budget fails with 402 and leaves the first
        // copy's bytes on disk.
        assertEquals(402, files.saveFile("a.mp4", -1, 4, "s-13", true, 0, new ByteArrayInputStream("wxyz".getBytes()), null).errorCode);
        assertEquals("abcd", new String(Files.readAllBytes(new File(files.getLocalUri("a.mp4", 4).getPath()).toPath())));
    }

    @Test
    public void damagedManifestsStartEmptyAndUnknownTopLevelKeysAreSkipped() throws Exception {
        files.saveFile("a.mp4", -1, 16, "s-11", true, 10000, new ByteArrayInputStream(new byte[16]), null);
        String saved = new String(Files.readAllBytes(new File(new File(folder.getRoot(), "fuseCache"), "manifest.json").toPath()));
        CacheManifest manifest = new CacheManifest();
        // An unknown top-level key still yields the one entry, but dropping downloadTimestamp or
        // giving a JSON array yields an empty manifest.
        assertEquals(1, manifest.deserializeManifest(new ByteArrayInputStream(
                saved.replaceFirst("\\{", "{\"written_by\":\"x\",").getBytes())).size());
        assertEquals(0, manifest.deserializeManifest(new ByteArrayInputStream(
                saved.replaceAll("\"downloadTimestamp\":\\d+,", "").getBytes())).size());
        assertEquals(0, manifest.deserializeManifest(new ByteArrayInputStream("[]".getBytes())).size());
    }

    @Test
    public void expiredAdsAreReported() throws Exception {
        // A ttl of 1 and the 5 ms sleep below make the ad expire before the check; "gone" is
        // reported before "expired".
        CacheableVastObject shortLived = ad("s-6", "/video.mp4", 16, 1);
        ads.storeCompletedCacheableVastObject(shortLived);
        Thread.sleep(5);
        cache.checkAdsForExpiry();
        assertEquals(List.of("gone s-6", "expired s-6"), heard);
        assertTrue(shortLived.isExpired());
    }

    @Test
    public void cleanupDeletesExpiredFilesAndEvictsUnderDiskPressure() throws Exception {
        // The sweep later reports a cache pressure of 0.00002, the fifth value given here.
        cache.setVastCacheConfig(new VastCacheConfig(null, null, 1, null, 0.00002f, null, null));
        files.saveFile("old.mp4", 0, 16, "s-7", true, 10000, new ByteArrayInputStream(new byte[16]), null);
        // The pauses give the three files distinct save times, so a.mp4 is the oldest file that is
        // not expired.
        Thread.sleep(2);
        files.saveFile("a.mp4", -1, 16, "s-8", true, 10000, new ByteArrayInputStream(new byte[16]), null);
        Thread.sleep(2);
        files.saveFile("b.mp4", -1, 16, "s-9", true, 10000, new ByteArrayInputStream(new byte[16]), null);
        final List<String> report = new ArrayList<String>();
        cache.setDebugListener(new VastCacheManager.DebugListener() {
            @Override
            public void onVastStatusReported(String state) {
            }

            @Override
            public void onVastCacheSweepStarted() {
            }

            @Override
            public void onVastCacheSweepFinished(String cacheSweepResult) {
                report.add(cacheSweepResult);
            }
        });
        Thread.sleep(5);
        cache.cleanup();

        // old.mp4, saved with 0 as its second argument, goes with reason 1; a.mp4 is evicted with
        // reason 2, leaving b.mp4 alone at 16 bytes.
        assertEquals(List.of("deleted s-7 1", "deleted s-8 2"), heard);
        JSONObject sweep = new JSONObject(report.get(0));
        assertEquals(1, sweep.getJSONObject("old.mp4").getInt("reason"));
        assertEquals(2, sweep.getJSONObject("a.mp4").getInt("reason"));
        assertEquals(0.00002, sweep.getDouble("current_cache_pressure"), 1e-9);
        assertEquals(16, sweep.getLong("current_cache_size"));
        // Files sit on disk under the size followed by the name, so a.mp4 of 16 bytes was stored
        // as 16a.mp4.
        assertFalse(new File(new File(folder.getRoot(), "fuseCache"), "16a.mp4").exists());
        assertNull(files.getLocalUri("a.mp4", 16));
    }
}
