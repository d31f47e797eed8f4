/*
 * Supplies device facts: total memory, and two identifiers formed as UUIDs from the Android ID and
 * the advertising ID. setMainActivity must be called first, since the memory, vendor-identifier
 * and ad-loading methods read the static activity. loadIdentifierForAd fills the cached
 * adIdentifier that getIdentifierForAd returns.
 */
package com.fennolin.origins;

import android.app.ActivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;

public class SystemUtils {

	private static AppActivity activity;

	/**
	 * Stays empty until loadIdentifierForAd obtains a non-empty advertising ID.
	 */
	private static String adIdentifier = "";

	// ---------------------------------------------------
	// Initialize
	// ---------------------------------------------------

	public static void setMainActivity(AppActivity _activity) {
		activity = _activity;
	}

	// ---------------------------------------------------
	// Memory Info
	// ---------------------------------------------------
	
	public static long getDeviceTotalMemory() {
		ActivityManager activityManager = (ActivityManager)activity.getSystemService(activity.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		// totalMem is measured in bytes.
		return mi.totalMem;
	}

	// ---------------------------------------------------
	// Identifiers
	// ---------------------------------------------------

	public static String getIdentifierForVendor()
	{
		try {
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The 32-bit hash of the Android ID fills the high half and the low half is zero, so
			// IDs with equal hashes give the same UUID. A null Android ID throws here, and the
			// method returns an empty string.
			UUID deviceUuid = new UUID(androidId.hashCode(), 0);
			return deviceUuid.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
	
	
	
	public static void loadIdentifierForAd()
	{
		SystemClock.currentThreadTimeMillis();

		AsyncTask<Void, Void, String> asyncTask=new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... arg0)
			{
				AdvertisingIdClient.Info adInfo = null;

				try {
					// A failure leaves adInfo null, so the getId call below throws and is caught,
					// and the task returns an empty string.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				String advertId = "";

				try {
					advertId = adInfo.getId();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return advertId;
			}
		};

		final AsyncTask<Void, Void, String> task = asyncTask.execute();

		try {
			// get blocks the caller until the background lookup finishes, which makes this method
			// synchronous.
			String idString = task.get();

			// An empty or failed lookup keeps the earlier adIdentifier rather than overwriting it.
			if (idString != null && !idString.isEmpty()) {
				UUID deviceUuid = new UUID(idString.hashCode(), 0);
				adIdentifier = deviceUuid.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getIdentifierForAd()
	{
		return adIdentifier;
	}
}
