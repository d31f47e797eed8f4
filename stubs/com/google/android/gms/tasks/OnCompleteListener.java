/*
 * Stand-in for Google Play services' task completion listener.
 */
package com.google.android.gms.d;

public interface b_2<T> {
    void onComplete(g<T> task);
}
