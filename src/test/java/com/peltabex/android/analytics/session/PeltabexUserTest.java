/*
 * Exercises the static user API through a context built on Robolectric's application. The first
 * test registers itself on the core bus and follows one ID through setUserID, the country and
 * privacy-applicability setters, clearUserID and deleteUser, recording each user-change event as
 * from->to. The second test removes the analytics extension's manifest meta-data before building
 * the context, then checks that each call returns its fallback value and that thirteen errors are
 * logged for the thirteen calls.
 */
package com.peltabex.android.analytics.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.fennolin.origins.NativeLog;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeltabexUserTest {

    /**
     * Filled by onUserChanged once the first test registers this object on the bus.
     */
    private final List<String> changes = new ArrayList<String>();

    @Subscribe
    public void onUserChanged(UserSession.UserChanged event) {
        changes.add(event.fromId + "->" + event.toId);
    }

    @Test
    public void currentUserSessionsCountriesAndApplicability() {
        PeltabexContext peltabex = Peltabex.createContext(RuntimeEnvironment.getApplication());
        peltabex.getCoreComponent().bus().register(this);
        // Before any ID is set there is no current user, yet session info already reports session
        // 1.
        assertNull(PeltabexUser.getCurrentUserID(peltabex));
        assertEquals(1, PeltabexUser.getCurrentUserSessionInfo(peltabex).sessionNumber);

        // The third argument decides whether a new session starts: false keeps session 1, and true
        // for the same ID moves to session 2.
        PeltabexUser.setUserID(peltabex, "knight", false);
        assertEquals("knight", PeltabexUser.getCurrentUserID(peltabex));
        assertEquals(1, PeltabexUser.getCurrentUserSessionInfo(peltabex).sessionNumber);
        PeltabexUser.setUserID(peltabex, "knight", true);
        assertEquals(2, PeltabexUser.getCurrentUserSessionInfo(peltabex).sessionNumber);

        PeltabexUser.setCurrentCountry(peltabex, "FR");
        PeltabexUser.setHomeCountry(peltabex, "DE");
        assertEquals("FR", PeltabexUser.getCurrentCountry(peltabex));
        assertEquals("DE", PeltabexUser.getHomeCountry(peltabex));

        // Applicability is three-valued: null while unset, false once set, and null again after
        // setting null.
        assertNull(PeltabexUser.getEnhancedPrivacyApplicability(peltabex));
        PeltabexUser.setEnhancedPrivacyApplicability(peltabex, false);
        assertEquals(Boolean.FALSE, PeltabexUser.getEnhancedPrivacyApplicability(peltabex));
        PeltabexUser.setEnhancedPrivacyApplicability(peltabex, null);
        assertNull(PeltabexUser.getEnhancedPrivacyApplicability(peltabex));

        PeltabexUser.clearUserID(peltabex);
        assertNull(PeltabexUser.getCurrentUserID(peltabex));
        // Deleting the user drops its stored data, so after setting the ID again the country set
        // earlier is gone.
        PeltabexUser.deleteUser(peltabex, "knight");
        PeltabexUser.setUserID(peltabex, "knight", false);
        assertNull(PeltabexUser.getCurrentCountry(peltabex));
        // Only real ID changes are posted: setting the same ID twice posted nothing, and the
        // second null->knight comes from the set after clearUserID.
        assertEquals(List.of("null->knight", "knight->null", "null->knight"), changes);
    }

    @Test
    public void withoutTheExtensionEachCallLogsAndFallsBack() {
        Application application = RuntimeEnvironment.getApplication();
        // Removing this meta-data key from the shadow package info makes the new context start
        // without the analytics extension.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove("com.peltabex.extension.analytics");
        PeltabexContext peltabex = Peltabex.createContext(application);

        PeltabexUser.setUserID(peltabex, "knight", true);
        PeltabexUser.clearUserID(peltabex);
        PeltabexUser.deleteUser(peltabex, "knight");
        PeltabexUser.setEnhancedPrivacyConsentGranted(peltabex, true);
        PeltabexUser.setEnhancedPrivacyApplicability(peltabex, true);
        PeltabexUser.setCurrentCountry(peltabex, "FR");
        PeltabexUser.setHomeCountry(peltabex, "DE");
        // Without the extension, session info is the shared NONE instance rather than a new
        // object.
        assertSame(PeltabexUserSessionInfo.NONE, PeltabexUser.getCurrentUserSessionInfo(peltabex));
        assertNull(PeltabexUser.getCurrentUserID(peltabex));
        assertFalse(PeltabexUser.isEnhancedPrivacyConsentGranted(peltabex));
        assertNull(PeltabexUser.getEnhancedPrivacyApplicability(peltabex));
        assertNull(PeltabexUser.getCurrentCountry(peltabex));
        assertNull(PeltabexUser.getHomeCountry(peltabex));

        // Seven setters and six getters above make thirteen calls, and each logged message must be
        // the registration error.
        List<String> errors = NativeLog.messages("Peltabex");
        assertEquals(13, errors.size());
        for (String error : errors) {
            assertTrue(error.startsWith("com.peltabex.extension.analytics must be registered"));
        }
    }
}
