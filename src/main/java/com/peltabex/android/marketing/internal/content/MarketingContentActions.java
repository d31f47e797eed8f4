package com.peltabex.android.marketing.internal.content;

import com.google.gson.Gson;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.squareup.otto.Bus;

import rx.Scheduler;

/**
 * The events content actions post, and what actions work with.
 */
public class MarketingContentActions {

    /** The content of this id is to be detached from its billboard. */
    public static class DetachEvent {
        public final String mId;

        public DetachEvent(String id) {
            mId = id;
        }
    }

    /** The content of this id is done with and is to be removed. */
    public static class DestroyEvent {
        public final String mId;

        public DestroyEvent(String id) {
            mId = id;
        }
    }

    /**
     * Shared by all content of one component. The bus, logger and worker are read from the core
     * component once, when the context is made.
     */
    public static class MarketingContentActionContext {
        public final PeltabexContext mPeltabex;
        public final Bus mBus;
        public final Gson mGson;
        public final PeltabexLogger mLogger;
        /** Runs actions on the main thread, now or after a delay. */
        public final Scheduler.Worker mMainWorker;
        public final CacheManager mCacheManager;

        public MarketingContentActionContext(PeltabexContext peltabex, Gson gson, CacheManager cacheManager) {
            mPeltabex = peltabex;
            mBus = peltabex.getCoreComponent().bus();
            mGson = gson;
            mLogger = peltabex.getLogger();
            // Made once, so every action of this context is scheduled on the same worker.
            mMainWorker = peltabex.getCoreComponent().observeOnScheduler().createWorker();
            mCacheManager = cacheManager;
        }

        /**
         * Builds a new Schema on each call.
         */
        public Schema getSchema() {
            return new Schema(mPeltabex);
        }
    }
}
