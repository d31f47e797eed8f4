/*
 * Checks the timer that holds scheduled actions while paused, driving time through Robolectric's
 * main looper. Each scheduled action appends its name to ran when it fires, so an empty list means
 * nothing has fired yet.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

@RunWith(RobolectricTestRunner.class)
public class PauseableTimerTest {

    private final List<String> ran = new ArrayList<String>();

    private Action0 note(final String name) {
        return new Action0() {
            @Override
            public void call() {
                ran.add(name);
            }
        };
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due.
     */
    private static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void nestedPausesHoldTheTimerAndKeepTheTimeWaited() {
        // Worked numbers: a 5000 ms task waits 2000 before pausing, leaving 3000. Pauses nest, so
        // one unPause after two still holds it for 10000 ms; after the second unPause it fires at
        // 3000 ms, not at 2999.
        PauseableTimer timer = ((DaggerMarketingComponent) MarketingTestContent.component()).pauseableTimer();
        timer.schedule(note("a"), 5000);
        wait(2000);
        timer.pause();
        timer.pause();
        wait(10000);
        timer.unPause();
        wait(10000);
        assertTrue(ran.isEmpty());
        timer.unPause();
        wait(2999);
        assertTrue(ran.isEmpty());
        wait(1);
        assertEquals(List.of("a"), ran);
    }

    @Test
    public void anExtraUnPauseIsIgnoredAndCancelDrops() {
        PauseableTimer timer = ((DaggerMarketingComponent) MarketingTestContent.component()).pauseableTimer();
        timer.schedule(note("b"), 1000);
        PauseableTimer.PauseableTask dropped = timer.schedule(note("c"), 500);
        // Cancelling drops c before it can fire.
        timer.cancel(dropped);
        // An unPause with no pause before it is not counted, so the single pause afterwards holds
        // b for all 5000 ms and b fires 1000 ms after resuming.
        timer.unPause();
        timer.pause();
        wait(5000);
        assertTrue(ran.isEmpty());
        timer.unPause();
        wait(1000);
        assertEquals(List.of("b"), ran);
    }
}
