/*
 * Gives one application's Peltabex parts a shared event bus, the io scheduler for work and a
 * main-thread scheduler built on a Handler of the main looper.
 */
package com.peltabex.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * What the Peltabex parts of one application share: the event bus and the schedulers that work
 * runs on (subscribe: background) and answers on (observe: the main thread, through its looper,
 * delays included).
 */
public class PeltabexCoreComponent {
    /**
     * ThreadEnforcer.ANY lets events be posted from any thread, not only the main one.
     */
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final Scheduler mMainThread = new Scheduler() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public Worker createWorker() {
            return new Worker() {
                private final CompositeSubscription mScheduled = new CompositeSubscription();

                @Override
                public Subscription schedule(Action0 action) {
                    // A plain schedule is a delayed post with zero delay, so the action runs later
                    // on the main looper and never inline.
                    return schedule(action, 0, TimeUnit.MILLISECONDS);
                }

                @Override
                public Subscription schedule(final Action0 action, long delay, TimeUnit unit) {
                    final Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            action.call();
                        }
                    };
                    // Cancelling the returned subscription removes the posted runnable, so a
                    // pending action does not run.
                    Subscription scheduled = Subscriptions.create(new Action0() {
                        @Override
                        public void call() {
                            mHandler.removeCallbacks(run);
                        }
                    });
                    // Once the worker is unsubscribed, new actions are not posted, though a
                    // subscription is still returned.
                    if (!mScheduled.isUnsubscribed()) {
                        mScheduled.add(scheduled);
                        mHandler.postDelayed(run, unit.toMillis(delay));
                    }
                    return scheduled;
                }

                @Override
                public void unsubscribe() {
                    // Unsubscribing the composite cancels every subscription added to it and so
                    // removes every pending runnable of this worker.
                    mScheduled.unsubscribe();
                }

                @Override
                public boolean isUnsubscribed() {
                    return mScheduled.isUnsubscribed();
                }
            };
        }
    };

    public Bus bus() {
        return mBus;
    }

    public Scheduler subscribeOnScheduler() {
        return Schedulers.io();
    }

    public Scheduler observeOnScheduler() {
        return mMainThread;
    }
}
