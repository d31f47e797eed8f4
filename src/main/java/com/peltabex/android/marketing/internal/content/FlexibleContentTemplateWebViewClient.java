package com.peltabex.android.marketing.internal.content;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.d.a.b_2;
import com.google.gson.f;
import com.google.gson.i;
import com.google.gson.l;
import com.google.gson.o;
import com.google.gson.q;
import com.google.gson.r;
import com.google.gson.u;
import com.peltabex.android.PeltabexCoreComponent;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.analytics.provider.PeltabexOptOutStatus;
import com.peltabex.android.analytics.session.PeltabexSessionInfo;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.e_2;
import rx.f_2;

class FlexibleContentTemplateWebViewClient extends BaseWebViewClient {
    private static final String DISPATCH_SCHEME = "up://";
    private static final String FLEXIBLE_CONTENT_READY = DISPATCH_SCHEME + "contentReady";
    private static final String FLEXIBLE_CONTENT_FAILED = DISPATCH_SCHEME + "contentFailed";
    private static final String CACHED_CONTENT_SCHEME = "usf://";

    // Dispatch Action command strings.
    private static final String DISPATCH_CALLBACK = "javascript:peltabex.callback(%s, %s, %s)";
    private static final String DISPATCH_PARAM_KEY_CALLBACK_ID = "callback";
    private static final String DISPATCH_CUSTOM_ACTION = "action";
    private static final String DISPATCH_CUSTOM_ACTION_OPTIONS = "options";

    // Dispatch Custom Attribute String.
    private static final String DISPATCH_CUSTOM_ATTRIBUTE_COMMAND = "user";

    /**
     * Screen width and height are divided by window.devicePixelRatio inside the page, so the
     * script gets CSS pixels. For example, 1080 physical pixels at ratio 3 become 360.
     */
    private static final String INJECT_CONTEXT = "javascript:peltabex.processContext(%s, (function(deviceData){"
        + "deviceData[\"screen.width\"] /= window.devicePixelRatio; "
        + "deviceData[\"screen.height\"] /= window.devicePixelRatio; return deviceData;})(%s))";

    private boolean mIsTemplateLoaded;
    private final Schema mSchema;
    private final CacheManager mCacheManager;
    private final MarketingContentActions.MarketingContentActionContext mActionContext;

