/*
 * Stand-in for Google Play services' sign-in entry points. Sign-in is a service not rebuilt here:
 * a result intent never carries an account, so it fails with status 16 (cancelled) when there is
 * no intent and with 8 (internal error) otherwise.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.b_2;
import com.google.android.gms.d.g;

public class a_2 {
    /** getClient */
    public static c_2 a(Activity activity, GoogleSignInOptions options) {
        return new c_2();
    }

    /** getSignedInAccountFromIntent */
    public static g<GoogleSignInAccount> a(Intent data) {
        return new g<GoogleSignInAccount>(null, new b_2(data == null ? 16 : 8));
    }
}
