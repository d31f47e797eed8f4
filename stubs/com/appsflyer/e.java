/*
 * Stand-in for AppsFlyer's conversion listener: a(map) conversion data, a(text) its failure,
 * b(map) app-open attribution, b(text) its failure.
 */
package com.appsflyer;

import java.util.Map;

public interface e {
    void a(Map<String, String> conversionData);

    void a(String error);

    void b(Map<String, String> attributionData);

    void b(String error);
}
