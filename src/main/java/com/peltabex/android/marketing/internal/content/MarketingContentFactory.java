/*
 * Turns an action's JSON into an Action that, when executed against some content, posts an event
 * on the bus held by the action context. createAction reads the name, returns a new anonymous
 * Action for a known name and throws for any other.
 */
package com.peltabex.android.marketing.internal.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.internal.action.Action;

/**
 * Makes the actions content asks for, each named by the "action" field of its JSON: "detach" and
 * "destroy" post a DetachEvent or DestroyEvent with the content's id, at once.
 */
public class MarketingContentFactory {
    private final MarketingContentActions.MarketingContentActionContext mActionContext;

    public MarketingContentFactory(MarketingContentActions.MarketingContentActionContext actionContext) {
        mActionContext = actionContext;
    }

    public Action createAction(JsonObject actionJson) throws PeltabexException {
        JsonElement name = actionJson.get("action");
        // A missing field, a JSON null, an object or an array all give null here, which matches
        // neither name and ends in the exception below.
        String action = name != null && name.isJsonPrimitive() ? name.getAsString() : null;
        if ("detach".equals(action)) {
            return new Action() {
                @Override
                public void execute(MarketingContent<?> content) {
                    // The id is read when the action runs, not when it is made, so one Action
                    // posts the id of whatever content it is executed for.
                    mActionContext.mBus.post(new MarketingContentActions.DetachEvent(content.getId()));
                }
            };
        } else if ("destroy".equals(action)) {
            return new Action() {
                @Override
                public void execute(MarketingContent<?> content) {
                    mActionContext.mBus.post(new MarketingContentActions.DestroyEvent(content.getId()));
                }
            };
        }
        // The message carries the name as read, e.g. "Unknown action: null" when the field was
        // missing.
        throw new PeltabexException("Unknown action: " + action);
    }
}
