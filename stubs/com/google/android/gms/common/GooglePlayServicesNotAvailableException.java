/*
 * Stand-in for Google Play services: thrown when Play services is not available on the device.
 */
package com.google.android.gms.common;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
