/*
 * Shows a rating dialog on the activity stored by init and reports the user's choice to native
 * code through onRatingResult. init must run before show, because show and openRatePage both read
 * the static activity. The dialog is built on the calling thread and displayed on the UI thread.
 */
package com.fennolin.origins;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class RatePopup {

	private static AppCompatActivity mainActivity;

	public static void init(AppCompatActivity _activity) {
		mainActivity = _activity;
	}

	public static void show(String title, String message, String noText, String yesText, String neverText) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        // Without cancel, the dialog can only close through one of its three buttons, each of
        // which reports a result.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        // "Yes" reports result 1 to native code and "no" reports 0; the never button opens the store
        // page and reports 2.
        alertDialogBuilder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onRatingResult(1);
            }

        });

        alertDialogBuilder.setNeutralButton(noText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onRatingResult(0);
            }
        });

        alertDialogBuilder.setNegativeButton(neverText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openRatePage();
			}
		});

		// Only the final show is posted to the UI thread, so show can be called from a non-UI
		// thread.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialogBuilder.show();
			}
		});
	}

	private static void openRatePage() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		final String appPackageName = mainActivity.getPackageName();
		// The market: scheme is tried first; if no app handles it, the same package id is opened
		// through the web store address.
		try {
			intent.setData(Uri.parse("market://details?id=" + appPackageName));
			mainActivity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
			mainActivity.startActivity(intent);
		}
		// This runs after either launch succeeds; if the web fallback also throws, result 2 is not
		// reported.
		onRatingResult(2);
	}

	private static native void onRatingResult(int result);

}
