/*
 * Drives the disk cache through a manager created over a test_cache directory with a size limit of
 * 1000, saving the ten-byte VIDEO under different ids, lifetimes and download timeouts. A listener
 * records every deletion callback into deleted, so tests can check asset and file notifications
 * and their order. Files are looked up by id together with their expected size, and the tests
 * follow each file's state through Unknown, Cached, Consumed and Expired, across deleteAsset, a
 * purge of untracked files and a second manager built over the same directory.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private static final byte[] VIDEO = "0123456789".getBytes();
    private final List<String> deleted = new ArrayList<String>();
    private final CacheManager.Listener listener = new CacheManager.Listener() {
        @Override
        public void onAssetDeleted(Asset asset) {
            deleted.add(asset.id);
        }

        @Override
        public void onFileDeleted(String serveId, float diskUsageBeforeBytes, float maxCacheSizeBytes,
                                  float sizeOfDeletedFileBytes, long fileTime, long fileTTL, long lastAccessTime,
                                  boolean hasBeenAccessed, int deletionReason) {
            // Each file deletion is recorded as serve id, usage before deletion as a whole number,
            // whether the file was accessed, and the reason code.
            deleted.add(serveId + " " + (long) diskUsageBeforeBytes + " " + hasBeenAccessed + " " + deletionReason);
        }
    };
    private PeltabexContext peltabex;
    private CacheManager cache;

    @Before
    public void create() throws Exception {
        peltabex = Peltabex.createContext(RuntimeEnvironment.getApplication());
        cache = CacheManager.Default.create(peltabex, "test_cache", 1000, listener);
    }

    /**
     * Saves VIDEO under the id with the given lifetime and timeout; the serve id becomes
     * serve-<id>, which later shows up in deletion records.
     */
    private CacheResult save(String id, long ttl, long timeout) {
        return cache.saveFile(id, ttl, VIDEO.length, "serve-" + id, timeout, new ByteArrayInputStream(VIDEO));
    }

    @Test
    public void savedFilesAreTrackedUpdatedAndDisplayed() throws Exception {
        assertEquals(CacheManager.FileState.Unknown, cache.getFileState("intro", VIDEO.length));
        assertEquals(CacheManager.FILE_SUCCESSFULLY_DOWNLOADED, save("intro", 60000, 10000).errorCode);
        assertEquals(CacheManager.FileState.Cached, cache.getFileState("intro", VIDEO.length));
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(cache.getLocalUri("intro", VIDEO.length).getPath()).toPath()));
        assertEquals(VIDEO.length, cache.getCacheUsage());

        // Sleeps 2 ms so the display time falls after the save time before the file is marked
        // displayed.
        Thread.sleep(2);
        cache.markFileAsDisplayed("intro", VIDEO.length);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState("intro", VIDEO.length));
        // Updating a displayed file reports it as already cached and returns it from Consumed to
        // Cached; updating an id never saved gives ERROR_UNDEFINED.
        assertEquals(CacheManager.FILE_ALREADY_CACHED, cache.updateFile("intro", VIDEO.length, 60000, "serve-2").errorCode);
        assertEquals(CacheManager.FileState.Cached, cache.getFileState("intro", VIDEO.length));
        assertEquals(CacheManager.ERROR_UNDEFINED, cache.updateFile("outro", VIDEO.length, 60000, "serve-3").errorCode);

        // A lifetime of 0 leaves the file expired right after saving.
        save("old", 0, 10000);
        assertEquals(CacheManager.FileState.Expired, cache.getFileState("old", VIDEO.length));
    }

    @Test
    public void aNeverExpiringFileReadsCachedThenConsumed() throws Exception {
        // TTL_NEVER_EXPIRE still allows the move from Cached to Consumed once displayed.
        save("forever", CacheManager.TTL_NEVER_EXPIRE, 10000);
        assertEquals(CacheManager.FileState.Cached, cache.getFileState("forever", VIDEO.length));
        Thread.sleep(2);
        cache.markFileAsDisplayed("forever", VIDEO.length);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState("forever", VIDEO.length));
    }

    @Test
    public void deleteReportsToTheListenerAndTheManifestSurvivesARestart() throws Exception {
        save("intro", 60000, 10000);
        save("old", 60000, 10000);
        // getAllAssets is keyed by generateHash of id and size.
        Asset old = cache.getAllAssets().get(cache.generateHash("old", VIDEO.length));
        cache.deleteAsset(old, DeleteReason.Disk_Pressure);
        // Both listener methods fire, the asset callback first; usage before deletion is 20
        // because two ten-byte files were cached, and Disk_Pressure is reported as reason 2.
        assertEquals(List.of(old.id, "serve-old 20 false 2"), deleted);
        assertFalse(old.toFile(new File(peltabex.getExternalCacheDir(), "test_cache")).exists());

        // A file the cache never saved, placed in its directory, is removed by purgeUnknownFiles,
        // which returns the count 1.
        File stray = new File(new File(peltabex.getExternalCacheDir(), "test_cache"), "stray");
        new FileOutputStream(stray).close();
        assertEquals(1, cache.purgeUnknownFiles());

        // A new manager over the same directory reloads the stored manifest: intro is still cached
        // with its file present, while the deleted old stays unknown.
        CacheManager restarted = CacheManager.Default.create(peltabex, "test_cache", 1000, listener);
        assertEquals(CacheManager.FileState.Cached, restarted.getFileState("intro", VIDEO.length));
        assertEquals(CacheManager.FileState.Unknown, restarted.getFileState("old", VIDEO.length));
        assertTrue(new File(restarted.getLocalUri("intro", VIDEO.length).getPath()).exists());
    }

    @Test
    public void aPathOutsideTheCacheAndATimedOutDownloadAreRefused() throws Exception {
        // An id that climbs out of the cache directory is refused with ERROR_GENERAL_LINEAR and
        // nothing is written beside the directory.
        assertEquals(CacheManager.ERROR_GENERAL_LINEAR, save("/../../escape", 60000, 10000).errorCode);
        assertFalse(new File(peltabex.getExternalCacheDir(), "escape").exists());
        // A zero timeout fails the download with ERROR_VIDEO_TIMEOUT and leaves no entry behind.
        assertEquals(CacheManager.ERROR_VIDEO_TIMEOUT, save("slow", 60000, 0).errorCode);
        assertEquals(CacheManager.FileState.Unknown, cache.getFileState("slow", VIDEO.length));

        save("intro", 60000, 10000);
        // A timed-out re-save of an id already cached leaves the earlier file's bytes intact.
        assertEquals(CacheManager.ERROR_VIDEO_TIMEOUT, save("intro", 60000, 0).errorCode);
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(cache.getLocalUri("intro", VIDEO.length).getPath()).toPath()));
    }
}
