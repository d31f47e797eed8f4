/*
 * Caches VAST video files on disk, both ahead of display and on demand, between a CacheManager
 * that owns the files and a vastContentManager that holds ad objects by provider and zone. All
 * work goes through one Timer. queueProcessing keeps at most one run pending, and each run walks
 * the priority list to download processing ads, drains the on-demand queue, then schedules a
 * cleanup sweep. Downloader streams each file into CacheManager and reports every attempt to the
 * Listener; a success notifies AvailabilityListeners on the main thread. When space runs short,
 * assets are evicted in a fixed order, and CacheManager calls back onAssetDeleted so the matching
 * ad objects are dropped.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.caching.CacheManager.FileState;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.IWifiChecker;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONStringer;

/**
 * The constructor registers this object as the CacheManager's delete listener, so every asset
 * deletion comes back through onAssetDeleted, including the ones this class triggers itself.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {
    private static final String TAG = "VastCache - Manager";

    /**
     * Gets one onStatusUpdate per download attempt, cache hit, refusal or processing error, and
     * separate events when an ad expires or is discarded.
     */
    public static interface Listener extends CacheManager.Listener {
        public void onStatusUpdate(int providerId, Long requestTimestamp, long downloadDuration,
                float fileSize, int errorCode, int statusCode, String domainName, String path,
                Integer campaignId, String serveId, CachingType cachingType, String precacheList);

        public void onVastContentExpired(int providerId, String serveId, Integer campaignId, long expiryTime, Integer ttl);

        public void onVastContentDiscarded(int providerId, String serveId, Integer campaignId, int[] zoneIds);
    }

    /**
     * These defaults are used by the per-provider getters when nothing was set for that provider.
     * Times are in milliseconds and the size is in bytes.
     */
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000L;
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000L;
    private static final long DEFAULT_WRAPPER_TIME_LIMIT = 5000L;

    /**
     * Delay in milliseconds used by queueProcessing() and by the runs queued after initialize and
     * onAdClosed.
     */
    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000;

    /**
     * Every process run schedules a cleanup sweep this many milliseconds later on the same timer.
     */
    private static final long CLEANUP_DELAY = 30000L;

    /**
     * Set only by createInstance. The public constructor can still build separate, unregistered
     * instances.
     */
    private static VastCacheManager instance = null;

    /**
     * Only the first call builds the instance, using a default VastCacheConfig whose
     * cacheSizeBytes sizes the CacheManager. Later calls return that instance and ignore their
     * arguments, including a different listener.
     */
    public static VastCacheManager createInstance(File www, IWifiChecker wifiChecker, Listener listener) {
        if (instance == null) {
            VastCacheConfig config = new VastCacheConfig();
            instance = new VastCacheManager(new Handler(Looper.getMainLooper()), config,
                    new CacheManager(www, new CacheManifest(), new CacheManager.TimeProvider(), config.cacheSizeBytes, listener),
                    new ConnectionFactory(), wifiChecker, listener);
        }

        return instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static VastCacheManager getInstance() {
        return instance;
    }

    /**
     * If an ad was marked displayed less than two minutes ago, process returns without doing any
     * work. After two minutes, processing resumes even if onAdClosed never came.
     */
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 2 * 60 * 1000L;

    /**
     * Download-success notifications are posted to this handler, so AvailabilityListeners see
     * onVastVideoLoaded on its looper rather than on the timer thread.
     */
    private final Handler mMainThreadHandler;
    private VastCacheConfig mVastCacheConfig;
    private final CacheManager mCacheManager;
    private final ConnectionFactory mConnectionFactory;
    private Listener mListener;
    private DebugListener mDebugListener;
    private final IWifiChecker mWifiChecker;
    /**
     * Per-provider limits keyed by provider id. A missing entry, or a null value stored for a
     * provider, makes the getter return the matching default.
     */
    private HashMap<Integer, Integer> mWrapperTimeLimits;
    private HashMap<Integer, Integer> mDownloadTimeLimits;
    private HashMap<Integer, Long> mDownloadFileSizeWifiLimits;
    private HashMap<Integer, Long> mDownloadFileSizeCellularLimits;

    /**
     * -1 means no ad is displaying. onAdDisplayed sets it to the current time and onAdClosed
     * resets it.
     */
    private long videoDisplayedTimestamp = -1L;

    /**
     * Assigned from outside and never set by the constructor. It must be non-null before
     * onNewAdReceived, process, cleanup or any eviction runs, because they all dereference it.
     */
    public VastContentManager vastContentManager;

    /**
     * Each download opens its HTTP connection through the factory passed to the constructor. This
     * one casts the URL's connection to HttpURLConnection.
     */
    public static class ConnectionFactory {
        public HttpURLConnection openConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    }

    public static enum AdState {
        NO_FILL, QUEUED, DOWNLOADING, CACHED
    };

    /**
     * Ads requested through loadOnDemand wait here until the next process run. Access is guarded
     * by synchronizing on the list itself.
     */
    ArrayList<CacheableVastObject> onDemandQueue;
    Downloader downloader = new Downloader();

    public static interface DebugListener extends CacheManager.DebugListener {
        void onVastStatusReported(String state);
    }

    public static interface AvailabilityListener {
        /**
         * Notify adapter that a valid video asset has become available
         *
         * @param adServerId
         *            providerId of the video that became available
         */
        public void onVastVideoLoaded(int adServerId);

        /**
         * Notify adapter that a previously valid video asset has become unavailable
         *
         * @param data
         *            the video object that is no longer available
         */
        public void onVastContentNoLongerAvailable(CacheableVastObject data);
    }

    /**
     * Each notification iterates over a copy of this set, so a listener that adds another listener
     * during dispatch does not disturb the loop.
     */
    Set<AvailabilityListener> mAvailabilityListeners;

    /**
     * The index of each entry is its priority level, with 0 the highest. It starts empty, so
     * process does no precaching until setPriorityList is called.
     */
    private AdAdapterIdentifier[] mPriorityList;
    boolean initialized;
    /**
     * java.util.Timer runs its tasks one after another on a single background thread, so
     * processing runs and cleanup sweeps scheduled here never overlap each other.
     */
    Timer processingDelayTimer;
    /**
     * Non-null while a processing run is scheduled but has not started yet. queueProcessing uses
     * it to collapse repeated requests into one run.
     */
    TimerTask processingTask;

    public VastCacheManager(Handler mainThreadHandler, VastCacheConfig vastCacheConfig, CacheManager cacheManager,
            ConnectionFactory connectionFactory, IWifiChecker wifiChecker, Listener listener) {
        mMainThreadHandler = mainThreadHandler;
        mVastCacheConfig = vastCacheConfig;
        mCacheManager = cacheManager;
        mCacheManager.setAssetDeleteListener(this);
        mConnectionFactory = connectionFactory;
        onDemandQueue = new ArrayList<CacheableVastObject>();

        mWifiChecker = wifiChecker;
        mListener = listener;
        mPriorityList = new AdAdapterIdentifier[] {};
        initialized = false;

        mDownloadTimeLimits = new HashMap<Integer, Integer>();
        mWrapperTimeLimits = new HashMap<Integer, Integer>();
        mDownloadFileSizeWifiLimits = new HashMap<Integer, Long>();
        mDownloadFileSizeCellularLimits = new HashMap<Integer, Long>();

        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");

        mAvailabilityListeners = new HashSet<AvailabilityListener>();
    }

    /**
     * The disk pressure threshold is cacheSizeBytes times highDiskPressureThreshold, truncated to
     * a long. For example, 100,000,000 bytes at 0.8 gives 80,000,000 bytes.
     */
    public void setVastCacheConfig(VastCacheConfig vastCacheConfig) {
        mVastCacheConfig = vastCacheConfig;
        mCacheManager.setMaxCacheSize(vastCacheConfig.cacheSizeBytes);
        mCacheManager.setDiskPressureThreshold((long) (vastCacheConfig.cacheSizeBytes * vastCacheConfig.highDiskPressureThreshold));
    }

    /**
     * Runs only once. It starts the cache manager, then schedules the first processing run after
     * the default delay, using the wifi state at the moment of the call.
     */
    public void initialize() {
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
        }
    }

    public void setPriorityList(AdAdapterIdentifier[] priorityList) {
        FuseLog.v(TAG, "New Priority List: " + Arrays.toString(priorityList));
        mPriorityList = priorityList;
    }

    /**
     * Linear scan of the priority list using equals, so it returns false when the list is empty.
     */
    public boolean isInPrecacheList(AdAdapterIdentifier value) {
        for (AdAdapterIdentifier id : mPriorityList) {
            if (id.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public AdAdapterIdentifier[] getPriorityList() {
        return mPriorityList;
    }

    /**
     * Looks a file up by asset name alone, unlike the name-and-size lookups used elsewhere in this
     * class.
     */
    public FileState debugGetFileState(String asset) {
        return mCacheManager.getFileState(asset);
    }

    public void setDebugListener(DebugListener listener) {
        mDebugListener = listener;
        mCacheManager.setDebugListener(listener);
    }

    public void setProviderWrapperTimeLimit(int providerId, int timeLimit) {
        mWrapperTimeLimits.put(providerId, timeLimit);
    }

    public long getProviderWrapperTimeLimit(int providerId) {
        Integer limit = mWrapperTimeLimits.get(providerId);
        return limit != null ? limit : DEFAULT_WRAPPER_TIME_LIMIT;
    }

    public void setProviderDownloadTimeLimit(int providerId, int timeLimit) {
        mDownloadTimeLimits.put(providerId, timeLimit);
    }

    public long getProviderDownloadTimeLimit(int providerId) {
        Integer limit = mDownloadTimeLimits.get(providerId);
        return limit != null ? limit : DEFAULT_DOWNLOAD_TIME_LIMIT;
    }

    public void setProviderMaxFileSizes(int providerId, Long wifiLimit, Long cellularLimit) {
        mDownloadFileSizeWifiLimits.put(providerId, wifiLimit);
        mDownloadFileSizeCellularLimits.put(providerId, cellularLimit);
    }

    /**
     * Picks the wifi or the cellular map from the caller's flag. Callers pass the network state
     * read at download time.
     */
    public long getProviderMaxFileSize(int providerId, boolean isWifi) {
        Long limit;
        if (isWifi) {
            limit = mDownloadFileSizeWifiLimits.get(providerId);
        } else {
            limit = mDownloadFileSizeCellularLimits.get(providerId);
        }
        return limit != null ? limit : DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        mAvailabilityListeners.add(listener);
    }

    /**
     * The file is identified by filename and fileSize together, the same pair used by every other
     * CacheManager lookup here.
     */
    public Uri getLocalUri(CacheableVastObject data) {
        return mCacheManager.getLocalUri(data.filename, data.fileSize);
    }

    /**
     * Downloading, Cached, Consumed and Expired all count as already present. Downloading marks
     * the ad as loading, and the other three mark it as loaded. For a present file, the entry's
     * TTL and serve id are refreshed through updateFile and FILE_ALREADY_CACHED is reported. Any
     * other state only schedules a processing run instead of downloading directly.
     */
    public void onNewAdReceived(CacheableVastObject data) {
        FileState state = mCacheManager.getFileState(data.filename, data.fileSize);
        data.setLoading(state == FileState.Downloading);
        data.setLoaded(state == FileState.Cached || state == FileState.Consumed || state == FileState.Expired);

        if (state == FileState.Cached || state == FileState.Consumed || state == FileState.Expired ||
            state == FileState.Downloading) {
            // We have it.
            vastContentManager.storeCompletedCacheableVastObject(data);
            CacheResult result = mCacheManager.updateFile(data.filename, data.fileSize,
                    mVastCacheConfig.ttl, data.serveId);
            reportStatusUpdate(data, CacheManager.FILE_ALREADY_CACHED, result.downloadTimestamp, result.downloadDuration, data.headRequestStatusCode, CachingType.NO_CACHING);
        } else {
            // We don't have it. Queue up for processing.
            queueProcessing();
        }
    }

    public CacheableVastObject getStoredAd(int providerId, Integer zoneId) {
        return vastContentManager.getStoredCacheableVastObject(providerId, zoneId);
    }

    public CacheableVastObject getProcessingAd(int providerId, Integer zoneId) {
        return vastContentManager.getProcessingCacheableVastObject(providerId, zoneId);
    }

    public void queueProcessing() {
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    /**
     * If a run is already pending, the call is dropped along with its delay and wifi flag. For
     * example, a 0 ms request made while a 2000 ms run is pending waits for that run. isWifi is
     * fixed when the task is scheduled and picks numCacheOnWifi or numCacheOnCell.
     */
    public void queueProcessing(long msDelay, final boolean isWifi) {
        if (processingTask == null) {
            processingTask = new TimerTask() {

                @Override
                public void run() {
                    // Cleared first, so queueProcessing calls made during this run can schedule
                    // the next one.
                    processingTask = null;
                    int numToCache = isWifi ? mVastCacheConfig.numCacheOnWifi : mVastCacheConfig.numCacheOnCell;

                    process(numToCache);
                }
            };

            processingDelayTimer.schedule(processingTask, msDelay);
            FuseLog.v(TAG, "Processing queued in " + msDelay + "ms");
        }
    }

    /*
     * Synchronized: make sure we don't ever use 2 simultaneously
     */
    synchronized void process(int numCache) {
        // Example: an ad displayed 30,000 ms ago is under the 120,000 ms lock, so the run ends
        // here and nothing reschedules it until onAdClosed or a later queueProcessing call.
        if (videoDisplayedTimestamp > 0L) {
            long displayTime = System.currentTimeMillis() - videoDisplayedTimestamp;
            if (displayTime < MAXIMUM_DISPLAY_LOCK_TIME) {
                FuseLog.i(TAG, "A video is currently displaying (for " + displayTime + "ms) blocking processing until finished");
                return;
            }
        }

        // Check current ads for expiration and report them if necessary
        checkAdsForExpiry();

        // Each provider that ends up with a ready ad uses up one slot. For example, with numCache
        // 2 and five entries where the first and third are ready, the loop stops after the third.
        // With numCache at 0 or below, the count never equals zero and every entry is visited.
        int videoLoadsNeeded = numCache;
        for (int i = 0; i < mPriorityList.length; i++) {
            CacheableVastObject d = processForProvider(mPriorityList[i], i);
            if (d != null) {
                FuseLog.v(TAG, "VAST Ready: " + d.providerId + " : " + Arrays.toString(d.targetedZones));
                videoLoadsNeeded--;
            }

            if (videoLoadsNeeded == 0) {
                break;
            }
        }

        // TODO might be best to do these in a separate task
        CacheableVastObject[] objects;
        // The queue is copied and cleared under its lock, so loadOnDemand can keep adding while
        // the downloads below run outside the lock. Items added now wait for the next run.
        synchronized (onDemandQueue) {
            objects = onDemandQueue.toArray(new CacheableVastObject[0]);
            onDemandQueue.clear();
        }
        for (CacheableVastObject object : objects) {
            downloadCacheableAdOnDemand(object);
        }

        // Cleanups are not deduplicated, so every run adds one more sweep 30 seconds later.
        scheduleCleanup(CLEANUP_DELAY);
    }

    public void checkAdsForExpiry() {
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * Ads already marked expired are skipped, so each ad is reported once. Null map values are
     * ignored.
     */
    private void checkAdsForExpiry(long currentTime) {
        for(CacheableVastObject object : vastContentManager.getCurrentAds().values()) {
            if (object != null && !object.isExpired() && object.expiryTime < currentTime) {
                reportExpiredAd(object);
            }
        }
    }

    /**
     * Marks the ad expired before notifying, so a later sweep will not report it again.
     * Availability listeners are called on the current thread, not posted to the main handler.
     */
    private void reportExpiredAd(CacheableVastObject object) {
        object.expire();
        reportAdNoLongerAvailable(object);
        mListener.onVastContentExpired(object.providerId, object.serveId, object.campaignId, object.expiryTime, object.ttl);
    }

    private void reportAdNoLongerAvailable(CacheableVastObject object) {
        Set<AvailabilityListener> availabilityListeners = new HashSet<VastCacheManager.AvailabilityListener>(mAvailabilityListeners);
        for (AvailabilityListener listener: availabilityListeners) {
            listener.onVastContentNoLongerAvailable(object);
        }
    }

    /**
     * When maxOnDemandLoadsPerZone is above zero, one counter shared by all zones caps the
     * accepted requests until resetOnDemandCounter. With a limit of 3, the fourth distinct request
     * reports error 1003 and returns false. A zero or negative limit means no cap. Requests
     * already queued are not counted again, yet still return true. The run is asked for with no
     * delay.
     */
    public boolean loadOnDemand(CacheableVastObject object) {
        boolean limitOnDemandLoadsPerZone = ( mVastCacheConfig.maxOnDemandLoadsPerZone > 0);
        boolean exceedsMaximumOnDemandLoads = (numOnDemandsLoaded >= mVastCacheConfig.maxOnDemandLoadsPerZone);

        if (limitOnDemandLoadsPerZone && exceedsMaximumOnDemandLoads) {
            reportStatusUpdate(object, 1003, null, 0L, object.headRequestStatusCode, CachingType.NO_CACHING);
            return false;
        }

        synchronized (onDemandQueue) {
            if (!onDemandQueue.contains(object)) {
                numOnDemandsLoaded++;
                onDemandQueue.add(object);
            }
        }

        queueProcessing(0, mWifiChecker.isConnectedToWifi());
        return true;
    }

    private int numOnDemandsLoaded = 0;

    public void resetOnDemandCounter() {
        numOnDemandsLoaded = 0;
    }

    /*
     * Synchronized: make sure we don't ever use 2 simultaneously
     */
    synchronized CacheableVastObject processForProvider(AdAdapterIdentifier id, int i) {
        // Only ads still waiting in the processing store are considered. The index i becomes the
        // priority level that limits what eviction may remove for this download.
        CacheableVastObject obj = getProcessingAd(id.adapterId, id.zoneId);
        if (obj != null) {
            if (downloadCacheableAd(obj, i)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * No free-space check is made here. The download can evict early, so its asset gets protection
     * only for assetProtectionTimeMS. A failed download is reported twice, once by the Downloader
     * and once with code 11, and the ad's processing body is removed.
     */
    private void downloadCacheableAdOnDemand(CacheableVastObject object) {
        // Ad already loaded, loading or consumed
        if (object.isLoaded() || object.isLoading() || object.isConsumed()) {
            return;
        }

        long maxSize = getProviderMaxFileSize(object.providerId, mWifiChecker.isConnectedToWifi());
        boolean fileIsTooBig = (object.fileSize > maxSize);
        if (fileIsTooBig) {
            FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + maxSize + ", " + object.toString());
            reportStatusUpdate(object, 400, null, 0L, -1, CachingType.NO_CACHING);
            vastContentManager.removeProcessingAdBody(object);
            return;
        }

        if (!downloader.downloadAd(object, false, true)) {
            reportStatusUpdate(object, 11, null, 0L, -1, CachingType.ON_DEMAND);
            vastContentManager.removeProcessingAdBody(object);
        } else {
            vastContentManager.storeCompletedCacheableVastObject(object);
            notifyAdAvailableForProvider(object.providerId);
        }
    }

    /**
     * Returns true when the ad is ready, already loading, or just downloaded. Returns false when
     * it is consumed, too large, cannot get space, or fails to download. A file already in the
     * cache is handled as in onNewAdReceived.
     */
    private boolean downloadCacheableAd(CacheableVastObject object, int level) {
        // Ad already loaded or loading
        if (object.isLoaded() || object.isLoading()) {
            return true;
        } else if (object.isConsumed()) {
            return false;
        }

        long maxSize = getProviderMaxFileSize(object.providerId, mWifiChecker.isConnectedToWifi());
        boolean fileIsTooBig = (object.fileSize > maxSize);
        if (fileIsTooBig) {
            FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + maxSize + ", " + object.toString());
            reportStatusUpdate(object, 400, null, 0L, -1, CachingType.NO_CACHING);
            vastContentManager.removeProcessingAdBody(object);
            return false;
        }

        final FileState state = mCacheManager.getFileState(object.filename, object.fileSize);
        if (state == FileState.Cached || state == FileState.Consumed || state == FileState.Expired ||
            state == FileState.Downloading) {
            vastContentManager.storeCompletedCacheableVastObject(object);
            CacheResult result = mCacheManager.updateFile(object.filename, object.fileSize, mVastCacheConfig.ttl, object.serveId);
            reportStatusUpdate(object, CacheManager.FILE_ALREADY_CACHED, result.downloadTimestamp, result.downloadDuration, object.headRequestStatusCode, CachingType.NO_CACHING);
        } else {
            long availableDiskSpace = mCacheManager.getAvailableDiskSpace();
            // Example: a 50,000,000-byte file with 20,000,000 bytes free needs 30,000,000 freed.
            // If the file fits, requiredSpace clamps to 0 and no eviction runs.
            long requiredSpace = Math.max(0L, object.fileSize - availableDiskSpace);

            if (requiredSpace > 0L && !tryToFreeDiskSpace(requiredSpace, level)) {
                FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + object.toString());
                reportStatusUpdate(object, 1002, null, 0L, -1, CachingType.PRE_CACHING);
                vastContentManager.removeProcessingAdBody(object);
                return false;
            } else {
                // The precache download has no early-eviction protection time. The Downloader
                // already reports the failure, so none is reported here.
                if (!downloader.downloadAd(object, true, false)) {
                    vastContentManager.removeProcessingAdBody(object);
                    return false;
                } else {
                    vastContentManager.storeCompletedCacheableVastObject(object);
                    // Ad has been successfully downloaded. Inform the adapter.
                    notifyAdAvailableForProvider(object.providerId);
                    return true;
                }
            }
        }
        return true;
    }

    public class Downloader {

        /**
         * A non-200 response or an IOException sets success to false. The result reflects only
         * those two cases, not the error code inside saveFile's CacheResult. The provider's
         * download limit is used both as the connect timeout and as saveFile's time limit.
         */
        boolean downloadAd(CacheableVastObject object, boolean isPreCache, boolean canEvictEarly) {
            boolean success = true;
            CacheResult result = null;
            int httpResponseCode = -1;
            try {
                HttpURLConnection connection = mConnectionFactory.openConnection(object.videoUrl);
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout((int) getProviderDownloadTimeLimit(object.providerId));
                connection.connect();
                httpResponseCode = connection.getResponseCode();
                if (httpResponseCode != 200) {
                    FuseLog.w(TAG, "Could not download file: " + object + " got response code: " + httpResponseCode);
                    success = false;
                } else {
                    object.onCachingStarted();
                    result = mCacheManager.saveFile(object.filename, mVastCacheConfig.ttl, object.fileSize, object.serveId,
                            isPreCache, getProviderDownloadTimeLimit(object.providerId),
                            connection.getInputStream(),
                            canEvictEarly ? Long.valueOf(System.currentTimeMillis() + mVastCacheConfig.assetProtectionTimeMS) :
                                            null);
                    object.onCached();
                    FuseLog.v(TAG, "File cached: " + object);
                }
                connection.disconnect();
            } catch (IOException e) {
                FuseLog.w(TAG, "Could not download file " + object, e);
                success = false;
            }

            // When no file was saved, a placeholder result with error 401, no timestamp and zero
            // duration is reported instead.
            if (result == null) {
                result = new CacheResult(null, 0L, object.fileSize, 401);
            }

            // Every call ends in exactly one status report, tagged PRE_CACHING or ON_DEMAND by
            // isPreCache.
            reportStatusUpdate(object, result.errorCode, result.downloadTimestamp, result.downloadDuration, httpResponseCode, isPreCache? CachingType.PRE_CACHING : CachingType.ON_DEMAND);
            return success;
        }
    }

    /**
     * The post moves the notification from the timer thread onto the handler's main looper. The
     * listener set is copied when the Runnable runs, not when it is posted.
     */
    private void notifyAdAvailableForProvider(final int finalProviderId) {
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Set<AvailabilityListener> availabilityListeners = new HashSet<VastCacheManager.AvailabilityListener>(mAvailabilityListeners);
                for (AvailabilityListener listener : availabilityListeners) {
                    listener.onVastVideoLoaded(finalProviderId);
                }
            }
        });
    }

    /**
     * Entries are joined with commas using their toString. A null list gives an empty string, and
     * so does an empty list, because the loop appends nothing.
     */
    public String getPrecacheListAsString() {
        if (mPriorityList == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (AdAdapterIdentifier id: mPriorityList) {
            if (!first) {
                builder.append(",");
            } else {
                first = false;
            }
            builder.append(id.toString());
        }

        return builder.toString();
    }

    /**
     * Host and path are taken from the ad's videoUrl. All ad-specific fields come from the object
     * itself.
     */
    private void reportStatusUpdate(CacheableVastObject object, int errorCode, Long requestTimestamp, long downloadDuration, int statusCode, CachingType cachingType) {
        reportStatusUpdate(object.providerId, requestTimestamp, downloadDuration, object.fileSize, errorCode, statusCode, object.videoUrl.getHost(), object.videoUrl.getPath(), object.campaignId, object.serveId, cachingType);
    }

    /**
     * The Listener always receives the current precache list string. The debug JSON leaves out
     * cachingType and that list. Any exception while building it is logged and replaced by an
     * empty object.
     */
    private void reportStatusUpdate(int providerId, Long requestTimestamp, long downloadDuration, long fileSize, int errorCode, int statusCode, String domainName, String path, Integer campaignId, String serveId, CachingType cachingType) {
        mListener.onStatusUpdate(providerId, requestTimestamp, downloadDuration, fileSize, errorCode, statusCode, domainName, path, campaignId, serveId, cachingType, getPrecacheListAsString());
        if (mDebugListener != null) {
            String jsonString;
            try {
                JSONStringer stringer = new JSONStringer();
                stringer.object();
                stringer.key("providerId").value(providerId);
                stringer.key("downloadTimestamp").value(requestTimestamp);
                stringer.key("downloadDuration").value(downloadDuration);
                stringer.key("fileSize").value(fileSize);
                stringer.key("errorCode").value(errorCode);
                stringer.key("httpStatusCode").value(statusCode);
                stringer.key("host").value(domainName);
                stringer.key("path").value(path);
                stringer.key("campaignId").value(campaignId);
                stringer.key("serveId").value(serveId);

                stringer.endObject();
                jsonString = stringer.toString();
            }
            catch (Exception e) {
                FuseLog.d(TAG, "JSONStringer threw exception: " + e.getMessage());
                // fall back to an empty JSON object
                jsonString = "{}";
            }
            mDebugListener.onVastStatusReported(jsonString);
        }
    }

    /**
     * Builds a hash from filename and fileSize for every non-null current ad. Eviction and cleanup
     * pass this set to AssetList.filter.
     */
    private Set<String> getKnownAssetHashes() {
        HashSet<String> hashesToKeep = new HashSet<String>();
        for (CacheableVastObject object : vastContentManager.getCurrentAds().values()) {
            if (object != null) {
                String hash = mCacheManager.generateHash(object.filename, object.fileSize);
                hashesToKeep.add(hash);
            }
        }
        return hashesToKeep;
    }

    /**
     * All or nothing: assets are deleted only when the full set reaching minimumBytes was found.
     * Otherwise nothing is removed and false is returned. Each deletion triggers onAssetDeleted.
     */
    boolean tryToFreeDiskSpace(long minimumBytes, int minPriority) {
        Set<Asset> assetsToDelete = getAssetsToDelete(minimumBytes, minPriority);

        if (assetsToDelete == null) {
            // can't free up enough space
            return false;
        }

        for (Asset a : assetsToDelete) {
            mCacheManager.deleteAsset(a, DeleteReason.Disk_Pressure);
        }

        return true;
    }

    /**
     * Matches ads on both filename and fileSize. Each match is announced to availability listeners
     * synchronously, then its body is removed from the content manager.
     */
    @Override
    public void onAssetDeleted(Asset asset) {
        //TODO: if asset is displaying, this is not a good idea
        for (CacheableVastObject object : vastContentManager.getCurrentAds().values()) {
            if (object != null && object.filename.equals(asset.file) && object.fileSize == asset.fileSize) {
                reportAdNoLongerAvailable(object);
                vastContentManager.removeAdBody(object);
            }
        }
    }

    /*
     * Find assets we can delete. Eviction order by priority:
     
     1. any deletable assets that are expired
     2. any deletable assets that have been consumed
     3. any deletable assets that are least recently used
     4. assets of ads not in the priority list whose protection has lapsed
     5. assets of stored ads from the lowest priority up to minPriority whose protection has lapsed
     
     */

    private Set<Asset> getAssetsToDelete(long minimumBytes, int minPriority) {
        // The byte count adds up across all five steps, so steps 1 and 2 may together reach the
        // goal. For example, needing 30 MB with 10 MB expired and 25 MB consumed returns both
        // assets after step 2, totalling 35 MB. Null is returned when every step runs out.
        HashSet<Asset> toDelete = new HashSet<Asset>();
        long expectedSize = 0;
        AssetList allAssets = mCacheManager.getAllAssets();

        // Steps 1 to 3 work only on this filtered list. Steps 4 and 5 look assets up in the
        // unfiltered allAssets.
        AssetList storedAssets = allAssets.filter(getKnownAssetHashes());

        // 1. deletable assets that are expired
        for (Asset a : storedAssets.onlyExpired(mCacheManager.getCurrentTime()).values()) {
            if (a.mayDeleteBeforeConsumed() || a.isConsumed()) {
                expectedSize += a.fileSize;
                toDelete.add(a);
                // Gathering exactly minimumBytes is enough.
                if (expectedSize >= minimumBytes) {
                    return toDelete;
                }
            }
        }

        // 2. deletable assets that have been consumed
        for (Asset a : storedAssets.onlyConsumed().values()) {
            // Assets already picked in step 1 are skipped so their size is not counted twice.
            if (toDelete.contains(a)) {
                continue;
            }
            expectedSize += a.fileSize;
            toDelete.add(a);
            if (expectedSize >= minimumBytes) {
                return toDelete;
            }
        }

        // 3. least recently used
        for (Asset a : storedAssets.sort()) {
            if (toDelete.contains(a)) {
                continue;
            }
            expectedSize += a.fileSize;
            toDelete.add(a);
            if (expectedSize >= minimumBytes) {
                return toDelete;
            }
        }

        // 4. assets of ads not in the priority list whose protection has lapsed
        for (Map.Entry<AdAdapterIdentifier, CacheableVastObject> object : vastContentManager.getCurrentAds().entrySet()) {
            boolean objectIsInPriorityList = false;
            for (AdAdapterIdentifier id: mPriorityList) {
                if (object.getKey().equals(id)) {
                    objectIsInPriorityList = true;
                    break;
                }
            }
            if (objectIsInPriorityList == false) {
                CacheableVastObject data = object.getValue();
                if (data == null) {
                    continue;
                }
                Asset asset = allAssets.get(mCacheManager.generateHash(data.filename, data.fileSize));
                // The asset qualifies when it has no protection time or its protection time has
                // already passed.
                if (asset != null && (asset.protectUntilTime == null || asset.protectUntilTime < System.currentTimeMillis())) {
                    expectedSize += asset.fileSize;
                    toDelete.add(asset);
                    if (expectedSize >= minimumBytes) {
                        return toDelete;
                    }
                }
            }
        }

        // 5. assets of stored ads with lower priority than minPriority whose protection has lapsed
        for (int i = mPriorityList.length - 1; i >= minPriority; i--) {
            AdAdapterIdentifier id = mPriorityList[i];
            CacheableVastObject d = getStoredAd(id.adapterId, id.zoneId);
            if (d != null && d.protectFromDeleteUntil <= System.currentTimeMillis()) {
                Asset asset = allAssets.get(mCacheManager.generateHash(d.filename, d.fileSize));
                if (asset != null && (asset.protectUntilTime == null || asset.protectUntilTime <= System.currentTimeMillis())) {
                    expectedSize += asset.fileSize;
                    toDelete.add(asset);
                    if (expectedSize >= minimumBytes) {
                        return toDelete;
                    }
                }
            }
        }

        return null;
    }

    /*
     * Synchronized because cleanup and processing could potentially happen at
     * the same time and we don't want to have that affect either
     */

    synchronized void cleanup() {
        // Runs in three passes. Expired assets are always deleted. Consumed assets are deleted,
        // then the remaining assets in sort order, but only while the cache is over the disk
        // pressure threshold. The threshold is rechecked after each deletion, so a pass stops as
        // soon as usage drops below it.
        FuseLog.i(TAG, "Cleaning up expired files");

        long bytesRemoved = 0L;
        // Checked once at the start, so a debug listener set during the sweep does not get a
        // partial report.
        boolean debugging = mDebugListener != null;
        DebugDeletionReport report = null;

        if (debugging) {
            report = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }

        Set<String> knownHashes = getKnownAssetHashes();

        // Unlike eviction step 1, expired assets are deleted here whether or not they may be
        // deleted before being consumed.
        Iterable<Asset> expiredAssets = mCacheManager.getAllAssets().filter(knownHashes).onlyExpired(mCacheManager.getCurrentTime()).sort();
        for (Asset a : expiredAssets) {
            bytesRemoved += a.fileSize;
            if (debugging) {
                report.put(a, mCacheManager.getFileState(a.id).id, DeleteReason.TTL.id, true, mCacheManager.getCurrentTime());
            }

            mCacheManager.deleteAsset(a, DeleteReason.TTL);
        }

        if (mCacheManager.isOverDiskPressureThreshold()) {
            AssetList consumedAssets = mCacheManager.getAllAssets().filter(knownHashes).onlyConsumed();
            for (Asset a : consumedAssets.values()) {
                bytesRemoved += a.fileSize;
                if (debugging) {
                	report.put(a, mCacheManager.getFileState(a.id).id, DeleteReason.Disk_Pressure.id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(a, DeleteReason.Disk_Pressure);

                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (mCacheManager.isOverDiskPressureThreshold()) {
            Iterable<Asset> conventionallySortedAssets = mCacheManager.getAllAssets().filter(knownHashes).sort();
            for (Asset a : conventionallySortedAssets) {
                bytesRemoved += a.fileSize;
                if (debugging) {
                    report.put(a, mCacheManager.getFileState(a.id).id, DeleteReason.Disk_Pressure.id, true, mCacheManager.getCurrentTime());
                }
                mCacheManager.deleteAsset(a, DeleteReason.Disk_Pressure);

                if (!mCacheManager.isOverDiskPressureThreshold()) {
                    break;
                }
            }
        }

        if (debugging) {
            long maxSize = mCacheManager.getMaxCacheSize();
            long cacheUsage = mCacheManager.getCacheUsage();
            // The pressure is the fraction threshold / limit, so 80 MB of 100 MB reports 0.8.
            report.addCacheManagerInfo(maxSize, (float) mCacheManager.getDiskPressureThreshold() / maxSize, cacheUsage);
            mDebugListener.onVastCacheSweepFinished(report.toString());
        }

        FuseLog.d(TAG, "Cleaned up expired files: " + bytesRemoved + "b freed");
    }

    /**
     * Each call schedules a new task on the shared timer. Unlike queueProcessing, these calls are
     * not deduplicated.
     */
    public void scheduleCleanup(long msDelay) {

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                cleanup();
            }
        };
        processingDelayTimer.schedule(task, msDelay);
    }

    /**
     * A null URL reports an empty host and path. No timestamp, zero duration and zero file size
     * are reported.
     */
    public void onVastProcessingError(int providerId, int reason, int statusCode, URL vastUrl, Integer campaignId, String serveId) {
        String domainName = "";
        String path = "";
        if (vastUrl != null) {
            domainName = vastUrl.getHost();
            path = vastUrl.getPath();
        }
        reportStatusUpdate(providerId, null, 0L, 0L, reason, statusCode, domainName, path, campaignId, serveId, CachingType.NO_CACHING);
    }

    /**
     * Starts the display lock that makes process return early until onAdClosed or two minutes have
     * passed.
     */
    public void onAdDisplayed(CacheableVastObject object) {
        FuseLog.i(TAG, "Marking vast object as displayed: " + object);
        mCacheManager.markFileAsDisplayed(object.filename, object.fileSize);
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    /**
     * Reports the error with HTTP status 200, then deletes the ad's file with reason FAILURE.
     */
    public void onVastPlaybackError(CacheableVastObject object, int errorCode) {
        int statusCode = 200;
        reportStatusUpdate(object, errorCode, null, 0L, statusCode, CachingType.NO_CACHING);
        mCacheManager.deleteFile(object.filename, object.fileSize, DeleteReason.FAILURE);
    }

    /**
     * Lifts the display lock and queues a processing run after the default delay.
     */
    public void onAdClosed(CacheableVastObject cachedObject) {
        videoDisplayedTimestamp = -1L;
        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi());
    }

    public void onContentDiscarded(CacheableVastObject cachedObject) {
        mListener.onVastContentDiscarded(cachedObject.providerId, cachedObject.serveId, cachedObject.campaignId, cachedObject.targetedZones);
    }

}
