package com.peltabex.android.marketing.internal.content;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.squareup.otto.Bus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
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

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;

class FlexibleContentTemplateWebViewClient extends BaseWebViewClient {
    private static final String DISPATCH_SCHEME = "up://";
    private static final String FLEXIBLE_CONTENT_READY = DISPATCH_SCHEME + "contentReady";
    private static final String FLEXIBLE_CONTENT_FAILED = DISPATCH_SCHEME + "contentFailed";
    private static final String CACHED_CONTENT_SCHEME = "usf://";

    // Dispatch Action command strings.
    private static final String DISPATCH_CALLBACK = "javascript:peltabex.callback(%s, %s, %s)";
    /**
     * Query parameter names read from dispatch URLs. The "callback" id is echoed back unchanged,
     * and "options" carries Base64-encoded JSON.
     */
    private static final String DISPATCH_PARAM_KEY_CALLBACK_ID = "callback";
    private static final String DISPATCH_CUSTOM_ACTION = "action";
    private static final String DISPATCH_CUSTOM_ACTION_OPTIONS = "options";

    // Dispatch Custom Attribute String.
    private static final String DISPATCH_CUSTOM_ATTRIBUTE_COMMAND = "user";

    /**
     * The first %s is the content model's context JSON and the second the device context. The
     * inline function divides screen.width and screen.height by devicePixelRatio before
     * processContext sees them, so 1080 with a ratio of 3 arrives as 360.
     */
    private static final String INJECT_CONTEXT = "javascript:peltabex.processContext(%s, (function(deviceData){"
        + "deviceData[\"screen.width\"] /= window.devicePixelRatio; "
        + "deviceData[\"screen.height\"] /= window.devicePixelRatio; return deviceData;})(%s))";

    /**
     * Set true only when the page navigates to contentReady, and set false on contentFailed or
     * when context injection fails.
     */
    private boolean mIsTemplateLoaded;
    private final Schema mSchema;
    private final CacheManager mCacheManager;
    private final MarketingContentActions.MarketingContentActionContext mActionContext;

