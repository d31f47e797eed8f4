package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennolin.origins.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private final List<String> heard = new ArrayList<String>();
    private MarketingContent<MarketingContentModel> content;
    private WebView webView;
    private WebViewClient client;

    @Subscribe
    public void onLoaded(MarketingContent.LoadedEvent event) {
        heard.add("loaded " + event.mId);
    }

    @Subscribe
    public void onLoadFailed(MarketingContent.LoadFailedEvent event) {
        heard.add("failed " + event.mId);
    }

    @Subscribe
    public void onDetach(MarketingContentActions.DetachEvent event) {
        heard.add("detach " + event.mId);
    }

    @Subscribe
    public void onDestroy(MarketingContentActions.DestroyEvent event) {
        heard.add("destroy " + event.mId);
    }

    @Before
    public void loadContent() {
        content = MarketingTestContent.webContent("w-1", WebContentTest.OFFER);
        content.setContentView(content.getContentMediator().buildContentView(content,
                MarketingTestContent.component().actionContext()));
        webView = content.getContentView().findViewById(R.id.peltabex_marketing_content_view_web_view);
        client = shadowOf(webView).getWebViewClient();
        MarketingTestContent.component().actionContext().mBus.register(this);
    }

    private String call(String command, String callback, String options) {
        // Returning true means the client handled the bridge URL instead of letting the web view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "up://" + command + "?callback=" + callback + "&options="
                + Base64.encodeToString(options.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static JsonArray argument(String callback, int index) {
        // Strips the callback call's wrapper and puts its arguments in brackets so they parse as
        // one JSON array: index 0 is the callback id, 1 the results and 2 the errors.
        String arguments = callback.substring("javascript:peltabex.callback(".length(), callback.length() - 1);
        return JsonParser.parseString("[" + arguments + "]").getAsJsonArray().get(index).getAsJsonArray();
    }

    @Test
    public void contentStateCallbacks() {
        // These carry no callback and post loaded and load-failed events for the content.
        assertTrue(client.shouldOverrideUrlLoading(webView, "up://contentReady"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "up://contentFailed?reason=x"));
        assertEquals(List.of("loaded w-1", "failed w-1"), heard);
    }

    @Test
    public void actionsRunOrQueueAndCallBack() {
        // A single action object runs at once, and with nothing to report both result and error
        // arguments are null.
        assertEquals("javascript:peltabex.callback(\"5\", null, null)", call("action", "5", "{\"action\":\"destroy\"}"));
        assertEquals(List.of("destroy w-1"), heard);

        // The detach tied to content_dismissed is queued rather than run, since heard does not
        // change until that trigger executes, while the unknown action is reported as an error.
        String callback = call("action", "6", "[{\"action\":\"detach\",\"trigger\":\"content_dismissed\"},{\"action\":\"explode\"}]");
        assertEquals("Exception thrown while processing Action",
                argument(callback, 2).get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals(List.of("destroy w-1"), heard);
        content.executeActions("content_dismissed");
        assertEquals(List.of("destroy w-1", "detach w-1"), heard);

        // Options that parse as a JSON string rather than an object or array get the parse
        // failure.
        assertTrue(call("action", "7", "\"just text\"").contains("Failed to parse options json"));
    }

    @Test
    public void userAttributesAreReadAndSetWithTypeChecks() {
        // Each get returns what the set before it stored, the date as the number 1500. Setting
        // player_level to the string 10 fails the type check, and nickname is not a declared
        // attribute, so its set fails and its get returns the error inside the result.
        String callback = call("user", "8", "[{\"op\":\"set\",\"key\":\"player_level\",\"type\":\"int\",\"value\":9},"
                + "{\"op\":\"get\",\"key\":\"player_level\",\"type\":\"int\"},"
                + "{\"op\":\"set\",\"key\":\"tutorial_done\",\"type\":\"bool\",\"value\":true},"
                + "{\"op\":\"get\",\"key\":\"tutorial_done\",\"type\":\"bool\"},"
                + "{\"op\":\"set\",\"key\":\"last_login\",\"type\":\"date\",\"value\":1500},"
                + "{\"op\":\"get\",\"key\":\"last_login\",\"type\":\"date\"},"
                + "{\"op\":\"set\",\"key\":\"player_level\",\"type\":\"int\",\"value\":\"10\"},"
                + "{\"op\":\"set\",\"key\":\"nickname\",\"type\":\"string\",\"value\":\"x\"},"
                + "{\"op\":\"get\",\"key\":\"nickname\",\"type\":\"string\"}]");
        assertEquals("[{\"key\":\"player_level\",\"type\":\"int\",\"value\":9},"
                + "{\"key\":\"tutorial_done\",\"type\":\"bool\",\"value\":true},"
                + "{\"key\":\"last_login\",\"type\":\"date\",\"value\":1500},"
                + "{\"key\":\"nickname\",\"type\":\"string\",\"error\":\"Custom attribute unknown. Probably not defined in Android Manifest\"}]",
                argument(callback, 1).toString());
        JsonArray errors = argument(callback, 2);
        assertEquals("Type mismatch or unknown type: int", errors.get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals("Custom attribute unknown. Probably not defined in Android Manifest",
                errors.get(1).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    public void malformedRequestsAreAnsweredWithErrors() {
        for (String command : new String[] {"action", "user"}) {
            // An options value that does not decode to JSON gets the parse error for either
            // command.
            assertTrue(client.shouldOverrideUrlLoading(webView, "up://" + command + "?callback=9&options=a"));
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Failed to parse options json"));
        }
        // A get without a key fails the required-field check, and a set without a value fails
        // because the value must be a JSON primitive.
        JsonArray errors = argument(call("user", "10", "[{\"op\":\"get\",\"type\":\"int\"},"
                + "{\"op\":\"set\",\"key\":\"player_level\",\"type\":\"int\"}]"), 2);
        assertEquals("Request needs op, type and key", errors.get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals("Custom attribute value should be a json primitive",
                errors.get(1).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    public void cachedFilesAreServedAndOthersGoToTheNetwork() throws Exception {
        byte[] banner = "banner bytes".getBytes(StandardCharsets.UTF_8);
        MarketingTestContent.component().actionContext().mCacheManager.saveFile("banner.png", 60000, banner.length,
                "serve-1", 10000, new ByteArrayInputStream(banner));
        WebResourceResponse served = client.shouldInterceptRequest(webView, "usf://" + banner.length + "banner.png");
        assertEquals("banner bytes", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(client.shouldInterceptRequest(webView, "usf://0missing.png"));
        assertNull(client.shouldInterceptRequest(webView, "https://cdn.example/banner.png"));
    }

    @Test
    public void contextIsInjectedAfterThePageLoads() throws Exception {
        // Injection does not happen synchronously, so the loop sleeps and idles the main looper
        // until a processContext script appears or 5 seconds pass.
        client.onPageFinished(webView, "https://templates.example/offer.html");
        long end = System.currentTimeMillis() + 5000;
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        while ((script == null || !script.startsWith("javascript:peltabex.processContext(")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(webView).getLastEvaluatedJavascript();
        }
        // The script passes the content's context object followed by a function of device data,
        // which includes screen width and opt_out false.
        assertTrue(script.startsWith("javascript:peltabex.processContext({\"offer\":\"gems\"}, (function(deviceData)"));
        assertTrue(script.contains("\"screen.width\":"));
        assertTrue(script.contains("\"opt_out\":false"));
    }
}
