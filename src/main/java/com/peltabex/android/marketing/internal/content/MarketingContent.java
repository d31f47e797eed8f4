package com.peltabex.android.marketing.internal.content;

import android.view.View;

import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.Billboard;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One piece of marketing content: its model and view as its mediator builds them, the billboard it
 * is bound to, and the actions it runs when a trigger (such as "content_displayed") happens.
 */
public class MarketingContent<T> {

    /** Posted when the content has loaded and can be shown. */
    public static class LoadedEvent {
        public final String mId;

        LoadedEvent(String id) {
            mId = id;
        }
    }

    /** Posted when the content failed to load. */
    public static class LoadFailedEvent {
        public final String mId;

        LoadFailedEvent(String id) {
            mId = id;
        }
    }

    private final String mId;
    private final PeltabexContentMediator<T> mContentMediator;
    /**
     * Lists of actions keyed by trigger name. Guarded by this object's lock in both append and
     * execute.
     */
    private final Map<String, List<Action>> mTriggeredActions = new HashMap<String, List<Action>>();
    private T mContentModel;
    private View mContentView;
    private Billboard mBoundBillboard;

    public MarketingContent(String id, PeltabexContentMediator<T> contentMediator) {
        mId = id;
        mContentMediator = contentMediator;
    }

    public String getId() {
        return mId;
    }

    public PeltabexContentMediator<T> getContentMediator() {
        return mContentMediator;
    }

    public T getContentModel() {
        return mContentModel;
    }

    public void setContentModel(T contentModel) {
        mContentModel = contentModel;
    }

    public View getContentView() {
        return mContentView;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public Billboard getBoundBillboard() {
        return mBoundBillboard;
    }

    public void setBoundBillboard(Billboard billboard) {
        mBoundBillboard = billboard;
    }

    /**
     * Keeps duplicates: the same action appended twice under one trigger runs twice.
     */
    public synchronized void appendTriggeredActionList(String trigger, Action action) {
        List<Action> actions = mTriggeredActions.get(trigger);
        if (actions == null) {
            actions = new ArrayList<Action>();
            mTriggeredActions.put(trigger, actions);
        }
        actions.add(action);
    }

    /** Runs the actions queued under the trigger, in the order they were queued. */
    public void executeActions(String trigger) {
        List<Action> actions;
        // Only the copy is made under the lock. The actions run outside it, so an action can
        // append to this content without a ConcurrentModificationException or holding the lock
        // while it works.
        synchronized (this) {
            // An unknown trigger runs nothing.
            actions = mTriggeredActions.containsKey(trigger)
                    ? new ArrayList<Action>(mTriggeredActions.get(trigger)) : new ArrayList<Action>();
        }
        for (Action action : actions) {
            action.execute(this);
        }
    }

    /**
     * Subscribers tell content apart only by the id carried in the event.
     */
    public void markLoaded(Bus bus) {
        bus.post(new LoadedEvent(mId));
    }

    public void markLoadFailed(Bus bus) {
        bus.post(new LoadFailedEvent(mId));
    }
}
