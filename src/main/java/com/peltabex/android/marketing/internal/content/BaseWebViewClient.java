/*
 * Extends Android's WebViewClient but overrides no callback, so WebView events get the default
 * handling. It only stores seven collaborators given to the constructor: a content object, an Otto
 * event bus, Gson and a JsonParser, a logger, a content factory and a user attribute connector.
 */
package com.peltabex.android.marketing.internal.content;

import android.webkit.WebViewClient;

import com.squareup.otto.Bus;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;

public class BaseWebViewClient extends WebViewClient {
    /**
     * The fields are final and package-private, so code in this package can read them but cannot
     * reassign them after construction.
     */
    final MarketingContent<MarketingContentModel> mMarketingContent;

    final Bus mBus;

    final Gson mGson;

    final JsonParser mJsonParser;

    final PeltabexLogger mLogger;

    final MarketingContentFactory mMarketingContentFactory;

    final UserAttributeConnector mUserAttributeConnector;

    /**
     * Each argument is stored as given, with no null checks.
     */
    public BaseWebViewClient(MarketingContent<MarketingContentModel> marketingContent, Bus bus, Gson gson, JsonParser jsonParser, PeltabexLogger logger, MarketingContentFactory marketingContentFactory, UserAttributeConnector connector) {
        this.mMarketingContent = marketingContent;
        this.mBus = bus;
        this.mGson = gson;
        this.mJsonParser = jsonParser;
        this.mLogger = logger;
        this.mMarketingContentFactory = marketingContentFactory;
        this.mUserAttributeConnector = connector;
    }
}
