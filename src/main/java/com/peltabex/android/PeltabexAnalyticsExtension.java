/*
 * Holds the current user session. User, privacy and country changes become stored values and
 * session updates, and user and privacy changes are also posted as bus events. record logs each
 * event together with the session of that moment.
 */
package com.peltabex.android;

import com.google.gson.JsonObject;
import com.peltabex.android.analytics.internal.session.Clock;
import com.peltabex.android.analytics.internal.session.UserSession;
import com.peltabex.android.analytics.internal.session.UserSessionImpl;
import com.peltabex.android.analytics.session.PeltabexUserSessionInfo;

/**
 * The analytics extension: the current user and session, privacy state and countries, and the
 * recording of events. The analytics server is not part of this program: each recorded event is
 * written to the log as one JSON line under the tag "Peltabex".
 */
public class PeltabexAnalyticsExtension {
    /**
     * Stored as the current id when there is no user; userId turns it back into null for callers
     * and bus events.
     */
    private static final String ANONYMOUS_USER = "peltabex.user.id.anonymous";

    private final PeltabexContext mPeltabex;
    private final Clock mClock = new Clock();
    private final Api mApi = new Api();
    private UserSession mSession;

    public PeltabexAnalyticsExtension(PeltabexContext peltabex) {
        mPeltabex = peltabex;
        // The session is rebuilt from stored state here and replaced on each setUserID, so record
        // uses the latest one.
        mSession = UserSessionImpl.recreate(peltabex, mClock);
    }

    public Api getApi() {
        return mApi;
    }

    /** Writes one event, with its attributes and the current session, to the log. */
    public void record(String type, String name, JsonObject attributes) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("name", name);
        event.add("attributes", attributes);
        // Because the session is attached here, an event recorded after setUserID carries the new
        // user's session.
        event.add("session", mSession.getUserSessionObject());
        mPeltabex.getLogger().i("Peltabex", event.toString());
    }

    public class Api {

        public void setUserID(String userID, boolean shouldRunAutoCreateSession) {
            String fromId = UserSessionImpl.getCurrentUserID(mPeltabex);
            // A null id stands for the anonymous user. For example, going from anonymous to a new
            // id "p1" clones the anonymous data to "p1", then posts UserChanged(null, "p1").
            String toId = userID != null ? userID : ANONYMOUS_USER;
            // The anonymous user's data goes with it to the first user it becomes.
            if (ANONYMOUS_USER.equals(fromId) && !toId.equals(fromId)
                    && !UserSessionImpl.doesUserExist(mPeltabex, toId)) {
                UserSessionImpl.cloneUserData(mPeltabex, fromId, toId);
            }
            UserSessionImpl.setCurrentUserID(mPeltabex, toId);
            // The flag chooses UserSessionImpl.incrementAndCreate; otherwise the session comes
            // from recreate, as in the constructor.
            mSession = shouldRunAutoCreateSession
                    ? UserSessionImpl.incrementAndCreate(mPeltabex, mClock)
                    : UserSessionImpl.recreate(mPeltabex, mClock);
            // Setting the same id again still rebuilds the session but posts no event.
            if (!toId.equals(fromId)) {
                post(new UserSession.UserChanged(userId(fromId), userId(toId)));
            }
        }

        public void clearUserID() {
            setUserID(null, false);
        }

        public void deleteUser(String userID) {
            UserSessionImpl.clearUserData(mPeltabex, userID);
        }

        public PeltabexUserSessionInfo getCurrentUserSessionInfo() {
            return UserSessionImpl.getCurrentUserSessionInfo(mPeltabex);
        }

        public String getCurrentUserID() {
            return userId(UserSessionImpl.getCurrentUserID(mPeltabex));
        }

        public void setEnhancedPrivacyConsentGranted(boolean isGranted) {
            UserSessionImpl.setPrivacyConsent(mPeltabex, isGranted);
            // Both the stored value and the live session are updated, so the current session
            // matches what is stored before listeners hear of the change.
            mSession.setPrivacyConsent(isGranted);
            post(new UserSession.PrivacyStateChanged());
        }

        public boolean isEnhancedPrivacyConsentGranted() {
            return UserSessionImpl.getPrivacyConsent(mPeltabex);
        }

        public void setEnhancedPrivacyApplicability(Boolean isApplicable) {
            // null is stored as "auto", and getEnhancedPrivacyApplicability maps "auto" back to
            // null.
            String applicable = isApplicable == null ? "auto" : isApplicable.toString();
            UserSessionImpl.setPrivacyApplicable(mPeltabex, applicable);
            mSession.setPrivacyApplicable(applicable);
            post(new UserSession.PrivacyStateChanged());
        }

        public Boolean getEnhancedPrivacyApplicability() {
            String applicable = UserSessionImpl.getPrivacyApplicable(mPeltabex);
            // Boolean.valueOf is true only for "true", ignoring case, so any other stored text
            // reads as false.
            return "auto".equals(applicable) ? null : Boolean.valueOf(applicable);
        }

        public void setCurrentCountry(String currentCountry) {
            UserSessionImpl.setCurrentCountry(mPeltabex, currentCountry);
            // Country changes update the stored value and the session but post no bus event.
            mSession.setCurrentCountry(currentCountry);
        }

        public String getCurrentCountry() {
            return UserSessionImpl.getCurrentCountry(mPeltabex);
        }

        public void setHomeCountry(String homeCountry) {
            UserSessionImpl.setHomeCountry(mPeltabex, homeCountry);
            mSession.setHomeCountry(homeCountry);
        }

        public String getHomeCountry() {
            return UserSessionImpl.getHomeCountry(mPeltabex);
        }

        private String userId(String storedId) {
            return ANONYMOUS_USER.equals(storedId) ? null : storedId;
        }

        private void post(Object event) {
            // The bus is built with ThreadEnforcer.ANY, so this may be called from any thread.
            mPeltabex.getCoreComponent().bus().post(event);
        }
    }
}
