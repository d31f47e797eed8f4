/*
 * Keeps downloaded files in a "fuseCache" directory, each named by its generation number followed
 * by its namespace, and tracks them in an in-memory AssetList that is persisted to manifest.json.
 * The constructor creates the directory and loads the manifest, and startup then deletes files the
 * manifest does not know. saveFile streams a download into a ".part" file and renames it into
 * place, updateFile refreshes ttl and serve ids, and deleteAsset removes both file and entry and
 * notifies listeners. Each of these, and markFileAsDisplayed, calls saveManifest after changing an
 * asset so disk matches memory.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

@SuppressWarnings("WeakerAccess")
public class CacheManager {
    private static final String TAG = "Cache - CacheManager";
    private final File mCacheDir;
    private long mMaxCacheSize;

    static final String CACHE_DIRECTORY = "fuseCache";

    private long diskPressureThreshold;

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }
    public void setMaxCacheSize(long cacheSize) {
        this.mMaxCacheSize = cacheSize;
    }


    /**
     * Cache usage in bytes above which the cache counts as being under disk pressure.
     */
    public void setDiskPressureThreshold(long bytes) {
        this.diskPressureThreshold = bytes;
    }

    public long getDiskPressureThreshold() {
        return diskPressureThreshold;
    }

    /**
     * Strictly greater, so usage equal to the threshold does not count.
     */
    public boolean isOverDiskPressureThreshold() {
        return getCacheUsage() > getDiskPressureThreshold();
    }

    /**
     * The clone copies the map but shares the Asset objects themselves.
     */
    public AssetList getAllAssets() {
        return knownAssets.clone();
    }

    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    /**
     * Returns null when no asset is stored under the combined id.
     */
    public Long getDownloadTimestamp(String namespace, int generation) {
        String generatedHash = generateHash(namespace, generation);
        Asset asset = knownAssets.get(generatedHash);
        return (asset != null) ? asset.downloadTimestamp : null;
    }

    public void setDebugListener(DebugListener mDebugListener) {
        this.mDebugListener = mDebugListener;
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();
        void onVastCacheSweepFinished(String cacheSweepResult);
    }
    private DebugListener mDebugListener;

    /**
     * interface to call when a file is deleted from the cache
     */
    public interface Listener {
        void onFileDeleted(String adId, float cacheUsage, float cacheSize, float fileSize, long adSaved, long publishedAt, long alg, boolean displayed,
                           int deleteReason, CachingType cachingType);
    }

    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    public static final int FILE_ALREADY_CACHED = 1001;

    CacheManifest mManifest;
    private Timer cleanupTimer;
    static final String MANIFEST_FILE = "manifest.json";
    private final Listener mListener;

    private final TimeProvider mTime;

    AssetList knownAssets;

    private AssetDeleteListener mAssetDeleteListener;

    public void setAssetDeleteListener(AssetDeleteListener listener) {
        mAssetDeleteListener = listener;
    }

    public Uri getLocalUri(String namespace, int generation) {
        String id = generateHash(namespace, generation);
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            return Uri.fromFile(asset.toFile(mCacheDir));
        }
        return null;
    }

    /**
     * getFileState reports Downloading for these ids when no asset exists, and deleteAsset refuses
     * to delete them.
     */
    Set<String> currentlyDownloadingIds;

    /**
     * The id values do not follow declaration order, so code should read id rather than ordinal.
     */
    public enum FileState {
        Unknown(-1), Downloading(5), Cached(4), Invalid(2), Expired(1), Consumed(3);
        public final int id;
        FileState(int id) {
            this.id = id;
        }
    }

    public long getCacheUsage() {
        return knownAssets.getDiskUsage();
    }

    /**
     * Can be negative; e.g. a max of 100 bytes with usage 120 gives -20.
     */
    public long getAvailableDiskSpace() {
        return this.getMaxCacheSize() - getCacheUsage();
    }

    public static class TimeProvider {

        public boolean timeIsInFuture(long timeStamp) {
            return System.currentTimeMillis() < timeStamp;
        }

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public long getNanoTime() {
            return System.nanoTime();
        }

    }

    /**
     * constructs a new cache manager with a download folder and a manifest.
     * The parent folder refers to where the cache is allowed to reside. We will construct a folder called "fuseCache"
     * inside this folder to avoid conflict with other files on the system.
     * <br/>
     * if <code>parentFolder</code> has a file with the same name, we will attempt to remove this and create a directory.
     * @param parentFolder the directory in which the cache directory is created.
     * @param customManifest the manifest for restoring cache metadata from last session.
     */
    public CacheManager(File parentFolder, CacheManifest customManifest, TimeProvider time, long availableDiskSpace, Listener listener) {
        // setupCacheDirectory returns null if the directory cannot be made, leaving mCacheDir
        // null; getUnknownFiles checks for that.
        mCacheDir = setupCacheDirectory(new File(parentFolder, CACHE_DIRECTORY));
        mManifest = customManifest;
        mTime = time;
        mMaxCacheSize = availableDiskSpace;
        currentlyDownloadingIds = new HashSet<String>();
        mListener = listener;
        // Runs last so knownAssets is filled before other methods read it, and startup compares
        // disk files against it.
        loadSavedManifest();
    }

    /**
     * Must run after construction; it deletes every file in the cache directory whose name is not
     * a known asset id, including leftover ".part" files.
     */
    public void startup() {
        this.purgeUnknownFiles();
    }


    static File setupCacheDirectory(File directory) {
        // A plain file at the cache path would make mkdirs fail, so it is removed first.
        if (directory.isFile()) {
            if (!directory.delete()) {
                FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
            }
        }
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs(); //this method call is ok to ignore retval, as retval is later checked
        directory.setReadable(true, true); // readable by the owner only
        if (!directory.isDirectory()) {
            FuseLog.e(TAG, "Cache directory could not be created");
            return null;
        }
        return directory;
    }

    public void loadSavedManifest() {
        FileInputStream fis = null;
        try {
            File manifest = new File(mCacheDir, MANIFEST_FILE);
            if(!manifest.exists()) {
                knownAssets = new AssetList();
                FuseLog.d(TAG, "No stored manifest");
                return;
            }
            fis = new FileInputStream(manifest);
            // A missing file or an IOException while reading leaves an empty AssetList, so the
            // cache starts empty instead of failing.
            knownAssets = mManifest.deserializeManifest(fis);
            FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
            FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());

        } catch(IOException e) {
            FuseLog.d(TAG, "Error occured trying to load manifest");
            knownAssets = new AssetList();
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Serializes a clone so the map is snapshotted before writing; synchronized so concurrent
     * saves do not interleave writes to the same file.
     */
    public synchronized void saveManifest() {
        FileWriter fileWriter = null;
        long startSaveTime = mTime.getNanoTime();
        File manifest = new File(mCacheDir, MANIFEST_FILE);
        String manifestString = mManifest.serializeManifest(knownAssets.clone());
        try {
            fileWriter = new FileWriter(manifest);
            fileWriter.write(manifestString);
            // Closing inside the try lets a write failure surface as an IOException; the later
            // closeQuietly call is then a second close.
            fileWriter.close();
            long saveTime = mTime.getNanoTime() - startSaveTime;
            FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + saveTime + "ns");
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileWriter);
        }
    }



    /**
     * Concatenates generation then namespace: generation 3 with namespace "abc" gives "3abc", used
     * both as map key and as file name.
     */
    String generateHash(String ns, int gen) {
        return Integer.toString(gen) + ns;
    }

    public FileState getFileState(String namespace, int generation) {
        return getFileState(generateHash(namespace, generation));
    }

    public FileState getFileState(String id) {

        Asset asset = knownAssets.get(id);

        if (asset != null) { //is in set
            // Expiry is checked before consumption; e.g. ttl 1000 at current time 1000 is not in
            // the future, so the asset is Expired even if it was consumed.
            if(asset.ttl != -1 && !mTime.timeIsInFuture(asset.ttl)) {
                return FileState.Expired;
            } else if(asset.isConsumed()) {
                return FileState.Consumed;
            } else {
                return FileState.Cached;
            }
        }

        if(currentlyDownloadingIds.contains(id)) {
            return FileState.Downloading;
        }
        return FileState.Unknown;
    }

    /**
     * Only refreshes an asset already stored; an unknown id returns code 900 without touching the
     * manifest.
     */
    public CacheResult updateFile(String namespace, int generation, int ttl, String serve_id) {

        long currentTime = mTime.getCurrentTime();

        String filename = generateHash(namespace, generation);
        Asset asset = knownAssets.get(filename);
        if (asset == null) {
            //failed
            long lastKnownDownloadTimeStamp = 0;
            return new CacheResult(currentTime, lastKnownDownloadTimeStamp, generation, 900);
        } else {
            // otherwise we will update the ttl..
            //note that -1 means an unlimited ttl
            asset.lastUpdateTimestamp = currentTime;
            // The ttl argument is relative to now: current time 10000 with ttl 5000 stores 15000,
            // while -1 stays -1.
            asset.ttl = (ttl == -1) ? -1 : currentTime + ttl;
            asset.serveIds.add(serve_id);
            saveManifest();
            long lastKnownDownloadTimeStamp = asset.downloadTimestamp;

            return new CacheResult(lastKnownDownloadTimeStamp, 0, generation, FILE_ALREADY_CACHED);
        }
    }

    public CacheResult saveFile(String namespace, long ttl, int generation, String serve_id, boolean isPreCache, long timeout, InputStream input, Long protectUntilTimeStamp) {
        FileOutputStream fileWriter = null;
        String assetId = generateHash(namespace, generation);
        long downloadStartTime = mTime.getNanoTime();
        long currentTime = mTime.getCurrentTime();

        try {
            File outputFile = new File(mCacheDir, generateHash(namespace, generation));
            // The download goes to a file beside the cached one and replaces it only when
            // complete, so a failed download leaves an earlier copy as it was.
            File partFile = new File(mCacheDir, outputFile.getName() + ".part");
            fileWriter = new FileOutputStream(partFile);
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                // Converts nanoseconds to milliseconds: 2,500,000,000 ns gives 2500, which with a
                // timeout of 2000 ends the download with code 402. The check runs only after each
                // read returns, so a blocking read is not cut short.
                long timeSpentDownloading = ((mTime.getNanoTime() - downloadStartTime) / 1000000L);
                if (timeSpentDownloading >= timeout) {
                    return new CacheResult(null, timeSpentDownloading, generation, 402);
                } else {
                    fileWriter.write(data, 0, count);
                }
            }

            input.close();
            fileWriter.close();
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the code-400 path.
            if (!partFile.renameTo(outputFile)) {
                throw new IOException("Failed to replace " + outputFile);
            }
        } catch (IOException e) {
            FuseLog.w(TAG, "An error occured downloading a file");
            long downloadTimeInMillis = ((mTime.getNanoTime() - downloadStartTime) / 1000000L);
            return new CacheResult(null, downloadTimeInMillis, generation, 400);
        } finally {
            // Runs on every exit, including the timeout return, so the part-file stream is closed.
            closeQuietly(fileWriter);
        }

        // everything worked out.
        Asset asset = new Asset(assetId, (ttl == -1) ? -1 : currentTime + ttl, namespace, generation, isPreCache, currentTime, currentTime, null, serve_id);
        asset.setProtectUntilTime(protectUntilTimeStamp);
        knownAssets.put(asset);

        //If it worked at least the file should be there.
        long downloadTimeInMillis = ((mTime.getNanoTime() - downloadStartTime) / 1000000L);
        saveManifest();
        return new CacheResult(currentTime, downloadTimeInMillis, generation, FILE_SUCCESSFULLY_DOWNLOADED);
    }


    File[] getUnknownFiles (final Set<String> knownFileNames) {
        if(mCacheDir == null) return new File[0];
        File[] unknownFiles = mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // manifest.json is excluded so purging never deletes the saved manifest.
                return !knownFileNames.contains(filename) && !filename.equals(MANIFEST_FILE);
            }
        });
        return unknownFiles == null ? new File[0]: unknownFiles;
    }

    int purgeUnknownFiles() {
        File[] unknownFiles = getUnknownFiles(this.knownAssets.getAllFilenamesOnDisk());

        int count = 0;
        for (File f : unknownFiles) {
           // Files that fail to delete are left in place and not counted.
           if(f.delete()) {
               count++;
           }
        }
        FuseLog.d(TAG, "Deleted " + count + " unknown files from cache dir");
        return count;
    }

    public void deleteFile(String namespace, int generation, DeleteReason deleteReason) {

        String id = generateHash(namespace, generation);
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            deleteAsset(asset, deleteReason);
        }
    }

    void deleteAsset(Asset asset, DeleteReason deleteReason) {
        // An asset in currentlyDownloadingIds is left untouched, with no callbacks and no manifest
        // save.
        if (currentlyDownloadingIds.contains(asset.id)) {
            FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset );
            return;
        }
        FuseLog.v(TAG, "Deleting asset: " + asset);
        //first delete from filesystem
        long cacheUsage = getCacheUsage();
        // Usage was read before removal, so listeners receive a figure that still includes this
        // asset's size.
        asset.toFile(mCacheDir).delete();
        //then delete from manifest
        knownAssets.remove(asset);

        //notify listener with the actual filesize

        if (this.mAssetDeleteListener != null) {
            this.mAssetDeleteListener.onAssetDeleted(asset);
        }

        // Serve ids are joined with commas into one string, and the displayed flag is true only
        // when a display time was recorded and is above 0.
        mListener.onFileDeleted(StringUtil.join(asset.serveIds, ","), cacheUsage, this.mMaxCacheSize, asset.fileSize, mTime.getCurrentTime(), asset.downloadTimestamp, asset.lastUpdateTimestamp, asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0, deleteReason.id, asset.wasPrecached ? CachingType.PRE_CACHING : CachingType.ON_DEMAND);

        // now save the manifest to secondary storage to ensure consistency with the in memory copy
        saveManifest();
    }

    public interface AssetDeleteListener {
        /**
         * This event is triggered when the cache manager deletes an asset.
         *
         * @param deletedAsset the deleted asset.
         */
        void onAssetDeleted(Asset deletedAsset);
    }

    /**
     * Unknown ids are ignored and nothing is saved.
     */
    public void markFileAsDisplayed(String namespace, int generation) {
        String id = generateHash(namespace, generation);
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            asset.lastDisplayedTimestamp = mTime.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks does not replace the result
     * already chosen.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {

            }
        }
    }
}
