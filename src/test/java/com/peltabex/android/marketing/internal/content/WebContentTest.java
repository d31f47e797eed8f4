/*
 * Drives web marketing content through its mediator under Robolectric. The first test starts
 * management and builds the billboard activity from the intent that call started. It checks that
 * the web view loaded the template URL from the model, sits first in the fragment's container and
 * fired the displayed trigger. It then records dismissals from back presses and the close button,
 * and checks that a detach event on the action bus tears everything down. The second test checks
 * how layout and presentation style are read from the model JSON.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fennolin.origins.R;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    /**
     * Dialog model with a portrait layout of 300 by 400 and a landscape layout of width 0; the
     * second test expects only the portrait entry in the dimension set.
     */
    static final String OFFER = "{\"content_id\":\"c-2\",\"template_url\":\"https://templates.example/offer.html\","
            + "\"context\":{\"offer\":\"gems\"},\"presentation\":{\"style\":\"dialog\","
            + "\"layout\":{\"portrait\":{\"w\":300,\"h\":400},\"landscape\":{\"w\":0,\"h\":200}}}}";

    @Test
    @SuppressWarnings("deprecation")
    public void billboardActivityShowsWebContentUntilItIsDetached() {
        Application application = RuntimeEnvironment.getApplication();
        MarketingContent<MarketingContentModel> content = MarketingTestContent.webContent("w-1", OFFER);
        // The returned list collects the two named triggers in the order they fire, and the
        // asserts below compare it whole.
        List<String> ran = MarketingTestContent.noteTriggers(content, "content_displayed", "content_dismissed");

        // Starting management must start the activity, because the controller below is built from
        // the next intent the application was asked to start.
        content.getContentMediator().startManagement(new PeltabexBillboard.AttachParameters(), content, application);
        ActivityController<BillboardManagementActivity> activity = Robolectric.buildActivity(
                BillboardManagementActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        WebView webView = content.getContentView().findViewById(R.id.peltabex_marketing_content_view_web_view);
        assertEquals("https://templates.example/offer.html", shadowOf(webView).getLastLoadedUrl());
        // The framework fragment manager is deprecated, hence the suppression on this test; the
        // fragment is looked up by the tag "billboard".
        BillboardFragment fragment = (BillboardFragment) activity.get().getFragmentManager().findFragmentByTag("billboard");
        assertSame(content.getContentView(), fragment.getContentViewContainer().getChildAt(0));
        assertEquals(List.of("content_displayed"), ran);

        // Two back presses and one close click together add exactly two dismissed entries, as the
        // assert below pins.
        fragment.getDialog().onBackPressed();
        fragment.getDialog().onBackPressed();
        content.getContentView().findViewById(R.id.peltabex_marketing_content_view_close_button).performClick();
        assertEquals(List.of("content_displayed", "content_dismissed", "content_dismissed"), ran);

        // The detach event is matched to this content by its id "w-1"; idling the main looper runs
        // the posted work before the checks.
        MarketingTestContent.component().actionContext().mBus.post(new MarketingContentActions.DetachEvent("w-1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, fragment.getContentViewContainer().getChildCount());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void dimensionsAndStyleFollowTheModel() {
        MarketingContent<MarketingContentModel> content = MarketingTestContent.webContent("w-2", OFFER);
        Set<PeltabexBillboard.Dimensions> dimensions = content.getContentMediator().getDimensions(content);
        assertEquals(Set.of(new PeltabexBillboard.Dimensions(PeltabexBillboard.Dimensions.LayoutOrientation.Portrait, 300, 400)),
                dimensions);
        assertEquals(PeltabexBillboard.PresentationStyle.Dialog, content.getContentMediator().getPresentationStyle(content));
        // A model with only a fullscreen style maps to Fullscreen_Hide, and with no layout its
        // dimension set is empty.
        MarketingContent<MarketingContentModel> fullscreen = MarketingTestContent.webContent("w-3",
                "{\"presentation\":{\"style\":\"fullscreen\"}}");
        assertEquals(PeltabexBillboard.PresentationStyle.Fullscreen_Hide,
                fullscreen.getContentMediator().getPresentationStyle(fullscreen));
        assertTrue(fullscreen.getContentMediator().getDimensions(fullscreen).isEmpty());
    }
}
