package com.peltabex.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.Executor;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * What the Peltabex parts of one application share: the event bus and the schedulers that work
 * runs on (subscribe: background) and answers on (observe: the main thread).
 */
public class PeltabexCoreComponent {
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);
    private final Scheduler mMainThread = Schedulers.from(new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    });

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
