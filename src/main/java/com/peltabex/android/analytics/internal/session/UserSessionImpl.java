/*
 * Keeps per-user session data (session count, start time, accumulated time, install time,
 * countries and privacy flags) in preferences under keys built from the current user ID, and
 * builds session snapshots from that data. The current user ID is read from preferences on every
 * static call, so calling setCurrentUserID redirects all later reads and writes to another key
 * set. incrementAndCreate starts a new session: it raises the count, stamps the start time and
 * adds the previous session's recorded duration into the lifetime total. recreate rebuilds a
 * snapshot without counting a new session when the user's keys exist, and updateDuration on a
 * snapshot writes the elapsed time that the next incrementAndCreate adds in.
 */
package com.peltabex.android.analytics.internal.session;

import android.content.Context;

import com.google.gson.JsonObject;
import com.peltabex.android.analytics.session.PeltabexUserSessionInfo;
import com.peltabex.android.internal.util.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of {@link UserSession}.
 */
public class UserSessionImpl implements UserSession {
    /**
     * Single preference key for the current user ID; unlike every other key in this class, it
     * carries no per-user prefix.
     */
    private static final String PREF_USER = "current_user";

    /**
     * Null for the anonymous user, because the constructor maps the anonymous default ID to null;
     * the preference keys still use the default string.
     */
    private final String mUserID;
    private final Integer mSessionNum;
    /**
     * Seconds from Clock.currentTimeSeconds(), either just taken by incrementAndCreate or read
     * back from preferences by recreate; updateDuration subtracts it from its argument.
     */
    private final Long mSessionStartTs;
    /**
     * Sum of earlier sessions' durations only; the current session's time is added on the next
     * incrementAndCreate.
     */
    private final Long mLifetimeSessionDuration;
    private final Long mInstallTime;
    /**
     * These four fields change through the instance setters, which update only this object and
     * write nothing to preferences.
     */
    private String mHomeCountry;
    private String mCurrentCountry;
    private String mPrivacyApplicable;
    private boolean mPrivacyConsent;

    private UserSessionImpl(String userID, Integer sessionNum, Long sessionStartTs,
                            Long lifetimeSessionDuration, Long installTs,
                            String homeCountry, String currentCountry,
                            String privacyApplicable, boolean privacyConsent) {
        // getCurrentUserID(Context) returns this string when no user is stored, so an anonymous
        // session reports a null ID from the instance getCurrentUserID().
        mUserID = "peltabex.user.id.anonymous".equals(userID) ? null : userID;
        mSessionNum = sessionNum;
        mSessionStartTs = sessionStartTs;
        mLifetimeSessionDuration = lifetimeSessionDuration;
        mInstallTime = installTs;
        mHomeCountry = homeCountry;
        mCurrentCountry = currentCountry;
        mPrivacyApplicable = privacyApplicable;
        mPrivacyConsent = privacyConsent;
    }

