/*
 * Copies the number and start timestamp that UserSessionImpl reports for the current user into a
 * new object on each call.
 */
package com.peltabex.android.analytics.session;

import android.content.Context;

import com.peltabex.android.analytics.internal.session.UserSessionImpl;

/**
 * The current user's latest session.
 */
public class PeltabexSessionInfo extends PeltabexUserSessionInfo {

    private PeltabexSessionInfo(PeltabexUserSessionInfo info) {
        super(info.sessionNumber, info.startTimestamp);
    }

    public static PeltabexSessionInfo getLatest(Context context) {
        return new PeltabexSessionInfo(UserSessionImpl.getCurrentUserSessionInfo(context));
    }
}
