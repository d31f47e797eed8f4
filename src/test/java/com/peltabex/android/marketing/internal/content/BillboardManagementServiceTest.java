/*
 * Tests the service that manages content without a view while it is bound to a billboard. Before
 * each test, content m-1 with content id c-1 is built through the no-view mediator, bound to a
 * main_menu billboard whose detach handler notes itself, given a content_attached action that
 * notes its trigger, and put in the content store; the test then listens on the action context's
 * bus. startService launches the service through its static start method and replays the captured
 * intent into a Robolectric service controller.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.peltabex.android.internal.util.PreferencesHelper;
import com.peltabex.android.marketing.internal.billboard.Billboard;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.billboard.BillboardManagerImpl;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillboardManagementServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Detach notes in arrival order, from the billboard handler and from the bus subscriber.
     */
    private final List<String> heard = new ArrayList<String>();
    private MarketingContent<NoViewContentMediator.Model> content;
    private List<String> ran;
    private Bus bus;

    @Subscribe
    public void onDetached(BillboardManagerImpl.BillboardDetachEvent event) {
        heard.add("billboard detached");
    }

    @Before
    public void storeContent() {
        NoViewContentMediator mediator = MarketingTestContent.component().noViewContentMediator();
        content = new MarketingContent<NoViewContentMediator.Model>("m-1", mediator);
        content.setContentModel(mediator.buildContentModel(content, MarketingTestContent.component().actionContext(),
                JsonParser.parseString("{\"content_id\":\"c-1\"}").getAsJsonObject()));
        content.setBoundBillboard(new Billboard("main_menu", new Billboard.Handler() {
            @Override
            public void onDetach() {
                heard.add("handler detached");
            }
        }));
        // ran lists triggers as their actions run, so the tests can count how often the attached
        // action ran.
        ran = MarketingTestContent.noteTriggers(content, "content_attached");
        MarketingTestContent.component().contentStore().put(content);
        bus = MarketingTestContent.component().actionContext().mBus;
        bus.register(this);
    }

    private ServiceController<BillboardManagementService> startService() {
        BillboardManagementService.start(content, application);
        // start only records an intent on the shadow application; the service is then created and
        // started with that intent by hand.
        Intent intent = shadowOf(application).getNextStartedService();
        return Robolectric.buildService(BillboardManagementService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void runsAttachedActionsOnceAndStopsOnDetachOfItsContent() {
        ServiceController<BillboardManagementService> service = startService();
        // A second, redelivered start must not run the attached action again, so ran holds the
        // trigger once; the content id c-1 is stored as consumed.
        service.startCommand(Service.START_FLAG_REDELIVERY, 2);
        assertEquals(List.of("content_attached"), ran);
        assertEquals("c-1", PreferencesHelper.getString(application, BillboardManagementService.CONSUMED_CONTENT_ID, null));

        // A detach for other content leaves the service running, while one for m-1 makes it stop
        // itself.
        bus.post(new MarketingContentActions.DetachEvent("other"));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        bus.post(new MarketingContentActions.DetachEvent("m-1"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service detaches the billboard, with the handler's note coming before the
        // bus event.
        service.destroy();
        assertEquals(List.of("handler detached", "billboard detached"), heard);
    }

    @Test
    public void destroyRemovesTheContentAndClearsItsConsumedId() {
        ServiceController<BillboardManagementService> service = startService();
        // A destroy event removes the content from the store, clears the consumed id and stops the
        // service.
        bus.post(new MarketingContentActions.DestroyEvent("m-1"));
        assertNull(MarketingTestContent.component().contentStore().get("m-1"));
        assertNull(PreferencesHelper.getString(application, BillboardManagementService.CONSUMED_CONTENT_ID, null));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anEmptyIdStopsAtOnce() {
        // An intent with no content id makes the service stop itself without running any action.
        BillboardManagementService service = Robolectric.buildService(BillboardManagementService.class, new Intent())
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ran.isEmpty());
    }
}
