package com.fennolin.origins;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the native game's stand-in and the other stand-ins received, as logged under a tag. */
public final class NativeLog {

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
}
