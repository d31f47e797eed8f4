/*
 * Stand-in for Google Play services: thrown when Play services needs a repair the user can make.
 */
package com.google.android.gms.common;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
