/*
 * Signs the player in to Google Play Games and reports the outcome to native code. init stores the
 * activity and a sign-in client for the default games options. signIn tries a silent sign-in, and
 * onActivityResult handles an interactive result. Both paths end in onSignInSucceeded, which keeps
 * the account and a GamesClient before raising onConnectedEvent, or in onSignInFailed, which
 * clears both and raises onDisconnectedEvent.
 */
package com.fennolin.origins.googleplayservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GooglePlayServices {

    private static GoogleSignInClient signInClient;
    private static Activity activity;
    private static GoogleSignInAccount account;
    private static GamesClient gamesClient;

    public static void init(Activity context) {
        // A null activity leaves any earlier state untouched, and signIn stays a no-op if init
        // never received an activity.
        if (context == null) {
            return;
        }

        activity = context;

        GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        signInClient = GoogleSignIn.getClient(activity, signInOptions);
    }

    public static void signIn() {
        if (activity == null || signInClient == null) {
            return;
        }

        // Passing the activity scopes the listener to it, so the Tasks API drops the listener when
        // the activity stops. A failed silent sign-in always reports cancelled as false.
        signInClient.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    onSignInSucceeded(task.getResult());
                } else {
                    onSignInFailed(false);
                }
            }
        });
    }

    private static void onSignInSucceeded(GoogleSignInAccount signInAccount) {
        account = signInAccount;

        // The games client is created before the native event, so it is already set when native
        // code handles that event.
        gamesClient = Games.getGamesClient(activity, signInAccount);
        onConnectedEvent();
    }

    private static void onSignInFailed(boolean cancelled) {
        account = null;
        gamesClient = null;
        onDisconnectedEvent(cancelled);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean isProcessed = false;
        // Only request code 9001 is handled. The return value tells the caller whether the result
        // was consumed here.
        if (requestCode == 9001) {
            isProcessed = true;
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                onSignInSucceeded(signInAccount);
            } catch (ApiException e) {
                // status code 16 means the sign-in was cancelled
                boolean cancelled = e.getStatusCode() == 16;
                onSignInFailed(cancelled);
            }
        }
        return isProcessed;
    }

    private native static void onDisconnectedEvent(boolean cancelled);

    private native static void onConnectedEvent();
}
