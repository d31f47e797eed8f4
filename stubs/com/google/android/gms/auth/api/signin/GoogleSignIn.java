/*
 * Stand-in for Google Play services' sign-in entry points. Sign-in is a service not rebuilt here:
 * a result intent never carries an account, so it fails with status 16 (cancelled) when there is
 * no intent and with 8 (internal error) otherwise.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<GoogleSignInAccount>(null, new ApiException(data == null ? 16 : 8));
    }
}
