/*
 * Runs the user-session store against Robolectric's application context with a fake clock that
 * returns the mutable now field, so each test moves time by assigning now. The tests cover
 * recreate, which resumes the stored session of the current user ID or else begins session one,
 * and incrementAndCreate, which adds the time recorded on earlier sessions into past_session_time.
 * They also cover cloneUserData, which copies stored values from one user ID to another; the keys
 * follow the user_session.<id>.<field> layout.
 */
package com.peltabex.android.analytics.internal.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltabex.android.internal.util.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seconds seen by the fake clock; the starting 1000 becomes the first session's start and
     * install time.
     */
    private long now = 1000;
    private final Clock clock = new Clock() {
        @Override
        public long currentTimeSeconds() {
            return now;
        }
    };

    @Test
    public void recreateResumesAnExistingUserAndStartsANewOneOtherwise() {
        UserSessionImpl.setCurrentUserID(context, "knight");
        assertEquals(1, UserSessionImpl.recreate(context, clock).getUserSessionObject().get("session_num").getAsInt());
        // Recreating at 5000 returns the same stored session, so session_num stays 1 and
        // session_start stays 1000 rather than 5000.
        now = 5000;
        UserSession resumed = UserSessionImpl.recreate(context, clock);
        assertEquals(1, resumed.getUserSessionObject().get("session_num").getAsInt());
        assertEquals(1000, resumed.getUserSessionObject().get("session_start").getAsLong());
    }

    @Test
    public void lifetimeDurationCarriesOverOnIncrement() {
        UserSessionImpl.setCurrentUserID(context, "knight");
        UserSession first = UserSessionImpl.incrementAndCreate(context, clock);
        // Worked numbers: session 1 starts at 1000 and is updated at 1120, giving 120; session 2
        // starts at 2000 and is updated at 2300, giving 300; session 3 then carries 120 + 300 =
        // 420.
        first.updateDuration(context, 1120);
        now = 2000;
        UserSession second = UserSessionImpl.incrementAndCreate(context, clock);
        second.updateDuration(context, 2300);
        now = 3000;
        UserSession third = UserSessionImpl.incrementAndCreate(context, clock);
        assertEquals(420, third.getUserSessionObject().get("past_session_time").getAsLong());
        assertEquals(3, third.getUserSessionObject().get("session_num").getAsInt());
        // install_ts keeps the first session's time across both increments.
        assertEquals(1000, third.getUserSessionObject().get("install_ts").getAsLong());
    }

    @Test
    public void cloneCopiesInstallTimeOnlyWhenPositive() {
        // Source values are written straight into preferences under the stored key layout, with no
        // install_ts yet.
        PreferencesHelper.putInt(context, "user_session.old.session_num", 4);
        PreferencesHelper.putLong(context, "user_session.old.session_start_ts", 900);
        UserSessionImpl.cloneUserData(context, "old", "new");
        // The copy carries session_num, but without install_ts the target does not count as an
        // existing user.
        assertFalse(UserSessionImpl.doesUserExist(context, "new"));
        assertEquals(4, PreferencesHelper.getInt(context, "user_session.new.session_num", 0));

        // Once a positive install_ts is stored for the source, a second clone makes the target
        // exist.
        PreferencesHelper.putLong(context, "user_session.old.install_ts", 800);
        UserSessionImpl.cloneUserData(context, "old", "new");
        assertTrue(UserSessionImpl.doesUserExist(context, "new"));
    }
}
