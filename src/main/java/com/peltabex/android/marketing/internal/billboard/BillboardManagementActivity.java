/*
 * Puts stored marketing content on screen. start sends only the content's id; onCreate looks the
 * content up in the marketing component's store, builds its view when needed, shows a
 * BillboardFragment and hands it to the content's mediator. The activity then listens on the core
 * bus and closes itself when a detach or destroy event names its content.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.content.MarketingComponent;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.squareup.otto.Subscribe;

/**
 * Shows one piece of content of the store through its mediator, in a BillboardFragment, until the
 * content is detached or destroyed.
 */
public class BillboardManagementActivity extends Activity {

    static final String INTENT_EXTRA_MARKETING_CONTENT_ID = "marketingContentId";

    private PeltabexContext mPeltabex;
    private MarketingContent mContent;
    private BillboardFragment mFragment;

    public static void start(PeltabexBillboard.AttachParameters attachParameters, MarketingContent<?> content,
                             Context context) {
        // Only the id travels in the intent, so the content must still be in the store when
        // onCreate runs, or the activity finishes at once.
        Intent intent = new Intent(context, BillboardManagementActivity.class)
                .putExtra(INTENT_EXTRA_MARKETING_CONTENT_ID, content.getId());
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as a service or
            // the application, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPeltabex = Peltabex.createContext(this);
        PeltabexMarketingExtension extension =
                (PeltabexMarketingExtension) mPeltabex.getPeltabexExtension("com.peltabex.extension.marketing");
        MarketingComponent component = extension != null ? extension.getComponent() : null;
        mContent = component != null
                ? component.contentStore().get(getIntent().getStringExtra(INTENT_EXTRA_MARKETING_CONTENT_ID)) : null;
        // A missing marketing extension, a missing component or an unknown id all end here, before
        // the bus registration. That is why onDestroy checks mContent before unregistering.
        if (mContent == null) {
            finish();
            return;
        }
        PeltabexContentMediator mediator = mContent.getContentMediator();
        if (mContent.getContentView() == null) {
            mContent.setContentView(mediator.buildContentView(mContent, component.actionContext()));
        }
        mFragment = new BillboardFragment();
        mFragment.show(getFragmentManager(), "billboard");
        // Runs the show transaction now, so the fragment is added and can create its content
        // container before the mediator displays into it.
        getFragmentManager().executePendingTransactions();
        mediator.displayContent(mContent, getFragmentManager(), mFragment);
        mPeltabex.getCoreComponent().bus().register(this);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DetachEvent event) {
        close(event.mId);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DestroyEvent event) {
        close(event.mId);
    }

    @SuppressWarnings("unchecked")
    private void close(String id) {
        // The bus delivers events for all content, so the id must match. The isFinishing check
        // stops a second event from hiding and dismissing the content twice.
        if (!isFinishing() && mContent.getId().equals(id)) {
            mContent.getContentMediator().hideContent(mContent, getFragmentManager(), mFragment);
            mFragment.dismiss();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mContent != null) {
            mPeltabex.getCoreComponent().bus().unregister(this);
        }
        super.onDestroy();
    }
}
