/*
 * Stand-in for Google Play services' sign-in client. Sign-in is a service not rebuilt here: a
 * silent sign-in fails with status 4 (sign-in required).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Task<GoogleSignInAccount> silentSignIn() {
        return new Task<GoogleSignInAccount>(null, new ApiException(4));
    }
}
