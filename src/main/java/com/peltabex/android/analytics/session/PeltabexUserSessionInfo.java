package com.peltabex.android.analytics.session;

/**
 * The number and start time (in seconds) of the current user's session.
 */
public class PeltabexUserSessionInfo {
    /** No session has been counted yet. */
    public static final PeltabexUserSessionInfo NONE = new PeltabexUserSessionInfo(0, 0);

    public final int sessionNumber;
    public final long startTimestamp;

    /**
     * Both fields are final, so a shared instance such as NONE cannot be changed.
     */
    public PeltabexUserSessionInfo(int sessionNumber, long startTimestamp) {
        this.sessionNumber = sessionNumber;
        this.startTimestamp = startTimestamp;
    }
}
