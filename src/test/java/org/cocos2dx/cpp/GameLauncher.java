/*
 * Launches the app activity under Robolectric after installing the store from InstalledStore, then
 * plays the part of the native game. It sets a device id and memory size and answers the rating
 * dialog. It then calls the Java bridges for system utilities, push messaging, attribution,
 * sign-in, local notifications, marketing and in-app purchases, printing returned values with a
 * "game>" prefix. The main looper is idled after steps that post work, and the purchase result is
 * fed back to the activity. Finally every captured log line is printed with a "log>" prefix.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.fennolin.origins.RatePopup;
import com.fennolin.origins.SystemUtils;
import com.fennolin.origins.appsflyers.AppsflyerConnector;
import com.fennolin.origins.fcm.FCMService;
import com.fennolin.origins.fcm.TokenCallback;
import com.android.vending.billing.StandInStore;
import com.fennolin.origins.NativeLog;
import com.fennolin.origins.googleplayservices.GooglePlayServices;
import com.fennolin.origins.iap.InstalledStore;
import com.fennolin.origins.iap.IapUtilsConnector;
import com.fennolin.origins.upsights.PeltabexConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: AppActivity runs in Robolectric with the stand-ins, and this launcher does
 * the native game's part and no more: it calls each bridge the game calls once, then prints the
 * log lines that came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    private static void game(String line) {
        System.out.println("game> " + line);
    }

    /** Lets the store's answers come back, for at most 5 s. */
    private static void awaitNativeGame(String callback) throws InterruptedException {
        // Waits until the native log text contains the callback name, polling every 5 ms and
        // idling the main looper; it gives up quietly after 5 s rather than failing.
        long end = System.currentTimeMillis() + 5000;
        while (!String.valueOf(NativeLog.nativeGame()).contains(callback) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws InterruptedException {
        // The returned store is kept so the purchase can be finished near the end.
        StandInStore store = InstalledStore.install(RuntimeEnvironment.getApplication());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The device: an Android id and its memory, as a phone has them.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c1a9e8b7d3c40");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4,294,967,296 bytes, which is 4 GiB, set on the shadow activity manager.
        memory.totalMem = 4L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        RatePopup.show("Rate Origins", "Enjoying the game?", "Later", "Yes", "Never");
        // The dialog is shown on the main looper, so it must be idled before the latest dialog
        // exists; the positive button is the "Yes" one.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        game("total memory " + SystemUtils.getDeviceTotalMemory());
        game("vendor id " + SystemUtils.getIdentifierForVendor());
        // The ad id is loaded first, then read.
        SystemUtils.loadIdentifierForAd();
        game("ad id " + SystemUtils.getIdentifierForAd());

        TokenCallback tokenCallback = new TokenCallback() {
            @Override
            public void onToken(String token) {
                game("push token " + token);
            }

            @Override
            public void onTokenUnavailable() {
                game("push token unavailable");
            }
        };
        FCMService.getDeviceNotificationToken(tokenCallback);
        FCMService.recordEvent("level_up", new String[] {"level"}, new String[] {"2"});
        FCMService.setUserProperty("house", "lions");

        game("appsflyer event sent " + AppsflyerConnector.trackEvent("tutorial_done", new String[] {"step"}, new Object[] {1}));
        AppsflyerConnector.trackPurchase("gems_100", 0.99f, "EUR", "order-1");

        GooglePlayServices.signIn();
        shadowOf(Looper.getMainLooper()).idle();

        // The id is 1 and the delay is 3600, which the printed line describes as an hour.
        AppActivity.scheduleLocalNotification(activity, 1, "Origins", "Your crops are ready", "crops", 1, 3600);
        game("local notification 1 scheduled in an hour");

        PeltabexConnector.recordAnalyticsEventWithName("shop_opened", new String[] {"tab"}, new String[] {"gems"});
        PeltabexConnector.recordMilestoneEventForScope("castle_built", new String[] {"level"}, new String[] {"3"});
        PeltabexConnector.trackPurchase(1, "order-1", 0.99f, 0.99f, "EUR", new Intent());
        PeltabexConnector.setIntegerUserAttribute("player_level", 3);
        game("player_level " + PeltabexConnector.getIntegerUserAttribute("player_level"));
        game("welcome_text " + PeltabexConnector.fetch("welcome_text"));
        PeltabexConnector.setEnhancedPrivacyConsentGranted(true);

        game("can make payments " + IapUtilsConnector.canMakePayments());
        IapUtilsConnector.validateProductIdentifiers(new String[] {"gems_100", "gems_500"});
        // Product validation must report back before the payment is started.
        awaitNativeGame("onProductsValidatedCallback");
        IapUtilsConnector.makePayment("gems_100", "launcher");
        // The store's purchase screen closes and its result comes back to the activity.
        Instrumentation.ActivityResult purchase = store.finishPurchase();
        shadowOf(activity).callOnActivityResult(1001, purchase.getResultCode(), purchase.getResultData());

        // Prints every line Robolectric captured from the log, covering what the bridges logged
        // during the run.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log> " + item.tag + ": " + item.msg);
        }
    }
}