    public FlexibleContentTemplateWebViewClient(MarketingContent<MarketingContentModel> content, Bus bus, Gson gson,
                                                JsonParser jsonParser, PeltabexLogger logger, MarketingContentFactory factory,
                                                UserAttributeConnector connector,
                                                MarketingContentActions.MarketingContentActionContext actionContext) {
        // The cache manager and the schema are read once from the action context and kept for the
        // client's lifetime.
        super(content, bus, gson, jsonParser, logger, factory, connector);
        mIsTemplateLoaded = false;
        mActionContext = actionContext;
        mCacheManager = mActionContext.mCacheManager;
        mSchema = actionContext.getSchema();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The handlers are tried in this order and evaluation stops at the first that claims the
        // URL. Only a URL that none of them claims reaches the base class.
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
                // The File is built from the local URI's path, so a remote URL the cache does not
                // know throws NullPointerException here and is caught below.
                File file = new File(mCacheManager.getLocalUri(remoteUrl).getPath());
                // The open stream is handed to the WebView inside the response. An empty MIME type
                // and encoding are passed.
                FileInputStream input = new FileInputStream(file);
                return new WebResourceResponse("", "", input);
            } catch (FileNotFoundException | NullPointerException e) {
                // A file that is not staged (unknown to the cache, which then has no local URI,
                // or gone from disk) falls through to null, so the request goes to the network
                // instead.
                e.printStackTrace();
            }
        }

        // Any URL without the usf prefix, or any unstaged file, leads here, and the WebView then
        // loads the request itself.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        // Runs for every finished page, after the base class has handled the event.
        injectContext(view);
    }

    /**
     * Injects runtime configuration into html context settings.
     *
     * @param view to evaluate javascript to inject context values
     */
    private void injectContext(final WebView view) {
        PeltabexCoreComponent component = mActionContext.mPeltabex.getCoreComponent();
        Scheduler subscribeOnScheduler = component.subscribeOnScheduler();
        // The callable below runs on the subscribeOn scheduler and the script is evaluated on the
        // observeOn scheduler, both supplied by the core component.
        Scheduler observeOnScheduler = component.observeOnScheduler();
        Observable
            .fromCallable(new Callable<String>() {
                @Override
                public String call() {
                    // Inject contents and context.
                    JsonElement contents = mMarketingContent.getContentModel().getContext();
                    JsonObject context = new JsonObject();
                    // Every key the schema reports is serialized through Gson, so a value of any
                    // type becomes a JSON tree under its key.
                    for (String key : mSchema.availableKeys()) {
                        Object value = mSchema.getValueFor(key);
                        context.add(key, mGson.toJsonTree(value));
                    }
                    // The latest session's number and start timestamp are added under fixed keys.
                    PeltabexSessionInfo sessionInfo = PeltabexSessionInfo.getLatest(mActionContext.mPeltabex);
                    context.add("session_num", new JsonPrimitive(sessionInfo.sessionNumber));
                    context.add("session_start", new JsonPrimitive(sessionInfo.startTimestamp));
                    Locale systemLocale = Locale.getDefault();
                    if (systemLocale != null) {
                        String locale = systemLocale.toString();
                        // The locale is added only when Locale.toString gives a non-empty string
                        // such as "en_US".
                        if (!TextUtils.isEmpty(locale)) {
                           context.add("locale", new JsonPrimitive(locale));
                        }
                    }
                    context.add("opt_out", new JsonPrimitive(PeltabexOptOutStatus.get(mActionContext.mPeltabex)));
                    // Both JSON values are formatted through their toString, which writes their
                    // JSON text into the script.
                    return String.format(INJECT_CONTEXT, contents.toString(), context);
    }
            })
            .subscribeOn(subscribeOnScheduler)
            .observeOn(observeOnScheduler)
            .subscribe(new Action1<String>() {
                @Override
                public void call(String script) {
                    // evaluateJavascript is used from KitKat (API 19) on. Older versions run the
                    // script as a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(script, null);
                    } else {
                        view.loadUrl(script);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Mark content as failed
                    mIsTemplateLoaded = false;
                    // Any exception while the script is built, for example a null context from the
                    // content model, marks the content failed instead of leaving it unreported.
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
        // A null URL is never claimed, so it falls through to the next handler.
        if (url != null) {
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
        // Any URL with the action prefix is claimed. When options are absent or empty, nothing
        // runs and no callback is sent, so the page's callback for that id is never called.
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ACTION)) {
            isHandled = true;

            Uri uri = Uri.parse(url);
            final String callbackId = uri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);
            String optionsJson = uri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            if (!TextUtils.isEmpty(optionsJson)) {
                try {
                    // Options arrive Base64-encoded JSON. Badly formed Base64 makes Base64.decode
                    // throw IllegalArgumentException, which is answered like badly formed JSON.
                    JsonElement options = mJsonParser.parse(new String(Base64.decode(optionsJson.getBytes(), Base64.DEFAULT)));
                    final JsonArray results = new JsonArray();
                    // A single object runs through the asynchronous path, and its callback is sent
                    // when the action completes. With an array, each action runs synchronously and
                    // its returned results are discarded.
                    if (options.isJsonObject()) {
                        performCustomActionAsyncWithCallback(options.getAsJsonObject(), view, callbackId);
                    } else if (options.isJsonArray()) {
                        for (JsonElement option : options.getAsJsonArray()) {
                            try {
                                performCustomAction(option.getAsJsonObject());
                            } catch (BridgeException e) {
                                // Only failures are collected. This array is later sent in the
                                // errors slot.
                                results.add(e.getError());
                            }
                        }
                        // The cast selects the JsonObject overload. The collected failures become
                        // the errors argument, and results go as null.
                        sendCallback(view, callbackId, (JsonObject) null, results);
                    } else {
                        /* we don't know what we have here. */
                        JsonObject error = new JsonObject();
                        error.add("reason", new JsonPrimitive("Failed to parse options json"));
                        error.add("options", new JsonPrimitive(optionsJson));
                        results.add(error);
                        sendCallback(view, callbackId, (JsonObject) null, results);
                    }
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    // A single error object is sent, echoing the raw Base64 options so the page
                    // can tell which request failed.
                    JsonObject error = new JsonObject();
                    error.add("reason", new JsonPrimitive("Failed to parse options json"));
                    error.add("options", new JsonPrimitive(optionsJson));
                    sendCallback(view, callbackId, (JsonObject) null, error);
                }
            }
        }

        return isHandled;
    }

    /**
     * performCustomAction sets action before it calls run, so run can read that action's results
     * and error.
     */
    private abstract class AsyncActionCompletionHandler implements Runnable {
        public Action action = null;
    }

    private JsonArray performCustomAction(JsonObject actionJson) throws BridgeException {
        // Synchronous form: with no completion handler, results are returned directly or an error
        // is thrown as BridgeException.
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
    private JsonArray performCustomAction(JsonObject actionJson, AsyncActionCompletionHandler completionHandler) throws BridgeException {
        try {
            String triggerName = null;
            JsonElement triggerJson = actionJson.get("trigger");
            if (triggerJson != null) {
                triggerName = triggerJson.getAsString();
            }


            // A PeltabexException raised while the action is built or executed is turned into a
            // BridgeException below.
            Action action = mMarketingContentFactory.createAction(actionJson);

            // An action with a trigger is only queued under that trigger name and is not executed
            // now, so null is returned; a completion handler runs at once, with nothing to report.
            if (triggerName != null) {
                mMarketingContent.appendTriggeredActionList(triggerName, action);
                if (completionHandler != null) {
                    completionHandler.action = action;
                    completionHandler.run();
                }
            } else {
                if (completionHandler != null) {
                    // The handler is attached before execute, so an asynchronous action holds it
                    // while it runs.
                    completionHandler.action = action;
                    action.setCompletionHandler(completionHandler);
                }

                action.execute(mMarketingContent);

                if (completionHandler != null) {
                    // A synchronous action has finished when execute returns, so the handler runs
                    // at once. Otherwise it is left with the action, which holds it.
                    if (action.isSynchronous()) {
                        completionHandler.run();
                    }
                } else {
                    // Without a handler, an error reported by the action becomes a
                    // BridgeException. If there is no error, the action's results are returned.
                    JsonObject error = action.getError();
                    if (error != null) {
                        throw new BridgeException(error);
                    }
                    return action.getResults();
                }
            }
        } catch (PeltabexException e) {
            // The original action JSON is included so the page can tell which action failed.
            JsonObject error = new JsonObject();
            error.add("action", actionJson);
            error.add("reason", new JsonPrimitive("Exception thrown while processing Action"));
            throw new BridgeException(error);
        }

        return null;
    }

    private void performCustomActionAsyncWithCallback(JsonObject actionJson,
                                                      final WebView view, final String callbackId) {
        try {
            // The handler sends the action's results and error in one callback. A null error
            // becomes null in the script.
            performCustomAction(actionJson, new AsyncActionCompletionHandler() {
                @Override
                public void run() {
                    JsonObject error = action.getError();
                    JsonArray results = action.getResults();
                    sendCallback(view, callbackId, results, error);
                }
            });
        } catch (BridgeException e) {
            // Failures raised before the action could complete, such as construction errors, are
            // reported through the same callback id.
            sendCallback(view, callbackId, (JsonObject) null, e.getError());
        }
    }

    private boolean handleCustomAttributeCommandDispatch(WebView view, String url) {
        boolean isHandled = false;
        // Follows the same structure as action dispatch, with one difference: every decodable
        // request, whether an object or an array, gets exactly one callback that carries both
        // results and errors.
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ATTRIBUTE_COMMAND)) {
            isHandled = true;

            Uri uri = Uri.parse(url);
            String optionsJson = uri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            String callbackID = uri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);

            if (!TextUtils.isEmpty(optionsJson)) {
                try {
                    JsonElement options = mJsonParser.parse(new String(Base64.decode(optionsJson.getBytes(), Base64.DEFAULT)));
                    JsonArray results = new JsonArray();
                    JsonArray errors = new JsonArray();
                    // A get adds its result object. A set returns null and adds nothing, so a
                    // successful set produces no entry in either array.
                    if (options.isJsonObject()) {
                        try {
                            JsonObject result = handleUserAttributeReq(options);
                            if (result != null) {
                                results.add(result);
                            }
                        } catch (BridgeException e) {
                            errors.add(e.getError());
                        }
                    } else if (options.isJsonArray()) {
                        JsonArray array = options.getAsJsonArray();

                        // Each element is handled on its own, so one bad element adds an error and
                        // the rest still run.
                        for (int i = 0; i < array.size(); i++) {
                            JsonElement element = array.get(i);
                            try {
                                JsonObject result = handleUserAttributeReq(element);
                                if (result != null) {
                                    results.add(result);
                                }
                            } catch (BridgeException e) {
                                errors.add(e.getError());
                            }
                        }
                    } else {
                        JsonObject error = new JsonObject();
                        error.add("reason", new JsonPrimitive("Options value was not an object or array"));
                        error.add("options", new JsonPrimitive(optionsJson));
                        errors.add(error);
                    }

                    // Empty arrays are turned into null in the script, so an all-set request that
                    // succeeds calls back with null and null.
                    sendCallback(view, callbackID, results, errors);
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    JsonObject error = new JsonObject();
                    error.add("reason", new JsonPrimitive("Failed to parse options json"));
                    error.add("options", new JsonPrimitive(optionsJson));
                    sendCallback(view, callbackID, (JsonObject) null, error);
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
    private JsonObject handleUserAttributeReq(JsonElement attributeQuery)
        throws BridgeException {
        // Elements that are not objects, such as a bare string inside the array, are reported back
        // with the element itself attached.
        if (!attributeQuery.isJsonObject()) {
            JsonObject error = new JsonObject();
            error.add("reason", new JsonPrimitive("Element is not a json object"));
            error.add("element", attributeQuery);
            throw new BridgeException(error);
        }

        JsonObject attribute = attributeQuery.getAsJsonObject();
        // A request lacking op, type or key is refused. An op other than get or set is ignored and
        // returns null.
        if (attribute.get("op") == null || attribute.get("type") == null || attribute.get("key") == null) {
            JsonObject error = new JsonObject();
            error.add("reason", new JsonPrimitive("Request needs op, type and key"));
            error.add("element", attributeQuery);
            throw new BridgeException(error);
        }
        // The op, type and key values are read as strings. The value field is read only for set.
        String op = attribute.get("op").getAsString();
        String type = attribute.get("type").getAsString();
        String key = attribute.get("key").getAsString();

        JsonObject result = null;
        if ("get".equals(op)) {
            result = getUserAttribute(key, type);
        } else if ("set".equals(op)) {
            // A set without a value passes null, which setUserAttribute rejects with an error.
            setUserAttribute(key, attribute.get("value"), type);
        }

        return result;
    }

    private JsonObject getUserAttribute(String key, String type) {
        // This method never throws. A type it does not know, or an unknown attribute, is reported
        // under an "error" field, and key and type are still present.
        JsonObject result = new JsonObject();
        result.add("key", new JsonPrimitive(key));
        result.add("type", new JsonPrimitive(type));
        try {
            if ("string".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getString(key)));
            } else if ("bool".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getBoolean(key)));
            } else if ("int".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getInteger(key)));
            } else if ("float".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getFloat(key)));
            } else if ("date".equals(type)) {
                // Dates are returned as whole seconds since the epoch. The division truncates, so
                // 1500 ms becomes 1.
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getDatetime(key).getTime() / 1000));
            } else {
                result.add("error", new JsonPrimitive("Custom attribute type unknown: " + type));
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the connector is read as an attribute that is not
            // defined.
            result.add("error", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));
        }

        return result;
    }

    private void setUserAttribute(String key, JsonElement value, String type)
        throws BridgeException {
        try {
            // Null, array and object values are rejected. Only JSON strings, numbers and booleans
            // reach the type checks below.
            if (value == null || !value.isJsonPrimitive()) {
                JsonObject error = new JsonObject();
                error.add("attribute", new JsonPrimitive(key));
                error.add("type", new JsonPrimitive(type));
                error.add("value", value);
                error.add("reason", new JsonPrimitive("Custom attribute value should be a json primitive"));
                throw new BridgeException(error);
            }

            JsonPrimitive primitive = value.getAsJsonPrimitive();

            // The declared type must match the kind of JSON primitive, so type "int" with the
            // string "5" falls to the mismatch error.
            if ("string".equals(type) && primitive.isString()) {
                mUserAttributeConnector.put(key, value.getAsString());
            } else if ("bool".equals(type) && primitive.isBoolean()) {
                mUserAttributeConnector.put(key, Boolean.valueOf(value.getAsBoolean()));
            } else if ("int".equals(type) && primitive.isNumber()) {
                mUserAttributeConnector.put(key, Integer.valueOf(value.getAsInt()));
            } else if ("float".equals(type) && primitive.isNumber()) {
                mUserAttributeConnector.put(key, Float.valueOf(value.getAsFloat()));
            } else if ("date".equals(type) && primitive.isNumber()) {
                // Dates arrive in seconds and are stored in milliseconds, so 1 becomes new
                // Date(1000), mirroring getUserAttribute.
                mUserAttributeConnector.put(key, new Date(value.getAsLong() * 1000));
            } else {
                JsonObject error = new JsonObject();
                error.add("attribute", new JsonPrimitive(key));
                error.add("type", new JsonPrimitive(type));
                error.add("value", value);
                error.add("reason", new JsonPrimitive("Type mismatch or unknown type: " + type));

                throw new BridgeException(error);
            }
        } catch (IllegalArgumentException e) {
            JsonObject error = new JsonObject();
            error.add("attribute", new JsonPrimitive(key));
            error.add("type", new JsonPrimitive(type));
            error.add("value", value);
            error.add("reason", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));

            throw new BridgeException(error);
        }
    }

    /**
     * Carries the JSON error element that is eventually delivered to the page in the errors array.
     */
    private class BridgeException extends Exception {
        private final JsonElement mError;

        BridgeException(JsonElement error) {
            mError = error;
        }

        public JsonElement getError() {
            return mError;
        }
    }

    private void sendCallback(WebView view, String callbackID, JsonObject result, JsonElement errors) {
        JsonArray resultArray = null;

        // A single result is wrapped in a one-element array, and a null result stays null.
        if (result != null) {
            resultArray = new JsonArray();
            resultArray.add(result);
        }

        sendCallback(view, callbackID, resultArray, errors);
    }

    private void sendCallback(WebView view, String callbackID, JsonArray results, JsonElement errors) {
        JsonArray errorArray = null;

        if (errors != null) {
            errorArray = new JsonArray();
            // An errors array is used as it is. Any other element, such as a single error object,
            // is wrapped in a one-element array.
            if (errors.isJsonArray()) {
                errorArray = errors.getAsJsonArray();
            } else {
                errorArray.add(errors);
            }
        }

        sendCallback(view, callbackID, results, errorArray);
    }

    private void sendCallback(WebView view, String callbackID, JsonArray results, JsonArray errors) {
        // The callback id is written as a quoted JSON string, and a missing id becomes the string
        // "null". Null or empty arrays are written as the literal null, and other arrays as their
        // JSON text.
        final String script = String.format(DISPATCH_CALLBACK,
                new JsonPrimitive(String.valueOf(callbackID)).toString(),
                results == null || results.size() == 0 ? null : results,
                errors == null || errors.size() == 0 ? null : errors);

        // Same version switch as context injection: evaluateJavascript from KitKat on, a
        // javascript: URL before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl(script);
        }
    }
}
