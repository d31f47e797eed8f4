/*
 * Stand-in for AppsFlyer's in-app purchase validation listener: a() success, a(text) failure.
 */
package com.appsflyer;

public interface f {
    void a();

    void a(String error);
}
