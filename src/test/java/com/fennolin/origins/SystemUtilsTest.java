/*
 * Checks what SystemUtils reads from the device once AppActivity has registered itself: total
 * memory from ActivityManager, a vendor id derived from ANDROID_ID, and an advertising id in
 * canonical UUID form.
 */
package com.fennolin.origins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

    @Test
    public void deviceData() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB, or 3221225472 bytes, and must come back unchanged.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3L << 30, SystemUtils.getDeviceTotalMemory());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected vendor id is a UUID whose high 64 bits are the ANDROID_ID string's hashCode
        // and whose low 64 bits are 0.
        assertEquals(new UUID("9774d56d682e549c".hashCode(), 0).toString(), SystemUtils.getIdentifierForVendor());

        SystemUtils.loadIdentifierForAd();
        String adId = SystemUtils.getIdentifierForAd();
        // Round-tripping the id through UUID.fromString proves it is in canonical UUID form.
        assertEquals(adId, UUID.fromString(adId).toString());
        assertNotEquals("", adId);
    }

    @Test
    public void vendorIdIsEmptyWithoutAndroidId() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // With no ANDROID_ID, the vendor id is the empty string rather than null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", SystemUtils.getIdentifierForVendor());
    }
}
