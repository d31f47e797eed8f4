/*
 * Forwards game calls for custom and milestone events, purchase tracking, managed strings, typed
 * user attributes and privacy consent to the Peltabex SDK. Every method reads the single static
 * context that init creates, so they all act on the same shared state, and none checks that init
 * has run. The event methods turn parallel key and value arrays into builder properties before
 * recording.
 */
package com.fennolin.origins.upsights;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.PeltabexGooglePlayHelper;
import com.peltabex.android.analytics.event.PeltabexCustomEvent;
import com.peltabex.android.analytics.event.milestone.PeltabexMilestoneEvent;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.analytics.session.PeltabexUser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.managedvariables.type.PeltabexManagedString;

import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/**
 * Static wrapper around one shared PeltabexContext. init must run first, or every other method uses
 * a null context.
 */
public class PeltabexConnector {

	/**
	 * Set only by init; a second init call replaces the earlier context.
	 */
	private static PeltabexContext peltabexContext;

	public static void init(Context context) {
		peltabexContext = Peltabex.createContext(context);

		// Turns on every log level for the Peltabex tag.
		peltabexContext.getLogger().setLogLevel("Peltabex", EnumSet.allOf(PeltabexLogger.Level.class));

		PeltabexUser.setEnhancedPrivacyApplicability(peltabexContext, null);
	}

	/**
	 * Does nothing; peltabexContext stays set after this call.
	 */
	public static void destroy() {

	}

	public static void recordAnalyticsEventWithName(String event, String[] keys,
											String[] values) {
		// keys and values are parallel: values needs at least keys.length entries and extra values
		// are ignored. For example, keys {"level","mode"} with values {"3","hard"} put level=3 and
		// mode=hard. An empty keys array records the event with no properties.
		PeltabexCustomEvent.Builder eventBuilder = PeltabexCustomEvent.createBuilder(event);

		for(int i=0 ; i<keys.length ; i++){
			eventBuilder.put(keys[i], values[i]);
		}

		eventBuilder.record(peltabexContext);
	}

	public static void recordMilestoneEventForScope(String event, String[] keys, String[] values) {
		PeltabexMilestoneEvent.Builder eventBuilder = PeltabexMilestoneEvent.createBuilder(event);

		// Same pairing rule as recordAnalyticsEventWithName.
		for(int i=0 ; i<keys.length ; i++){
			eventBuilder.put(keys[i], values[i]);
		}

		eventBuilder.record(peltabexContext);
	}

	public static void trackPurchase(int responseCode, String orderId,
									 float amount, float amountLocal, String currency, Intent intent) {

		try {
			PeltabexGooglePlayHelper.trackPurchase(
					peltabexContext,
					responseCode,
					orderId,
					amount,
					amountLocal,
					currency,
					intent,
					null);
		} catch (PeltabexException e) {
			// Only PeltabexException is caught; it is logged, the purchase goes untracked and the
			// caller is not told.
			Log.e("PeltabexConnector", e.toString());
		}
	}

	public static String fetch(String name) {
		PeltabexManagedString managedString = PeltabexManagedString.fetch(peltabexContext, name);
		// Returns whatever the managed string holds, unchanged.
		return managedString.get();
	}

	public static Float getFloatUserAttribute(String key) {
		return PeltabexUserAttributes.getFloat(peltabexContext, key);
	}

	public static Integer getIntegerUserAttribute(String key) {
		return PeltabexUserAttributes.getInteger(peltabexContext, key);
	}


	public static String getStringUserAttribute(String key) {
		return PeltabexUserAttributes.getString(peltabexContext, key);
	}
	public static Date getDateUserAttribute(String key) {
		return PeltabexUserAttributes.getDatetime(peltabexContext, key);
	}

	public static void setFloatUserAttribute(String name, Float value) {
		PeltabexUserAttributes.put(peltabexContext, name, value);
	}

	public static void setIntegerUserAttribute(String name, int value) {
		// The int is autoboxed to Integer for the call.
		PeltabexUserAttributes.put(peltabexContext, name, value);
	}

	public static void setStringUserAttribute(String name, String value) {
		PeltabexUserAttributes.put(peltabexContext, name, value);
	}

	public static void setDateUserAttribute(String name, long value) {
		// value is seconds since the epoch, converted to milliseconds: 90 becomes 90000. On
		// overflow TimeUnit.convert clamps to Long.MAX_VALUE or Long.MIN_VALUE instead of
		// wrapping.
		Date date = new Date(TimeUnit.MILLISECONDS.convert(value, TimeUnit.SECONDS));

		PeltabexUserAttributes.put(peltabexContext, name, date);
	}

	public static void setEnhancedPrivacyConsentGranted(boolean granted) {
		PeltabexUser.setEnhancedPrivacyConsentGranted(peltabexContext, granted);
	}
}
