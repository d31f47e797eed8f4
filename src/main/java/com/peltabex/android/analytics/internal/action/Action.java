package com.peltabex.android.analytics.internal.action;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.peltabex.android.marketing.internal.content.MarketingContent;

/**
 * Something a piece of marketing content does. A synchronous action is done when execute
 * returns; an asynchronous one runs its completion handler when it is done. Either way its results
 * and error are then readable.
 */
public abstract class Action {
    private Runnable mCompletionHandler;

    public abstract void execute(MarketingContent<?> content);

    /**
     * Subclasses that finish later return false and run the completion handler when done.
     */
    public boolean isSynchronous() {
        return true;
    }

    /** The error of the last execution, or null. */
    public JsonObject getError() {
        return null;
    }

    /** The results of the last execution, or null. */
    public JsonArray getResults() {
        return null;
    }

    public void setCompletionHandler(Runnable completionHandler) {
        mCompletionHandler = completionHandler;
    }

    /**
     * Null when setCompletionHandler was never called.
     */
    protected Runnable getCompletionHandler() {
        return mCompletionHandler;
    }
}
