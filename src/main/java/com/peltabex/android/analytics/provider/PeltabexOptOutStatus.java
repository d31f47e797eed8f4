package com.peltabex.android.analytics.provider;

import android.content.Context;

import com.peltabex.android.analytics.internal.session.UserSessionImpl;

/**
 * Whether the current user is opted out of analytics: enhanced privacy applies to them and they
 * have not granted consent.
 */
public class PeltabexOptOutStatus {
    public static boolean get(Context context) {
        // Only the exact string "true" counts; consent is read only when privacy applies.
        return "true".equals(UserSessionImpl.getPrivacyApplicable(context)) && !UserSessionImpl.getPrivacyConsent(context);
    }
}
