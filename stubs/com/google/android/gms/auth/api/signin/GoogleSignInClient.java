/*
 * Stand-in for Google Play services' sign-in client. Sign-in is a service not rebuilt here: a
 * silent sign-in fails with status 4 (sign-in required).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.b_2;
import com.google.android.gms.d.g;

public class c_2 {
    /** silentSignIn */
    public g<GoogleSignInAccount> a() {
        return new g<GoogleSignInAccount>(null, new b_2(4));
    }
}
