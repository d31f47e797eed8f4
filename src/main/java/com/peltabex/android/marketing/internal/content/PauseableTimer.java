package com.peltabex.android.marketing.internal.content;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Manages pauseable timers for a MarketingContent. All time values are in milliseconds.
 */
class PauseableTimer {

    private MarketingContentActions.MarketingContentActionContext actionContext;
    /**
     * The pause depth. Timers run only while it is 0, so nested pause calls need the same number
     * of unPause calls.
     */
    private AtomicInteger count = new AtomicInteger(0);
    /**
     * Tasks that are scheduled and not yet finished. They are removed when their action finishes
     * or when they are cancelled.
     */
    private Set<PauseableTask> tasks = new HashSet<PauseableTask>();

    /**
     * Schedule an action to run after a certain delay if the timer is not paused.
     */
    PauseableTask schedule(Action0 action, long timeout) {
        PauseableTask task = new PauseableTask(action, timeout);
        tasks.add(task);
        if (!isPaused()) {
            // A task scheduled while paused only waits in the set, and its timer starts on the
            // final unPause.
            startTimerForTask(task);
        }
        return task;
    }

    private void onTaskCompleted(PauseableTask task) {
        tasks.remove(task);
    }

    private void startTimerForTask(PauseableTask task) {
        // If we already started the subscription, ignore the request.
        if (task.currentSubscription != null) {
            return;
        }
        Subscription s = actionContext.mMainWorker.schedule(task.getAction(),
                task.getRemainingTimeout(), TimeUnit.MILLISECONDS);
        // The start time is recorded so that pause can subtract the time elapsed.
        task.didSchedule(System.currentTimeMillis(), s);
    }


    private boolean isPaused() {
        return count.get() > 0;
    }

    /**
     * Pause all timers.  Each pause must be accompanied by an {@link #unPause()}.
     * This method does not block.
     */
    public void pause() {
        // Only the first pause stops the timers. Deeper nested pauses only raise the count.
        if (count.incrementAndGet() == 1) {
            for (PauseableTask task : tasks) {
                task.pause(System.currentTimeMillis());
            }
        }
    }

    /**
     * Un-pause all timers. When the number of pauses == the number of unPauses, then the timers
     * unpause. This method does not block while the timers unpause.
     */
    public void unPause() {
        // An extra unPause is ignored, so the count never goes negative.
        if (count.get() == 0) {
            return;
        }

        if (count.decrementAndGet() == 0) {
            for (PauseableTask task : tasks) {
                startTimerForTask(task);
            }
        }
    }

    public void setActionContext(MarketingContentActions.MarketingContentActionContext actionContext) {
        this.actionContext = actionContext;
    }

    public MarketingContentActions.MarketingContentActionContext getActionContext() {
        return actionContext;
    }

    public void cancel(PauseableTask task) {
        if (task != null) {
            // Passing 0 as the end time is safe because the subscription is dropped and the task
            // is removed, so the corrupted remaining timeout is never used.
            task.pause(0);
            tasks.remove(task);
        }
    }

    class PauseableTask {

        private final Action0 originalAction;
        private final Action0 action;

        private Long startTime = null;
        private long remainingTimeout;
        private Subscription currentSubscription;

        PauseableTask(Action0 action, long timeout) {
            this.originalAction = action;
            // Wraps the action so the task removes itself from the timer's set after running.
            this.action = new Action0() {
                @Override
                public void call() {
                    originalAction.call();
                    onTaskCompleted(PauseableTask.this);
                }
            };
            this.remainingTimeout = timeout;
        }

        long getRemainingTimeout() {
            return remainingTimeout;
        }

        void didSchedule(long startTime, Subscription subscription) {
            this.startTime = startTime;
            this.currentSubscription = subscription;
        }

        /**
         * Stops the pending timer and keeps the unspent time. For example, a 5000 ms task paused
         * after 2000 ms resumes with 3000 ms.
         */
        void pause(long endTime) {
            if (this.currentSubscription != null) {
                this.currentSubscription.unsubscribe();
                this.currentSubscription = null;
            }
            // Subtract the time we waited from the remaining timeout.
            if (this.startTime != null) {
                long timeWaited = endTime - this.startTime;
                this.remainingTimeout -= timeWaited;
                this.startTime = null;
            }
        }

        public Action0 getAction() {
            return action;
        }
    }
}
