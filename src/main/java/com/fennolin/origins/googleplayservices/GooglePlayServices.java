package com.fennolin.origins.googleplayservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.c_2;
import com.google.android.gms.d.b_2;
import com.google.android.gms.d.g;
import com.google.android.gms.games.a_2;

/**
 * Keeps sign-in state in statics; init must run with a non-null activity before signIn does
 * anything.
 */
public class GooglePlayServices {

    private static c_2 signInClient;
    private static Activity activity;
    private static GoogleSignInAccount account;
    private static a_2 gamesClient;

    public static void init(Activity context) {
        if (context == null) {
            return;
        }

        activity = context;

        GoogleSignInOptions signInOptions = GoogleSignInOptions.g;
        signInClient = com.google.android.gms.auth.api.signin.a_2.a(activity, signInOptions);
    }

    public static void signIn() {
        if (activity == null || signInClient == null) {
            return;
        }

        // Silent sign-in; a failure here is always reported as not cancelled.
        signInClient.a().addOnCompleteListener(activity, new b_2<GoogleSignInAccount>() {
            @Override
            public void onComplete(g<GoogleSignInAccount> task) {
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

        // The games client is rebuilt for each newly signed-in account.
        gamesClient = com.google.android.gms.games.c_2.a(activity, signInAccount);
        onConnectedEvent();
    }

    private static void onSignInFailed(boolean cancelled) {
        // Clears the account and client so no stale session survives a failure.
        account = null;
        gamesClient = null;
        onDisconnectedEvent(cancelled);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean isProcessed = false;
        // Only request code 9001 is handled; any other code returns false so the caller can route
        // it elsewhere.
        if (requestCode == 9001) {
            isProcessed = true;
            g<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a_2.a(intent);
            try {
                GoogleSignInAccount signInAccount = task.getResult(com.google.android.gms.common.api.b_2.class);
                onSignInSucceeded(signInAccount);
            } catch (com.google.android.gms.common.api.b_2 e) {
                // status code 16 means the sign-in was cancelled
                boolean cancelled = e.a() == 16;
                onSignInFailed(cancelled);
            }
        }
        return isProcessed;
    }

    private native static void onDisconnectedEvent(boolean cancelled);

    private native static void onConnectedEvent();
}
