/*
 * Declares preference key names and the accessor contract for a user session: current and home
 * country, session duration, the session JSON object, current user ID, and privacy consent and
 * applicability. It also defines two small nested classes.
 */
package com.peltabex.android.analytics.internal.session;

import android.content.Context;

import com.google.gson.JsonObject;

public interface UserSession {
	/**
	 * Fields of an interface are implicitly public static final, so every implementer shares these
	 * key strings.
	 */
	public final static String PREFERENCES_KEY_PREFIX_USER_SESSION = "user_session";
	public final static String PREFERENCES_KEY_CURRENT_COUNTRY = "current_country";
	public final static String PREFERENCES_KEY_HOME_COUNTRY = "home_country";
	public final static String PREFERENCES_KEY_CURRENT_SESSION_DURATION = "current_session_duration";
	public final static String PREFERENCES_KEY_PAST_SESSION_TIME = "past_session_time";
	public final static String PREFERENCES_KEY_LAST_KNOWN_SESSION_TIME = "last_known_session_time";
	public final static String PREFERENCES_KEY_INSTALL_TIME= "install_ts";
	public final static String PREFERENCES_KEY_SESSION_NUM = "session_num";
	public final static String PREFERENCES_KEY_SESSION_START_TS = "session_start_ts";
	public final static String PREFERENCES_KEY_CURRENT_USER = "current_user";
	public final static String PREFERENCES_KEY_PRIVACY_CONSENT = "privacy_consent";
	public final static String PREFERENCES_KEY_PRIVACY_APPLICABLE = "privacy_applicable";

	public final static int SESSION_NUM_BASE_OFFSET = 0;

	/**
	 * Nested classes in an interface are implicitly public static; UserChanged holds the user ID
	 * before and after a change.
	 */
	class UserChanged {
		public final String fromId;
		public final String toId;
		public UserChanged(String fromUserId, String toUserId) {
			this.fromId = fromUserId;
			this.toId = toUserId;
		}
	}

	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	class PrivacyStateChanged { }

	public String getCurrentCountry();

	public void setCurrentCountry(String country);

	public String getHomeCountry();

	public void setHomeCountry(String country);

	public void updateDuration(Context context, long timeIntervalSinceStart);

	public JsonObject getUserSessionObject();

	public String getCurrentUserID();

	public boolean getPrivacyConsent();

	public void setPrivacyConsent(boolean privacyConsent);

	/**
	 * Applicability is a String while consent is a boolean.
	 */
	public String getPrivacyApplicable();

	public void setPrivacyApplicable(String privacyApplicable);
}
