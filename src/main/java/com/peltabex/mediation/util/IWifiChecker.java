package com.peltabex.mediation.util;

/**
 * Tells whether the device is on Wi-Fi; handed in by whoever sets up the cache.
 */
public interface IWifiChecker {
    boolean isConnectedToWifi();
}
