/*
 * Stand-in for the native game (cocos2d-x C++), which is the engine and not part of this program:
 * a Robolectric shadow that receives RatePopup's native callback and writes it to the log under
 * the tag NativeGame.
 */
package org.cocos2dx.cpp.shadows;

import android.util.Log;

import com.fennolin.origins.RatePopup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RatePopup.class)
public class ShadowRatePopup {

    @Implementation
    protected static void onRatingResult(int result) {
        Log.i("NativeGame", "RatePopup.onRatingResult(" + result + ")");
    }
}
