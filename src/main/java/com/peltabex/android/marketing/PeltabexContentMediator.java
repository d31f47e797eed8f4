package com.peltabex.android.marketing;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;

import java.util.Collections;
import java.util.Set;

/**
 * Builds, shows and hides one kind of marketing content, whose model is T.
 */
public abstract class PeltabexContentMediator<T> {

    /** Names the kind of content this mediator handles. */
    public abstract String getContentProvider();

    public abstract boolean hasContentReady(MarketingContent<T> content);

    /** The content's model read from its JSON, or null when it cannot be read. */
    public abstract T buildContentModel(MarketingContent<T> content,
                                        MarketingContentActions.MarketingContentActionContext context,
                                        JsonObject contentJson);

    /** The content's view, or null when it has none. */
    public abstract View buildContentView(MarketingContent<T> content,
                                          MarketingContentActions.MarketingContentActionContext context);

    /** Starts what keeps the content going while it is attached to a billboard. */
    public abstract void startManagement(PeltabexBillboard.AttachParameters attachParameters,
                                         MarketingContent<T> content, Context context);

    /**
     * BillboardManagementActivity calls this after the fragment is added and the content view
     * built, so the container is ready.
     */
    public abstract void displayContent(MarketingContent<T> content, FragmentManager fm, BillboardFragment container);

    /**
     * Called before the fragment is dismissed, when the content is detached or destroyed.
     */
    public abstract void hideContent(MarketingContent<T> content, FragmentManager fm, BillboardFragment container);

    /** The sizes the content asks for; none by default. */
    public Set<PeltabexBillboard.Dimensions> getDimensions(MarketingContent<T> content) {
        // Immutable: callers must copy it before adding sizes.
        return Collections.emptySet();
    }

    public PeltabexBillboard.PresentationStyle getPresentationStyle(MarketingContent<T> content) {
        return PeltabexBillboard.PresentationStyle.None;
    }
}
