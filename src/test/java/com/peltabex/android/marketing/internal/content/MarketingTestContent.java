/*
 * Shared helpers for the marketing tests. component builds a context on Robolectric's application,
 * looks up the marketing extension by its key and returns its component, from which tests take
 * mediators, the content store and the action context. webContent builds content through the
 * flexible in-app mediator from a JSON string and stores it, while noteTriggers attaches recording
 * actions.
 */
package com.peltabex.android.marketing.internal.content;

import com.google.gson.JsonParser;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.analytics.internal.action.Action;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The application's marketing component, and content for the tests, as the server would send it. */
final class MarketingTestContent {

    /**
     * A new context is created on each call before the extension is fetched.
     */
    static MarketingComponent component() {
        return ((PeltabexMarketingExtension) Peltabex.createContext(RuntimeEnvironment.getApplication())
                .getPeltabexExtension("com.peltabex.extension.marketing")).getComponent();
    }

    static MarketingContent<MarketingContentModel> webContent(String id, String json) {
        FlexibleInAppContentMediator mediator = component().flexibleContentMediator();
        // The model is built from the parsed JSON and set before the content goes into the store,
        // so content stored here always carries its model.
        MarketingContent<MarketingContentModel> content = new MarketingContent<MarketingContentModel>(id, mediator);
        content.setContentModel(mediator.buildContentModel(content, component().actionContext(),
                JsonParser.parseString(json).getAsJsonObject()));
        component().contentStore().put(content);
        return content;
    }

    /** Queues an action under each trigger that notes the trigger in the list when it runs. */
    static List<String> noteTriggers(MarketingContent<?> content, String... triggers) {
        final List<String> ran = new ArrayList<String>();
        for (final String trigger : triggers) {
            content.appendTriggeredActionList(trigger, new Action() {
                @Override
                public void execute(MarketingContent<?> target) {
                    // Each action captures the same list, so the list returned fills later as the
                    // triggers run.
                    ran.add(trigger);
                }
            });
        }
        return ran;
    }
}
