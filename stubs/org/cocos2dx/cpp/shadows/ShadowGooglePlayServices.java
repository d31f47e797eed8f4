/*
 * Stand-in for the native game (cocos2d-x C++): a Robolectric shadow that receives
 * GooglePlayServices' native callbacks and writes them to the log under the tag NativeGame.
 */
package org.cocos2dx.cpp.shadows;

import android.util.Log;

import com.fennolin.origins.googleplayservices.GooglePlayServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServices.class)
public class ShadowGooglePlayServices {

    @Implementation
    protected static void onDisconnectedEvent(boolean cancelled) {
        Log.i("NativeGame", "GooglePlayServices.onDisconnectedEvent(" + cancelled + ")");
    }

    @Implementation
    protected static void onConnectedEvent() {
        Log.i("NativeGame", "GooglePlayServices.onConnectedEvent()");
    }
}
