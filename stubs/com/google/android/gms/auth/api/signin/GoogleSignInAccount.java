/*
 * Stand-in for Google Play services' signed-in account. Sign-in is a service not rebuilt here, so
 * none is ever made.
 */
package com.google.android.gms.auth.api.signin;

/**
 * No getters, unlike the library's account.
 */
public class GoogleSignInAccount {
}
