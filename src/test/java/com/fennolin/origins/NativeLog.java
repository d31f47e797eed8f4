package com.fennolin.origins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the native game's stand-in and the other stand-ins received, as logged under a tag. */
public final class NativeLog {

    /**
     * Messages come in logging order; the list is empty when the tag has none.
     */
    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static List<String> nativeGame() {
        return messages("NativeGame");
    }

    /** Runs the main looper until the native game has heard count callbacks, for at most 5 s. */
    public static List<String> awaitNativeGame(int count) throws InterruptedException {
        // After 5000 ms whatever has arrived is returned, so callers must check the size
        // themselves.
        long end = System.currentTimeMillis() + 5000;
        while (nativeGame().size() < count && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper; the sleep gives background threads
            // time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return nativeGame();
    }
}
