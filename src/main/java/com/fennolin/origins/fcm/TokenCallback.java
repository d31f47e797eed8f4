/*
 * Receives the outcome of a device token lookup: either the token or its absence.
 */
package com.fennolin.origins.fcm;

public interface TokenCallback {

    void onToken(String token);

    void onTokenUnavailable();
}