    public FlexibleContentTemplateWebViewClient(MarketingContent<MarketingContentModel> content, b_2 bus, f gson,
                                                q jsonParser, PeltabexLogger logger, MarketingContentFactory factory,
                                                UserAttributeConnector connector,
                                                MarketingContentActions.MarketingContentActionContext actionContext) {
        super(content, bus, gson, jsonParser, logger, factory, connector);
        mIsTemplateLoaded = false;
        mActionContext = actionContext;
        mCacheManager = mActionContext.mCacheManager;
        mSchema = actionContext.getSchema();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Order matters. Each handler returns true only for its own prefix, and URLs none of them
        // claim fall through to the base class.
        return handleContentStateCallback(url)
                || handleActionDispatch(view, url)
                || handleCustomAttributeCommandDispatch(view, url)
                || super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Intercepts resource request for content staged on disk.
     *
     * @param view view to render
     * @param url url as <b>usf://{contentUrl}</b>
     * @return WebResourceResponse with local staged content file input stream, or null if content not staged.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith(CACHED_CONTENT_SCHEME)) {
            try {
                String remoteUrl = url.substring(CACHED_CONTENT_SCHEME.length());
                File file = new File(mCacheManager.getLocalUri(remoteUrl).getPath());
                FileInputStream input = new FileInputStream(file);
                // Empty MIME type and encoding leave the WebView to infer them. The WebView owns
                // and closes the stream.
                return new WebResourceResponse("", "", input);
            } catch (FileNotFoundException e) {
                // A file that is not staged falls through to null, so the request goes to the
                // network instead.
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        // Context is injected after every finished page load, not only the first.
        injectContext(view);
    }

    /**
     * Injects runtime configuration into html context settings.
     *
     * @param view to evaluate javascript to inject context values
     */
    private void injectContext(final WebView view) {
        PeltabexCoreComponent component = mActionContext.mPeltabex.getCoreComponent();
        e_2 subscribeOnScheduler = component.subscribeOnScheduler();
        e_2 observeOnScheduler = component.observeOnScheduler();
        // The context is built on the subscribe scheduler. The script is evaluated on the observe
        // scheduler, because WebView calls must run on its own thread.
        f_2
            .a(new Callable<String>() {
                @Override
                public String call() {
                    // Inject contents and context.
                    l contents = mMarketingContent.getContentModel().getContext();
                    o context = new o();
                    for (String key : mSchema.availableKeys()) {
                        Object value = mSchema.getValueFor(key);
                        context.a(key, mGson.a(value));
                    }
                    PeltabexSessionInfo sessionInfo = PeltabexSessionInfo.getLatest(mActionContext.mPeltabex);
                    context.a("session_num", new r(sessionInfo.sessionNumber));
                    context.a("session_start", new r(sessionInfo.startTimestamp));
                    Locale systemLocale = Locale.getDefault();
                    if (systemLocale != null) {
                        String locale = systemLocale.toString();
                        if (!TextUtils.isEmpty(locale)) {
                           context.a("locale", new r(locale));
                        }
                    }
                    context.a("opt_out", new r(PeltabexOptOutStatus.get(mActionContext.mPeltabex)));
                    // The first argument is the content model's own context JSON. The second is
                    // the device and session context built above.
                    return String.format(INJECT_CONTEXT, contents.toString(), context);
    }
            })
            .b(subscribeOnScheduler)
            .a(observeOnScheduler)
            .a(new rx.c.b_2<String>() {
                @Override
                public void call(String script) {
                    // evaluateJavascript exists from KITKAT on. Older versions run the javascript:
                    // URL through loadUrl instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(script, null);
                    } else {
                        view.loadUrl(script);
                    }
                }
            }, new rx.c.b_2<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Mark content as failed
                    mIsTemplateLoaded = false;
                    mMarketingContent.markLoadFailed(mBus);
                }
            });
    }

    /**
     * Handles url as a state callback.
     *
     * @return value based on state callback value
     */
    private boolean handleContentStateCallback(String url) {
        if (url != null) {
            // startsWith is used, so a query string or suffix on the state URL is ignored.
            if (url.startsWith(FLEXIBLE_CONTENT_READY)) {
                mIsTemplateLoaded = true;
                mMarketingContent.markLoaded(mBus);
                return true;
            } else if (url.startsWith(FLEXIBLE_CONTENT_FAILED)) {
                mIsTemplateLoaded = false;
                mMarketingContent.markLoadFailed(mBus);
                return true;
            }
        }

        return false;
    }

    private boolean handleActionDispatch(final WebView view, String url) {
        boolean isHandled = false;
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ACTION)) {
            isHandled = true;

            Uri uri = Uri.parse(url);
            final String callbackId = uri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);
            String optionsJson = uri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            // With no options, no callback is sent at all, so the page's callback never fires.
            if (!TextUtils.isEmpty(optionsJson)) {
                try {
                    // Options arrive Base64-encoded JSON. Badly formed Base64 makes Base64.decode
                    // throw IllegalArgumentException, which the catch below does not handle.
                    l options = mJsonParser.a(new String(Base64.decode(optionsJson.getBytes(), Base64.DEFAULT)));
                    final i results = new i();
                    if (options.j()) {
                        // A single object runs as one action and may answer later through its
                        // completion handler.
                        performCustomActionAsyncWithCallback(options.m(), view, callbackId);
                    } else if (options.i()) {
                        // For an array, each action runs synchronously. Errors are collected per
                        // element and reported in one callback, and results are not returned.
                        for (l option : options.n()) {
                            try {
                                performCustomAction(option.m());
                            } catch (BridgeException e) {
                                results.a(e.getError());
                            }
                        }
                        sendCallback(view, callbackId, (o) null, results);
                    } else {
                        /* we don't know what we have here. */
                        o error = new o();
                        error.a("reason", new r("Failed to parse options json"));
                        error.a("options", new r(optionsJson));
                        results.a(error);
                        sendCallback(view, callbackId, (o) null, results);
                    }
                } catch (u e) {
                    o error = new o();
                    error.a("reason", new r("Failed to parse options json"));
                    error.a("options", new r(optionsJson));
                    sendCallback(view, callbackId, (o) null, error);
                }
            }
        }

        return isHandled;
    }

    /**
     * Runs when an action completes. The action field is filled in before execution, so run() can
     * read its results and error.
     */
    private abstract class AsyncActionCompletionHandler implements Runnable {
        public Action action = null;
    }

    private i performCustomAction(o actionJson) throws BridgeException {
        return performCustomAction(actionJson, null);
    }

    /**
     * Performs custom Action if no trigger specified.
     * Otherwise, the action will be added to the trigger name attached to the custom action.
     *
     * @param actionJson contains a trigger parameter, with optional trigger name.
     * @param completionHandler handler run on completion, or null to return the results directly
     * @return the action results, or null if the action was deferred or handed to the completion handler
     * @throws BridgeException if the action reports an error or cannot be processed
     */
    private i performCustomAction(o actionJson, AsyncActionCompletionHandler completionHandler) throws BridgeException {
        try {
            String triggerName = null;
            l triggerJson = actionJson.b("trigger");
            if (triggerJson != null) {
                triggerName = triggerJson.c();
            }


            Action action = mMarketingContentFactory.createAction(actionJson);

            // An action with a trigger is only queued under that trigger name and is not executed
            // now, so null is returned.
            if (triggerName != null) {
                mMarketingContent.appendTriggeredActionList(triggerName, action);
            } else {
                if (completionHandler != null) {
                    completionHandler.action = action;
                    // The handler is attached before execute, so an action that completes
                    // asynchronously can call it.
                    action.setCompletionHandler(completionHandler);
                }

                action.execute(mMarketingContent);

                if (completionHandler != null) {
                    if (action.isSynchronous()) {
                        // A synchronous action has already finished by this point and will not
                        // call the handler itself, so it is run here. Asynchronous actions are
                        // expected to call it on completion.
                        completionHandler.run();
                    }
                } else {
                    // The action's own error is reported as a BridgeException rather than as
                    // results.
                    o error = action.getError();
                    if (error != null) {
                        throw new BridgeException(error);
                    }
                    return action.getResults();
                }
            }
        } catch (PeltabexException e) {
            o error = new o();
            error.a("action", actionJson);
            error.a("reason", new r("Exception thrown while processing Action"));
            throw new BridgeException(error);
        }

        return null;
    }

    private void performCustomActionAsyncWithCallback(o actionJson,
                                                      final WebView view, final String callbackId) {
        try {
            // Errors thrown while starting the action reach the page through the catch below.
            // Later errors reach it through the handler's callback.
            performCustomAction(actionJson, new AsyncActionCompletionHandler() {
                @Override
                public void run() {
                    o error = action.getError();
                    i results = action.getResults();
                    sendCallback(view, callbackId, results, error);
                }
            });
        } catch (BridgeException e) {
            sendCallback(view, callbackId, (o) null, e.getError());
        }
    }

    private boolean handleCustomAttributeCommandDispatch(WebView view, String url) {
        boolean isHandled = false;
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ATTRIBUTE_COMMAND)) {
            isHandled = true;

            Uri uri = Uri.parse(url);
            String optionsJson = uri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            String callbackID = uri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);

            if (!TextUtils.isEmpty(optionsJson)) {
                try {
                    l options = mJsonParser.a(new String(Base64.decode(optionsJson.getBytes(), Base64.DEFAULT)));
                    i results = new i();
                    i errors = new i();
                    if (options.j()) {
                        try {
                            o result = handleUserAttributeReq(options);
                            if (result != null) {
                                results.a(result);
                            }
                        } catch (BridgeException e) {
                            errors.a(e.getError());
                        }
                    } else if (options.i()) {
                        i array = options.n();

                        for (int i = 0; i < array.a(); i++) {
                            l element = array.a(i);
                            try {
                                o result = handleUserAttributeReq(element);
                                if (result != null) {
                                    results.a(result);
                                }
                            } catch (BridgeException e) {
                                errors.a(e.getError());
                            }
                        }
                    } else {
                        o error = new o();
                        error.a("reason", new r("Options value was not an object or array"));
                        error.a("options", new r(optionsJson));
                        errors.a(error);
                    }

                    // A single callback always carries both the collected results and the errors,
                    // whichever way parsing went.
                    sendCallback(view, callbackID, results, errors);
                } catch (u e) {
                    o error = new o();
                    error.a("reason", new r("Failed to parse options json"));
                    error.a("options", new r(optionsJson));
                    sendCallback(view, callbackID, (o) null, error);
                }
            }
        }

        return isHandled;
    }

    /**
     * Handles custom attribute query.
     *
     * @param attributeQuery json object as:
     *                       {
     *                          "op":"get"
     *                          "key":"<attribute-key>"
     *                          "type":"<attribute-type>"
     *                       }
     * @return custom attribute query response object as:
     *                      {
     *                        "key":"<attribute-key>",
     *                        "value":<attribute-value>,
     *                        "type":"<attribute-type>"
     *                      }
     * @throws BridgeException if the element is not a json object or the attribute cannot be set
     */
    private o handleUserAttributeReq(l attributeQuery)
        throws BridgeException {
        if (!attributeQuery.j()) {
            o error = new o();
            error.a("reason", new r("Element is not a json object"));
            error.a("element", attributeQuery);
            throw new BridgeException(error);
        }

        o attribute = attributeQuery.m();
        // A missing op, type or key makes b() return null, and c() then throws outside any catch
        // here. An op other than get or set is ignored and returns null.
        String op = attribute.b("op").c();
        String type = attribute.b("type").c();
        String key = attribute.b("key").c();

        o result = null;
        if ("get".equals(op)) {
            result = getUserAttribute(key, type);
        } else if ("set".equals(op)) {
            setUserAttribute(key, attribute.b("value"), type);
        }

        return result;
    }

    private o getUserAttribute(String key, String type) {
        o result = new o();
        result.a("key", new r(key));
        result.a("type", new r(type));
        try {
            if ("string".equals(type)) {
                result.a("value", new r(mUserAttributeConnector.getString(key)));
            } else if ("bool".equals(type)) {
                result.a("value", new r(mUserAttributeConnector.getBoolean(key)));
            } else if ("int".equals(type)) {
                result.a("value", new r(mUserAttributeConnector.getInteger(key)));
            } else if ("float".equals(type)) {
                result.a("value", new r(mUserAttributeConnector.getFloat(key)));
            } else if ("date".equals(type)) {
                // Dates are exchanged with the page as whole seconds since the epoch. For example,
                // 1500000000999 ms is sent as 1500000000.
                result.a("value", new r(mUserAttributeConnector.getDatetime(key).getTime() / 1000));
            } else {
                result.a("error", new r("Custom attribute type unknown: " + type));
            }
        } catch (IllegalArgumentException e) {
            result.a("error", new r("Custom attribute unknown. Probably not defined in Android Manifest"));
        }

        return result;
    }

    private void setUserAttribute(String key, l value, String type)
        throws BridgeException {
        try {
            if (!value.k()) {
                o error = new o();
                error.a("attribute", new r(key));
                error.a("type", new r(type));
                error.a("value", value);
                error.a("reason", new r("Custom attribute value should be a json primitive"));
                throw new BridgeException(error);
            }

            r primitive = value.o();

            // The declared type must match the JSON primitive's kind. For example, type int with
            // value "5" as a string is rejected as a mismatch.
            if ("string".equals(type) && primitive.r()) {
                mUserAttributeConnector.put(key, value.c());
            } else if ("bool".equals(type) && primitive.a()) {
                mUserAttributeConnector.put(key, Boolean.valueOf(value.h()));
            } else if ("int".equals(type) && primitive.q()) {
                mUserAttributeConnector.put(key, Integer.valueOf(value.g()));
            } else if ("float".equals(type) && primitive.q()) {
                mUserAttributeConnector.put(key, Float.valueOf(value.e()));
            } else if ("date".equals(type) && primitive.q()) {
                // The page sends date values in seconds, which are scaled to milliseconds for
                // Date.
                mUserAttributeConnector.put(key, new Date(value.f() * 1000));
            } else {
                o error = new o();
                error.a("attribute", new r(key));
                error.a("type", new r(type));
                error.a("value", value);
                error.a("reason", new r("Type mismatch or unknown type: " + type));

                throw new BridgeException(error);
            }
        } catch (IllegalArgumentException e) {
            o error = new o();
            error.a("attribute", new r(key));
            error.a("type", new r(type));
            error.a("value", value);
            error.a("reason", new r("Custom attribute unknown. Probably not defined in Android Manifest"));

            throw new BridgeException(error);
        }
    }

    /**
     * Carries a JSON error element that is passed back to the page unchanged.
     */
    private class BridgeException extends Exception {
        private final l mError;

        BridgeException(l error) {
            mError = error;
        }

        public l getError() {
            return mError;
        }
    }

    private void sendCallback(WebView view, String callbackID, o result, l errors) {
        i resultArray = null;

        if (result != null) {
            resultArray = new i();
            resultArray.a(result);
        }

        sendCallback(view, callbackID, resultArray, errors);
    }

    private void sendCallback(WebView view, String callbackID, i results, l errors) {
        i errorArray = null;

        if (errors != null) {
            errorArray = new i();
            // An errors value that is an array is used as is. Any other element is wrapped in a
            // one-element array.
            if (errors.i()) {
                errorArray = errors.n();
            } else {
                errorArray.a(errors);
            }
        }

        sendCallback(view, callbackID, results, errorArray);
    }

    private void sendCallback(WebView view, String callbackID, i results, i errors) {
        final String script = String.format(DISPATCH_CALLBACK,
                new r(String.valueOf(callbackID)).toString(),
                results == null || results.a() == 0 ? null : results,
                errors == null || errors.a() == 0 ? null : errors);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl(script);
        }
    }
}
