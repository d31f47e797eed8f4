/*
 * Follows one content item through the mediator for content without a view: building a model from
 * server JSON, checking readiness, building a view and starting management. The test registers
 * itself on the action context's bus and records the id of each loaded event.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonParser;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoViewContentMediatorTest {

    private final List<String> loaded = new ArrayList<String>();

    @Subscribe
    public void onLoaded(MarketingContent.LoadedEvent event) {
        loaded.add(event.mId);
    }

    @Test
    public void noViewContent() {
        MarketingComponent component = MarketingTestContent.component();
        NoViewContentMediator mediator = component.noViewContentMediator();
        MarketingContent<NoViewContentMediator.Model> content = new MarketingContent<NoViewContentMediator.Model>("n-1", mediator);
        // The extra other field does not stop the model from being built.
        content.setContentModel(mediator.buildContentModel(content, component.actionContext(),
                JsonParser.parseString("{\"content_id\":\"c-9\",\"other\":1}").getAsJsonObject()));
        assertEquals("c-9", content.getContentModel().getContentID());
        assertTrue(mediator.hasContentReady(content));
        // When content_id is an object rather than a string, building the model returns null.
        assertNull(mediator.buildContentModel(content, component.actionContext(),
                JsonParser.parseString("{\"content_id\":{}}").getAsJsonObject()));

        component.actionContext().mBus.register(this);
        // No view is built, yet the content is still reported loaded, once, under its id n-1.
        assertNull(mediator.buildContentView(content, component.actionContext()));
        assertEquals(List.of("n-1"), loaded);

        // Starting management hands off to the billboard management service, seen as the next
        // started service.
        mediator.startManagement(new PeltabexBillboard.AttachParameters(), content, RuntimeEnvironment.getApplication());
        assertEquals(BillboardManagementService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
