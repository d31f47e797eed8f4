/*
 * Checks, under Robolectric, which value RatePopup reports to the native game for each dialog
 * button: the positive button reports 1, the neutral button 0, and the negative button opens the
 * store page and reports 2. Each test first builds AppActivity, whose onCreate runs
 * RatePopup.init. For the negative button, the package manager is given either a market handler or
 * only an https handler. checkActivities(true) makes an unresolved start fail, so the two tests
 * show that the market link is tried first and the web link is the fallback.
 */
package com.fennolin.origins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatePopupTest {

    /**
     * Shows the dialog with its labels in the order title, message, neutral, positive, negative.
     * The dialog exists only after the main looper has run its queued work, hence the idle before
     * reading the latest dialog.
     */
    private AlertDialog show() {
        RatePopup.show("Rate us", "Enjoying the game?", "Later", "Yes", "Never");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void yesButtonReportsOneAndNoButtonReportsZero() {
        // The activity must exist first because its onCreate runs RatePopup.init.
        Robolectric.buildActivity(AppActivity.class).setup();
        AlertDialog dialog = show();
        assertEquals("Enjoying the game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("RatePopup.onRatingResult(1)"), NativeLog.nativeGame());

        // The native log still holds the first click's result, so the second assertion expects
        // both entries in click order.
        Button no = show().getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Later", no.getText().toString());
        no.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("RatePopup.onRatingResult(1)", "RatePopup.onRatingResult(0)"), NativeLog.nativeGame());
    }

    @Test
    public void neverButtonOpensStorePageThenReportsTwo() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Registers an activity in the store's package that handles VIEW intents with the market
        // scheme and the default category, so the market link resolves.
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        shadowOf(activity.getApplication()).checkActivities(true);

        show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's data is the market details link carrying this app's package as the
        // id.
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("market://details?id=com.fennolin.origins", opened.toString());
        assertEquals(Collections.singletonList("RatePopup.onRatingResult(2)"), NativeLog.nativeGame());
    }

    @Test
    public void neverButtonFallsBackToTheWebPageWithoutAStore() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Only a browser handles VIEW for https here. With checkActivities on, the market link
        // cannot start, so RatePopup falls back to the web details page and still reports 2.
        ComponentName browser = new ComponentName("org.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity.getApplication()).checkActivities(true);

        show().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.fennolin.origins",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals(Collections.singletonList("RatePopup.onRatingResult(2)"), NativeLog.nativeGame());
    }
}
