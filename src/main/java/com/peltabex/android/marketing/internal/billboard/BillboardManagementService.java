/*
 * Runs a started Android service that holds one piece of marketing content, and its bound
 * billboard, while that content is shown. start() sends only the content id in an intent. onCreate
 * injects the context and content store through the marketing extension and registers on the event
 * bus. onStartCommand looks the content up, keeps it, records its content ID in preferences and
 * runs its attach actions. Detach and destroy events from the bus stop the service when their id
 * matches the held content, and onDestroy then detaches the billboard and announces that on the
 * bus.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.internal.util.PreferencesHelper;
import com.peltabex.android.marketing.internal.content.HasContentId;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import javax.inject.Inject;

public class BillboardManagementService extends Service {

    /**
     * Extra key shared by start() and onStartCommand; both must use the same name or the id
     * arrives null.
     */
    static final String INTENT_EXTRA_MARKETING_CONTENT_ID = "marketingContentId";

    /**
     * Preferences key for the content ID of the last attached content; written in onStartCommand
     * and cleared by a matching destroy event.
     */
    public static final String CONSUMED_CONTENT_ID = "consumed.content_id";

    private static final String LOG_TAG = "BillboardManagementService";

    @Inject
    PeltabexContext mPeltabex;

    @Inject
    MarketingContentStore mContentStore;

    /**
     * Set together with mBillboard only when the content is found; both stay null for a missing or
     * unknown id, which makes onDestroy skip the detach step.
     */
    private MarketingContent mContent = null;
    private Billboard mBillboard = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection goes through the marketing extension's component; if that extension is
        // missing, mPeltabex stays null and onStartCommand returns early.
        PeltabexContext peltabex = Peltabex.createContext(this);
        PeltabexMarketingExtension extension =
                (PeltabexMarketingExtension) peltabex.getPeltabexExtension("com.peltabex.extension.marketing");
        if (extension != null) {
            extension.getComponent().inject(this);
            // Bus registration is needed for the @Subscribe handlers below to receive Detach and Destroy
            // events; onDestroy unregisters it.
            mPeltabex.getCoreComponent().bus().register(this);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String id = intent.getStringExtra(INTENT_EXTRA_MARKETING_CONTENT_ID);
        // Null only when onCreate found no marketing extension and already called stopSelf.
        if (mPeltabex == null) {
            return START_NOT_STICKY;
        }
        mPeltabex.getLogger().d(LOG_TAG, "onBind service=" + this + " marketingContentId=" + id);
        if (TextUtils.isEmpty(id)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // An id with no stored content also stops the service.
        final MarketingContent content = mContentStore.get(id);
        if (content != null) {
            mContent = content;
            mBillboard = content.getBoundBillboard();
            if (content.getContentModel() instanceof HasContentId) {
                HasContentId contentModel = (HasContentId) content.getContentModel();
                PreferencesHelper.putString(mPeltabex, CONSUMED_CONTENT_ID, contentModel.getContentID());
            }
            // Actions run only on the first delivery, not when the intent is redelivered
            if (flags != START_FLAG_REDELIVERY) {
                content.executeActions("content_attached");
            }
        } else {
            stopSelf();
        }
        // Asks the system to redeliver the same intent if the process is killed, which is why the
        // redelivery flag check above matters.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Fields are cleared before the handler's onDetach runs and the detach event is posted.
        final Billboard billboard = mBillboard;
        if (billboard != null) {
            mPeltabex.getLogger().d(LOG_TAG, "Detach billboard service=" + this + " scope="
                    + billboard.getScope());
            mContent = null;
            mBillboard = null;
            billboard.getHandler().onDetach();
            mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        }
        if (mPeltabex != null) {
            mPeltabex.getCoreComponent().bus().unregister(this);
            mPeltabex.getLogger().d(LOG_TAG, "onDestroy service=" + this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static void start(MarketingContent<?> content, Context context) {
        Intent intent = new Intent(context.getApplicationContext(), BillboardManagementService.class);
        // Only the id travels in the intent, so the content must already be in the content store
        // before this call or onStartCommand stops the service.
        intent.putExtra(BillboardManagementService.INTENT_EXTRA_MARKETING_CONTENT_ID, content.getId());
        context.startService(intent);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DetachEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DetachEvent service=" + this + " marketingContentId=" + event.mId);
        // Overload resolution on the event's static type picks the matching private handle method.
        handle(event);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DestroyEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DestroyEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    /**
     * A detach only stops the service; it leaves the store and preferences untouched.
     */
    private void handle(final MarketingContentActions.DetachEvent event) {
        if (null != mContent) {
            if (mContent.getId().equals(event.mId)) {
                stopSelf();
            }
        }
    }

    private void handle(final MarketingContentActions.DestroyEvent event) {
        // The content is removed from the store even when the event names content this service
        // does not hold.
        mContentStore.remove(event.mId);
        final HasContentId modelWithId = mContent != null && mContent.getContentModel() instanceof HasContentId
                ? (HasContentId) mContent.getContentModel() : null;
        final String consumedId = PreferencesHelper.getString(mPeltabex, CONSUMED_CONTENT_ID, null);
        // The consumed ID is cleared only when it equals the held model's ID; for example, held ID
        // "a" with stored "a" clears it, while stored "b" keeps it.
        if (modelWithId != null && modelWithId.getContentID() != null
                && modelWithId.getContentID().equals(consumedId)) {
            PreferencesHelper.clear(mPeltabex, CONSUMED_CONTENT_ID);
        }
        if (null != mContent) {
            if (mContent.getId().equals(event.mId)) {
                stopSelf();
            }
        }
    }

}
