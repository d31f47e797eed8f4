/*
 * Dagger module with the factories behind the marketing component: an asset cache, two content
 * mediators, the billing connection and a timer. Nothing is scoped here, so each method builds a
 * new object on every call, and the component decides what is shared.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;
import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import java.io.IOException;

import dagger.Module;
import dagger.Provides;

/**
 * What the marketing component provides for content.
 */
@Module
public class ContentModule {
    static final String CACHE_DIRECTORY = "peltabex_marketing_cache";
    /**
     * 50,000,000 bytes, a decimal 50 MB, passed to the cache as its size limit.
     */
    static final long MAX_CACHE_SIZE = 50L * 1000 * 1000;

    /** The asset cache in the external cache directory; a cache that keeps nothing when that fails. */
    @Provides
    CacheManager provideCacheManager(final PeltabexContext peltabex) {
        try {
            // The listener only logs deletions, at debug level, under the "Peltabex" tag.
            return CacheManager.Default.create(peltabex, CACHE_DIRECTORY, MAX_CACHE_SIZE, new CacheManager.Listener() {
                @Override
                public void onAssetDeleted(Asset asset) {
                    peltabex.getLogger().d("Peltabex", "Deleted cached asset " + asset.id);
                }

                @Override
                public void onFileDeleted(String serveId, float diskUsageBeforeBytes, float maxCacheSizeBytes,
                                          float sizeOfDeletedFileBytes, long fileTime, long fileTTL,
                                          long lastAccessTime, boolean hasBeenAccessed, int deletionReason) {
                    peltabex.getLogger().d("Peltabex", "Deleted cached file of " + serveId + " for reason " + deletionReason);
                }
            });
        } catch (IOException e) {
            // The IOException is not passed on: the reason is logged as a warning and a stub
            // CacheManager is returned, so a cache manager is always provided.
            peltabex.getLogger().w("Peltabex", "Marketing assets are not cached: " + e.getMessage());
            return CacheManager.Stub.create();
        }
    }

    @Provides
    FlexibleInAppContentMediator provideFlexibleContentMediator() {
        return new FlexibleInAppContentMediator();
    }

    @Provides
    InAppBillingConnection provideInAppBillingConnection(PeltabexContext peltabex) {
        // The connection is given the same Peltabex context that the module receives.
        return new InAppBillingConnection(peltabex);
    }

    @Provides
    NoViewContentMediator provideNoViewContentMediator() {
        return new NoViewContentMediator();
    }

    @Provides
    PauseableTimer providePauseableTimer() {
        return new PauseableTimer();
    }
}
