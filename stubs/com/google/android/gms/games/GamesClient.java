/*
 * Stand-in for Google Play Games' client for a signed-in account.
 */
package com.google.android.gms.games;

public class GamesClient {
}