    /**
     * Recreates the current user session. If the current user does not exist, a new user session is created.
     *
     * @param context the application context.
     * @param clock the system clock.
     * @return the recreated user session.
     */
    public static UserSession recreate(Context context, Clock clock) {
        String userID = getCurrentUserID(context);
        // A user counts as existing only when the session number, start time and install time keys
        // are all present; otherwise a new session is started and all three keys are written.
        if (!doesUserExist(context, userID)) {
            return incrementAndCreate(context, clock);
        } else {
            // Taken once so that the start-time and install-time defaults share the same value.
            final long now = clock.currentTimeSeconds();
            int sessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 1);
            long startTs = PreferencesHelper.getLong(context, getUserSessionTimestampKey(userID), now);
            long lifetimeSessionDuration = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(userID), 0);
            long installTs = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(userID), now);
            String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
            String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
            // The "auto" and false defaults match those in every other reader of these two keys,
            // so absent values read the same everywhere.
            String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
            boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);
            return new UserSessionImpl(userID, sessionNum, startTs,
                    lifetimeSessionDuration, installTs,
                    homeCountry, currentCountry,
                    privacyApplicable, privacyConsent);
        }
    }

    /**
     * Increments the user session count and creates a new {@link UserSession}.
     *
     * @param context the application context.
     * @param clock the system clock.
     * @return the user session.
     */
    public static UserSession incrementAndCreate(Context context, Clock clock) {
        String userID = getCurrentUserID(context);
        final long now = clock.currentTimeSeconds();
        // The install time is written once per user ID; later sessions keep the first value.
        if (!PreferencesHelper.contains(context, getUserSessionInstallTimeKey(userID))) {
            PreferencesHelper.putLong(context, getUserSessionInstallTimeKey(userID), now);
        }

        // Read back instead of using now, so an install time stored earlier wins over the current
        // time.
        long installTs = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(userID), now);

        // A user with no stored count gets session 1; a stored count of 4 becomes 5.
        int sessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 0);
        sessionNum++;
        PreferencesHelper.putInt(context, getUserSessionNumberKey(userID), sessionNum);
        // This start time is what recreate reads back and what updateDuration measures from.
        PreferencesHelper.putLong(context, getUserSessionTimestampKey(userID), now);

        // Duration is the last value written by updateDuration for the previous session. With
        // duration 120 and lifetime 300, the new lifetime is 420. Duration is reset to 0 after
        // being read, so the same time is not added twice on the next increment.
        long duration = PreferencesHelper.getLong(context, getUserSessionDurationKey(userID), 0);
        long lifetimeSessionDuration = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(userID), 0);
        lifetimeSessionDuration += duration;
        PreferencesHelper.putLong(context, getUserSessionDurationKey(userID), 0);
        PreferencesHelper.putLong(context, getUserSessionLifetimeSessionTimeKey(userID), lifetimeSessionDuration);

        String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
        String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
        String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
        boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);

        // The snapshot uses now as its start time, matching the value just stored.
        return new UserSessionImpl(userID, sessionNum, now, lifetimeSessionDuration, installTs,
                homeCountry, currentCountry, privacyApplicable, privacyConsent);
    }

        /*
         * Persist by UserSessionKey the number of sessions
        */
    private static String getUserSessionNumberKey(String userID) {
        // Every per-user key follows the pattern "user_session.<userID>.<suffix>", so keys for
        // different IDs never overlap as long as the IDs differ.
        return "user_session." + userID + ".session_num";
    }

        /*
         * Persist by UserSessionKey the starting timestamp of sessions
        */

    private static String getUserSessionTimestampKey(String userID) {
        return "user_session." + userID + ".session_start_ts";
    }

        /*
         * Persist by UserSession Key the lifetime of user sessions.
        */

    private static String getUserSessionLifetimeSessionTimeKey(String userID) {
        return "user_session." + userID + ".past_session_time";
    }

        /*
          * Persist by UserSession Key the duration of current user session.
         */

    private static String getUserSessionDurationKey(String userID) {
        // Written by updateDuration and consumed, then reset to 0, by incrementAndCreate.
        return "user_session." + userID + ".current_session_duration";
    }


        /*
        * Persist by UserSession Key a checkpoint of user session time.
       */

    private static String getUserSessionLastKnownTimeKey(String userID) {
        // Used only by the last-known-time accessors, clearUserData, cloneUserData and
        // getUserInfo; session creation never reads it.
        return "user_session." + userID + ".last_known_session_time";
    }

    /**
     * One of the three keys doesUserExist requires, and the only one cloneUserData may leave
     * unwritten.
     */
    private static String getUserSessionInstallTimeKey(String userID) {
        return "user_session." + userID + ".install_ts";
    }

    private static String getHomeCountryKey(String userID) {
        return "user_session." + userID + ".home_country";
    }

    private static String getCurrentCountryKey(String userID) {
        return "user_session." + userID + ".current_country";
    }

    private static String getPrivacyApplicableKey(String userID) {
        return "user_session." + userID + ".privacy_applicable";
    }

    private static String getPrivacyConsentKey(String userID) {
        return "user_session." + userID + ".privacy_consent";
    }

    /*
     * Returns current user.ID.
     */

    static public String getCurrentUserID(final Context context) {
        // Returns the anonymous default string when no user has been stored.
        return PreferencesHelper.getString(
                context,
                PREF_USER,
                "peltabex.user.id.anonymous");
    }

    /*
     * Sets current user.ID.
     */

    static public void setCurrentUserID(final Context context, String userID) {
        // Only the pointer changes; existing data stays under the old ID. If the new ID lacks the
        // three required keys, the next recreate starts a new session for it at count 1.
        PreferencesHelper.putString(context, PREF_USER, userID);
    }

    /**
     * Reads preferences directly instead of using a snapshot, so it reflects whichever user is
     * current at call time.
     */
    public static PeltabexUserSessionInfo getCurrentUserSessionInfo(final Context context) {
        String userID = getCurrentUserID(context);
        final int sessionNum = PreferencesHelper.getInt(context, getUserSessionNumberKey(userID), 0);
        final long startTs = PreferencesHelper.getLong(context, getUserSessionTimestampKey(userID), 0);
        // Returns NONE when no session has been counted or the start time is missing or zero. For
        // example, a fresh user reads count 0 and gets NONE.
        if (sessionNum <= 0 || startTs <= 0) {
            return PeltabexUserSessionInfo.NONE;
        } else {
            return new PeltabexUserSessionInfo(sessionNum, startTs);
        }
    }

    /**
     * Returns 0 if the checkpoint was never set for the current user.
     */
    public static long getLastKnownUserSessionTime(final Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(userID), 0);
    }

    public static void setLastKnownUserSessionTime(final Context context, long time){
        String userID = getCurrentUserID(context);
        // Stored under the current user, so a checkpoint set before a user switch is not visible
        // afterwards.
        PreferencesHelper.putLong(context, getUserSessionLastKnownTimeKey(userID), time);
    }

    /**
     * Sets home country.
     *
     * @param context The context.
     * @param country The country.
     */
    public static void setHomeCountry(final Context context, String country) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getHomeCountryKey(userID), country);
    }

    /**
     * Sets current country.
     *
     * @param context The context.
     * @param country The country.
     */
    public static void setCurrentCountry(final Context context, String country) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getCurrentCountryKey(userID), country);
    }

    /**
     * Sets privacy applicable flag.
     *
     * @param context The context.
     * @param privacyApplicable The privacy applicable flag.
     */
    public static void setPrivacyApplicable(final Context context, String privacyApplicable) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putString(context, getPrivacyApplicableKey(userID), privacyApplicable);
    }

    /**
     * Sets privacy consent flag.
     *
     * @param context The context.
     * @param privacyConsent The privacy consent flag.
     */
    public static void setPrivacyConsent(final Context context, boolean privacyConsent) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putBoolean(context, getPrivacyConsentKey(userID), privacyConsent);
    }

    public static String getHomeCountry(final Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getHomeCountryKey(userID), null);
    }

    public static String getCurrentCountry(final Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getCurrentCountryKey(userID), null);
    }

    public static String getPrivacyApplicable(final Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getString(context, getPrivacyApplicableKey(userID), "auto");
    }

    public static boolean getPrivacyConsent(final Context context) {
        String userID = getCurrentUserID(context);
        return PreferencesHelper.getBoolean(context, getPrivacyConsentKey(userID), false);
    }


    /**
     * Checks to see if data for a given user exists within Shared Preferences.
     *
     * @param context The context.
     * @param userId The user id.
     * @return True if the user exists.
     */
    public static boolean doesUserExist(final Context context, final String userId) {
        // Country or privacy keys alone do not make a user exist, so a user with only a stored
        // country is still treated as new by recreate.
        final boolean numberExists = PreferencesHelper.contains(context, getUserSessionNumberKey(userId));
        final boolean startKeyExists = PreferencesHelper.contains(context, getUserSessionTimestampKey(userId));
        final boolean idKeyExists = PreferencesHelper.contains(context, getUserSessionInstallTimeKey(userId));
        return numberExists && startKeyExists && idKeyExists;
    }

    /**
     * Deletes data associated with a user.
     *
     * @param context The context.
     * @param userId The user id.
     */
    public static void clearUserData(final Context context, String userId) {
        // All ten per-user keys are removed; the current user ID stored under PREF_USER is left as
        // is.
        PreferencesHelper.clear(context, getUserSessionNumberKey(userId));
        PreferencesHelper.clear(context, getUserSessionTimestampKey(userId));
        PreferencesHelper.clear(context, getUserSessionLifetimeSessionTimeKey(userId));
        PreferencesHelper.clear(context, getUserSessionDurationKey(userId));
        PreferencesHelper.clear(context, getUserSessionLastKnownTimeKey(userId));
        PreferencesHelper.clear(context, getUserSessionInstallTimeKey(userId));
        PreferencesHelper.clear(context, getHomeCountryKey(userId));
        PreferencesHelper.clear(context, getCurrentCountryKey(userId));
        PreferencesHelper.clear(context, getPrivacyApplicableKey(userId));
        PreferencesHelper.clear(context, getPrivacyConsentKey(userId));
    }

    /**
     * Clones user data.
     *
     * @param context The context.
     * @param oldUserId The old user id.
     * @param newUserId The new user id.
     */
    public static void cloneUserData(final Context context, String oldUserId, String newUserId) {
        // Absent source values are read with their defaults (0, null, "auto", false), and those
        // defaults are written for the new ID, so the target's own earlier values are overwritten.
        int sessionNumber = PreferencesHelper.getInt(context, getUserSessionNumberKey(oldUserId), 0);
        long startKey = PreferencesHelper.getLong(context, getUserSessionTimestampKey(oldUserId), 0);
        long insLifetimeSessionTime = PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(oldUserId), 0);
        long duration = PreferencesHelper.getLong(context, getUserSessionDurationKey(oldUserId), 0);
        long lastKnownTime = PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(oldUserId), 0);
        long idValue = PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(oldUserId), 0);
        String homeCountry = PreferencesHelper.getString(context, getHomeCountryKey(oldUserId), null);
        String currentCountry = PreferencesHelper.getString(context, getCurrentCountryKey(oldUserId), null);
        String privacyApplicable = PreferencesHelper.getString(context, getPrivacyApplicableKey(oldUserId), "auto");
        boolean privacyConsent = PreferencesHelper.getBoolean(context, getPrivacyConsentKey(oldUserId), false);

        PreferencesHelper.putInt(context, getUserSessionNumberKey(newUserId), sessionNumber);
        PreferencesHelper.putLong(context, getUserSessionTimestampKey(newUserId), startKey);
        PreferencesHelper.putLong(context, getUserSessionLifetimeSessionTimeKey(newUserId), insLifetimeSessionTime);
        PreferencesHelper.putLong(context, getUserSessionDurationKey(newUserId), duration);
        PreferencesHelper.putLong(context, getUserSessionLastKnownTimeKey(newUserId), lastKnownTime);
        PreferencesHelper.putString(context, getHomeCountryKey(newUserId), homeCountry);
        PreferencesHelper.putString(context, getCurrentCountryKey(newUserId), currentCountry);
        PreferencesHelper.putString(context, getPrivacyApplicableKey(newUserId), privacyApplicable);
        PreferencesHelper.putBoolean(context, getPrivacyConsentKey(newUserId), privacyConsent);

        // Skipped when the source has no install time. The target then lacks one of the three keys
        // doesUserExist checks, so its next recreate runs incrementAndCreate and records a fresh
        // install time.
        if (idValue > 0) {
            PreferencesHelper.putLong(context, getUserSessionInstallTimeKey(newUserId), idValue);
        }

    }

    /**
     * The map is keyed by the full preference key names, and missing values appear as their read
     * defaults, so absent and zero values cannot be told apart.
     */
    public static Map<String, Object> getUserInfo(final Context context, final String id) {
        return new HashMap<String, Object>() {{
            put(getUserSessionNumberKey(id), PreferencesHelper.getInt(context, getUserSessionNumberKey(id), 0));
            put(getUserSessionTimestampKey(id), PreferencesHelper.getLong(context, getUserSessionTimestampKey(id), 0));
            put(getUserSessionLifetimeSessionTimeKey(id), PreferencesHelper.getLong(context, getUserSessionLifetimeSessionTimeKey(id), 0));
            put(getUserSessionDurationKey(id), PreferencesHelper.getLong(context, getUserSessionDurationKey(id), 0));
            put(getUserSessionLastKnownTimeKey(id), PreferencesHelper.getLong(context, getUserSessionLastKnownTimeKey(id), 0));
            put(getUserSessionInstallTimeKey(id), PreferencesHelper.getLong(context, getUserSessionInstallTimeKey(id), 0));
            put(getHomeCountryKey(id), PreferencesHelper.getString(context, getHomeCountryKey(id), null));
            put(getCurrentCountryKey(id), PreferencesHelper.getString(context, getCurrentCountryKey(id), null));
            put(getPrivacyApplicableKey(id), PreferencesHelper.getString(context, getPrivacyApplicableKey(id), "auto"));
            put(getPrivacyConsentKey(id), PreferencesHelper.getBoolean(context, getPrivacyConsentKey(id), false));
        }};
    }

    @Override
    public String getCurrentUserID() {
        return this.mUserID;
    }

    @Override
    public JsonObject getUserSessionObject() {
        JsonObject session = new JsonObject();
        session.addProperty("session_start", mSessionStartTs);
        session.addProperty("session_num", mSessionNum);
        session.addProperty("past_session_time", mLifetimeSessionDuration);
        session.addProperty("install_ts", mInstallTime);
        return session;
    }

    @Override
    public void updateDuration(Context context, long now) {
        String userID = getCurrentUserID(context);
        PreferencesHelper.putLong(context, getUserSessionDurationKey(userID), now - mSessionStartTs);
    }

    @Override
    public void setHomeCountry(String country) {
        mHomeCountry = country;
    }

    @Override
    public void setCurrentCountry(String country) {
        mCurrentCountry = country;
    }

    @Override
    public void setPrivacyApplicable(String privacyApplicable) {
        mPrivacyApplicable = privacyApplicable;
    }

    @Override
    public void setPrivacyConsent(boolean privacyConsent) {
        mPrivacyConsent = privacyConsent;
    }

    @Override
    public String getHomeCountry() {
        return mHomeCountry;
    }

    @Override
    public String getCurrentCountry() {
        return mCurrentCountry;
    }

    @Override
    public String getPrivacyApplicable() {
        return mPrivacyApplicable;
    }

    @Override
    public boolean getPrivacyConsent() {
        return mPrivacyConsent;
    }
}
