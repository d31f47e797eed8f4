package com.peltabex.android.marketing.internal.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public abstract class CacheManager {
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    public static final int FILE_ALREADY_CACHED = 1001;
    public static final int ERROR_VIDEO_TIMEOUT = 402;
    public static final int ERROR_GENERAL_LINEAR = 400;
    public static final int ERROR_UNDEFINED = 900;

    public static final int TTL_EXPIRE_ON_CONSUME = 0;
    public static final int TTL_NEVER_EXPIRE = -1;

    private static final String TAG = CacheManager.class.getCanonicalName();
    private static final String MANIFEST_FILE = "manifest.json";

    private final Listener mListener;
    private final Logger mLogger;
    private final TimeProvider mTimeProvider;
    private final Set<String> mCurrentlyDownloadingIds;

    private File mCacheDir;
    private CacheManifest mCacheManifest;
    private long mMaxCacheSize;
    private AssetList mKnownAssets;
    private long mDiskPressureThreshold;

    private static File setupDirectory(final File dir) throws IOException {
        // If a plain file exists at the directory's path, delete it:
        if (dir.isFile()) {
            if (!dir.delete()) {
                throw new IOException("Failed to create " + dir + " because a file in that name is "
                                + "present and cannot be deleted");
            }
        }
        // The mkdirs() result is not checked; the isDirectory() test below is the one that decides
        // success.
        dir.mkdirs();
        // The second argument true limits read permission to the owner.
        dir.setReadable(true, true);
        if (!dir.isDirectory()) {
            throw new IOException("Failed to create " + dir);
        }
        
        return dir;
    }
    
    protected CacheManager(final CacheManifest manifest, final TimeProvider timeProvider, final long maxCacheSize, final Listener listener, final Logger logger) {
        mCacheManifest = manifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        mListener = listener;
        mLogger = logger;
        mCurrentlyDownloadingIds = new HashSet<String>();
        mKnownAssets = new AssetList();
    }

    private void init(File cacheParentDir, String cacheDir) throws IOException {
        mCacheDir = setupDirectory(new File(cacheParentDir, cacheDir));
        // Any problem loading the saved manifest gives an empty asset list, so the cache starts
        // with no known assets rather than failing.
        mKnownAssets = loadSavedManifest();
    }

    private AssetList loadSavedManifest() {
        AssetList assets = new AssetList();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        if (manifestFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(manifestFile);
                assets = mCacheManifest.deserializeManifest(in);
                mLogger.d(TAG, "Loaded manifest from disk: " + assets.size() + " assets");
                mLogger.v(TAG, "Manifest:\n" + assets.values());
            } catch (IOException | CacheManifest.ManifestException e) {
                // Failure to load the manifest is not fatal
                mLogger.d(TAG, "Error occurred trying to load manifest");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        mLogger.d(TAG, "No stored manifest");
                    }
                }
            }
        }
        return assets;
    }

    // Tracking and info

    public synchronized long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public synchronized void setMaxCacheSize(long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
    }

    public synchronized Long getDownloadTimestamp(String id, int variant) {
        String assetId = generateHash(id, variant);
        Asset asset = mKnownAssets.get(assetId);
        if (asset != null) {
            return asset.downloadTimestamp;
        }
        return null;
    }

    public synchronized void setDiskPressureThreshold(long diskPressureThresholdSize) {
        mDiskPressureThreshold = diskPressureThresholdSize;
    }

    public synchronized long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    public synchronized boolean isOverDiskPressureThreshold() {
        // With the default threshold of 0, any non-zero usage counts as over the threshold.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    public synchronized AssetList getAllAssets() {
        // The returned list is a copy, so callers cannot change the manager's own list through it.
        return mKnownAssets.clone();
    }

    public synchronized long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    // File retrieval

    /**
     * Returns the file URI for a given asset id & variation
     * 
     * @param id The id of the asset
     * @param variant The variation index of the asset
     * @return The file URI of the asset
     */
    public synchronized Uri getLocalUri(String id, int variant) {
        return getLocalUri(generateHash(id, variant));
    }

    /**
     * Returns the file URI for a given asset hash
     * 
     * @param assetHash The hash of the asset as returned by generateHash
     * @return The file URI of the asset
     */
    public synchronized Uri getLocalUri(String assetHash) {
        Asset asset = mKnownAssets.get(assetHash);
        // This throws NullPointerException if the hash has no asset, so callers must first check
        // the state with getFileState.
        File f = asset.toFile(mCacheDir);
        return Uri.fromFile(f);
    }

    // Maintenance

    /**
     * Updates the various tracking data for the given asset.
     * 
     * @param id Id of the asset
     * @param variant Index of variant
     * @param ttl New time-to-live for asset, counted from the current time
     * @param serveId Serve id to add to this asset. Existing serve ids are
     *        never removed
     * @return CacheResult
     */
    public synchronized CacheResult updateFile(String id, int variant, int ttl, String serveId) {
        long time = mTimeProvider.getCurrentTime();
        String assetId = generateHash(id, variant);
        Asset asset = mKnownAssets.get(assetId);
        if (asset == null) {
            // An unknown asset gets download timestamp "time", zero elapsed time and
            // ERROR_UNDEFINED, and nothing is written to disk.
            return new CacheResult(time, 0, variant, ERROR_UNDEFINED);
        }

        asset.lastUpdateTimestamp = time;
        // The ttl argument is a relative duration but the stored ttl is an absolute epoch time,
        // e.g. time 1000 with ttl 500 stores 1500. TTL_NEVER_EXPIRE (-1) is kept as-is instead of
        // being added to the time.
        asset.ttl = (ttl == TTL_NEVER_EXPIRE) ? TTL_NEVER_EXPIRE : time + ttl;
        // Serve ids are only ever added here, never removed.
        asset.serveIds.add(serveId);

        saveManifest();

        return new CacheResult(asset.downloadTimestamp, 0, variant, FILE_ALREADY_CACHED);
    }

    /**
     * Save a file stream to the cache. If the asset already exists, the existing file is overwritten
     * and tracking data is updated
     * 
     * @param id Id of the asset
     * @param ttl Time-to-live of this asset, counted from the current time
     * @param variant Index of variant
     * @param serveId Serve id of this asset
     * @param timeoutMillis Time after which the download is abandoned
     * @param inputStream Stream to read the file from; it is closed when done
     * @return CacheResult
     */
    public synchronized CacheResult saveFile(String id, long ttl, int variant, String serveId, long timeoutMillis, InputStream inputStream) {
        String assetId = generateHash(id, variant);
        
        long startNanoTime = mTimeProvider.getNanoTime();
        long currentTime = mTimeProvider.getCurrentTime();
        long elapsedMillis;

        FileOutputStream out = null;
        
        try {
            File cachedFile = resolveCacheFile(assetId);
            // The download goes to a file beside the cached one and replaces it only when
            // complete, so a failed download leaves an earlier copy as it was.
            File partFile = resolveCacheFile(assetId + ".part");
            out = new FileOutputStream(partFile);
            
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // The timeout is checked only after each read returns, so one read that blocks
                // longer than timeoutMillis is not cut short. Nanoseconds are divided by 1,000,000
                // to get milliseconds.
                elapsedMillis = (mTimeProvider.getNanoTime() - startNanoTime) / 1000000L;

                if (elapsedMillis >= timeoutMillis) {
                    // Returning here leaves the partly written file on disk without a manifest
                    // entry. The finally block still closes both streams, and purgeUnknownFiles
                    // removes the file later.
                    return new CacheResult(null, elapsedMillis, variant, ERROR_VIDEO_TIMEOUT);
                }
                
                out.write(buffer, 0, read);
            }
            out.close();
            if (!partFile.renameTo(cachedFile)) {
                throw new IOException("Failed to replace " + cachedFile);
            }
        } catch (IOException ioe) {
            mLogger.w(TAG, "An error occured downloading a file");
            elapsedMillis = (mTimeProvider.getNanoTime() - startNanoTime) / 1000000L;
            return new CacheResult(null, elapsedMillis, variant, ERROR_GENERAL_LINEAR);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        
        // The asset is recorded only after the whole stream was written. Its constructor gets the
        // hash key, the absolute ttl, the id, the variant and the current time twice, for the
        // download and last-update timestamps. No display time is set yet.
        Asset asset = new Asset(assetId, (ttl == TTL_NEVER_EXPIRE) ? TTL_NEVER_EXPIRE : currentTime + ttl, id, variant, currentTime, currentTime, null, serveId);
        mKnownAssets.put(asset);

        elapsedMillis = (mTimeProvider.getNanoTime() - startNanoTime) / 1000000L;

        saveManifest();

        return new CacheResult(currentTime, elapsedMillis, variant, FILE_SUCCESSFULLY_DOWNLOADED);
    }

    private File resolveCacheFile(String name) throws IOException {
        File file = new File(mCacheDir, name);
        // A null cache dir falls back to the process working directory, so a manager that was
        // never initialised still resolves names against a real base path instead of failing here.
        String basePath = (mCacheDir != null ? mCacheDir : new File("")).getCanonicalPath();
        // Appending the separator stops a sibling such as "cache2" from passing the prefix test
        // for base "cache".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." and symlinks, so an asset name like "0../x" that climbs out
        // of the cache dir is rejected before any file is opened.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Asset file is outside the cache directory: " + name);
        }
        return file;
    }

    /**
     * Deletes the given asset
     * 
     * @param asset The asset handle
     */
    public synchronized void deleteAsset(Asset asset, DeleteReason reason) {
        // A delete request for an asset that is still downloading is dropped, not queued, so the
        // caller must ask again once the download has finished.
        if (mCurrentlyDownloadingIds.contains(asset.id)) {
            mLogger.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }

        mLogger.v(TAG, "Deleting asset: " + asset);

        // Usage is read before the asset is removed from the list, so the listener gets the usage
        // from before this delete.
        long usageBeforeDelete = getCacheUsage();
        File fileToDelete = asset.toFile(mCacheDir);
        // The result of delete() is ignored, so the manifest entry is removed even if the file
        // stays on disk.
        fileToDelete.delete();
        mKnownAssets.remove(asset);

        mListener.onAssetDeleted(asset);
        mListener.onFileDeleted(TextUtils.join(",", asset.serveIds), usageBeforeDelete, mMaxCacheSize,
                asset.fileSize, mTimeProvider.getCurrentTime(), asset.downloadTimestamp, asset.lastUpdateTimestamp,
                (asset.lastDisplayedTimestamp != null) && (asset.lastDisplayedTimestamp > 0), reason.id);

        saveManifest();
    }

    /**
     * Updates the last displayed time of an asset to the current time.
     * 
     * @param id Id of the asset
     * @param variant Index of variant
     */
    public synchronized void markFileAsDisplayed(String id, int variant) {
        String assetId = generateHash(id, variant);
        Asset asset = mKnownAssets.get(assetId);
        if (asset == null) {
            return;
        }

        asset.lastDisplayedTimestamp = mTimeProvider.getCurrentTime();

        saveManifest();
    }

    /**
     * Compare contents of cache directory with manifest. Any unknown file will be purged
     * 
     * @return The number of files that were purged
     */
    public synchronized int purgeUnknownFiles() {
        // Files are matched against the names recorded in the manifest. The manifest file itself
        // is always kept by the filter in getUnknownFiles.
        File[] unknownFiles = getUnknownFiles(mKnownAssets.getAllFilenamesOnDisk());
        int deleteCount = 0;
        for (File file : unknownFiles) {
            if (file.delete()) {
                deleteCount++;
            }
        }
        mLogger.d(TAG, "Deleted " + deleteCount + " unknown files from cache dir");
        return deleteCount;
    }

    /**
     * Persist the manifest to disk
     */
    private void saveManifest() {
        long startNanos = mTimeProvider.getNanoTime();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        FileWriter fileWriter = null;
        try {
            // A clone is serialised, so the JSON is built from a snapshot of the asset list and
            // not from the live list.
            String data = mCacheManifest.serializeManifest(mKnownAssets.clone());
            // FileWriter truncates the manifest before writing. A failure part way through can
            // leave a partial file, which fails to load at the next start and gives an empty asset
            // list.
            fileWriter = new FileWriter(manifestFile);
            fileWriter.write(data);

            long elapsedNanos = mTimeProvider.getNanoTime() - startNanos;
            mLogger.d(TAG, "Saved manifest to disk: " + mKnownAssets.size() + " assets. "
                            + "Total size: " + mKnownAssets.getDiskUsage() + " in " + elapsedNanos + "ns");
        } catch (IOException | JSONException e) {
            // Save errors are only logged; the in-memory list stays the current state until the
            // next save succeeds.
            mLogger.e(TAG, "Failed to serialize cache manifest");
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * Determines the number of bytes used in the cache directory
     */
    public synchronized long getCacheUsage() {
        return mKnownAssets.getDiskUsage();
    }

    public synchronized long getAvailableDiskSpace() {
        // The result is negative when usage is larger than the maximum cache size.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Returns a handle to any files in the cache directory that have not been referenced in the
     * manifest
     * 
     * @param knownAssets List of known file names
     * @return The unknown files
     */
    private File[] getUnknownFiles(final Set<String> knownAssets) {
        if (mCacheDir == null) {
            return new File[0];
        }

        File[] files = mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !knownAssets.contains(filename) && !filename.equals(MANIFEST_FILE);
            }
        });

        if (files == null) {
            // listFiles returns null on an error or if mCacheDir is not actually a directory
            return new File[0];
        } else {
            return files;
        }
    }

    // Deletes the given asset handle (by id and variant)
    private void deleteFile(String id, int variant, DeleteReason reason) {
        String assetId = generateHash(id, variant);
        Asset asset = mKnownAssets.get(assetId);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }
    
    /**
     * Performs startup tasks for this cache.
     */
    public synchronized void startup() {
        purgeUnknownFiles();
    }

    /**
     * Generate a hash used to reference an asset by id and variation
     */
    public synchronized String generateHash(String id, int variant) {
        // The key is the variant number written before the id, e.g. id "abc" with variant 2 gives
        // "2abc". Different pairs can collide: ("12", 3) and ("2", 31) both give "312".
        return Integer.toString(variant) + id;
    }
    
    public synchronized FileState getFileState(String id, int variant) {
        return getFileState(generateHash(id, variant));
    }
    
    public synchronized FileState getFileState(String assetHash) {
        Asset asset = mKnownAssets.get(assetHash);
        if (asset != null) {
            if (asset.ttl == TTL_NEVER_EXPIRE || mTimeProvider.timeIsInFuture(asset.ttl)) {
                if (asset.isConsumed()) {
                    return FileState.Consumed;
                }
                return FileState.Cached;
            }
            return FileState.Expired;
        } else if (mCurrentlyDownloadingIds.contains(assetHash)) {
            return FileState.Downloading;
        }
        return FileState.Unknown;
    }
    
    /**
     * The id values are not in declaration order; callers that use id must not depend on
     * ordinal().
     */
    public enum FileState {
        Unknown (-1),
        Downloading (5),
        Cached (4),
        Invalid (2),
        Expired (1),
        Consumed (3);
        
        public final int id;
        
        private FileState(int id) {
            this.id=id;
        }
    }
    
    public interface TimeProvider {
        /**
         * Checks whether the given epoch timestamp lies after the current time.
         * 
         * @param epoch Time to compare against the current time
         * @return Whether the given time is in the future
         */
        public boolean timeIsInFuture(long epoch);
        
        /**
         * Get the current epoch time
         * @return Epoch time
         */
        public long getCurrentTime();
        
        /**
         * Allows for calculating elapsed time given the time since a particular nanotime
         * 
         * @return system nanotime
         */
        public long getNanoTime();
    }
    
    public interface Logger {
        public void i(String tag, String msg);
        public void e(String tag, String msg);
        public void w(String tag, String msg);
        public void v(String tag, String msg);
        public void d(String tag, String msg);
    }
    
    public interface Listener {
        public void onAssetDeleted(Asset asset);
        public void onFileDeleted(String serveId, float diskUsageBeforeBytes, float maxCacheSizeBytes,
                        float sizeOfDeletedFileBytes, long fileTime, long fileTTL, long lastAccessTime,
                        boolean hasBeenAccessed, int deletionReason);
    }
    
    /**
     * A no-op cache: its clock is fixed at 0 and time is never in the future, so every known asset
     * but one with ttl -1 reads as Expired. Listener and logger calls are discarded. init() is never
     * called, so the cache dir stays null.
     */
    public static final class Stub extends CacheManager {
        public static CacheManager create() {
            return new Stub();
        }
        
        private Stub() {
            super(new CacheManifest(), new TimeProvider() {
                @Override
                public boolean timeIsInFuture(long epoch) {
                    return false;
                }

                @Override
                public long getCurrentTime() {
                    return 0;
                }

                @Override
                public long getNanoTime() {
                    return 0;
                }
            }, 0, new Listener() {
                @Override
                public void onAssetDeleted(Asset asset) {}

                @Override
                public void onFileDeleted(String serveId, float diskUsageBeforeBytes,
                                float maxCacheSizeBytes, float sizeOfDeletedFileBytes, long fileTime,
                                long fileTTL, long lastAccessTime, boolean hasBeenAccessed,
                                int deletionReason) {}
            }, new Logger() {
                @Override
                public void i(String tag, String msg) {}

                @Override
                public void e(String tag, String msg) {}

                @Override
                public void w(String tag, String msg) {}

                @Override
                public void v(String tag, String msg) {}

                @Override
                public void d(String tag, String msg) {}
            });
        }
    }

    public static final class Default extends CacheManager {

        public static CacheManager create(PeltabexContext peltabex, String cacheDir, long maxCacheSize, Listener listener) throws IOException {
            final File cacheParentDir = peltabex.getExternalCacheDir();
            // An unavailable external storage cache dir fails creation instead of falling back to
            // internal storage.
            if (cacheParentDir == null) {
                throw new IOException("External cache directory is unavailable");
            }
            
            CacheManager.Default cache = new CacheManager.Default(maxCacheSize, listener, new LoggerImpl(peltabex.getLogger()));
            ((CacheManager) cache).init(cacheParentDir, cacheDir);
            return cache;
        }
        
        private Default(long maxCacheSize, Listener listener, Logger logger) {
            super(new CacheManifest(), new TimeProviderImpl(), maxCacheSize, listener, logger);
        }
        
        private static final class TimeProviderImpl implements TimeProvider {
            @Override
            public boolean timeIsInFuture(long epoch) {
                return (System.currentTimeMillis() < epoch);
            }

            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }

            @Override
            public long getNanoTime() {
                return System.nanoTime();
            }
        }
        
        private static final class LoggerImpl implements Logger {
            private PeltabexLogger mLogger;
            
            private LoggerImpl(PeltabexLogger logger) {
                mLogger = logger;
            }

            @Override
            public void i(String tag, String msg) {
                mLogger.i(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                mLogger.e(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                mLogger.w(tag, msg);
            }

            @Override
            public void v(String tag, String msg) {
                mLogger.v(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                mLogger.d(tag, msg);
            }
        }
    }
}
