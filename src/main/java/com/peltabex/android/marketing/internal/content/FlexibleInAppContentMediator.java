package com.peltabex.android.marketing.internal.content;

import com.google.gson.JsonParser;
import com.peltabex.android.marketing.internal.UserAttributeConnector;

/**
 * Web content built from a flexible template page, which talks to the program through the
 * up:// and usf:// links that FlexibleContentTemplateWebViewClient handles.
 */
public class FlexibleInAppContentMediator extends WebViewContentMediator {

    public static final String CONTENT_PROVIDER = "peltabex_flexible";

    /**
     * Package-private, so instances come through the component's module factory.
     */
    FlexibleInAppContentMediator() {
    }

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    BaseWebViewClient createWebView(MarketingContent<MarketingContentModel> content,
                                    MarketingContentActions.MarketingContentActionContext mediationContext,
                                    UserAttributeConnector connector) {
        // Each client gets a new MarketingContentFactory over the shared context, so the actions
        // it builds post on the component's bus.
        return new FlexibleContentTemplateWebViewClient(content, mediationContext.mBus, mediationContext.mGson,
                new JsonParser(), mediationContext.mLogger, new MarketingContentFactory(mediationContext), connector,
                mediationContext);
    }
}
