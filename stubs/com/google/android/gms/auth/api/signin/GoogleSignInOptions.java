/*
 * Stand-in for Google Play services' sign-in options; g is the games sign-in default.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions g = new GoogleSignInOptions();
}
