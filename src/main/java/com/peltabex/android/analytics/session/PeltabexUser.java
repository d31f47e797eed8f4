package com.peltabex.android.analytics.session;

import com.peltabex.android.PeltabexAnalyticsExtension;
import com.peltabex.android.PeltabexContext;

/**
 * Utility class for handling the current user of Peltabex.
 * <p>
 *     Each method forwards to the analytics extension and logs an error if that extension
 *     is not registered.
 * </p>
 */
public class PeltabexUser {

    /**
     * Set the current user ID for the application.
     *
     * @param context PeltabexContext
     * @param userID the unique identifier of the current user.
     * @param shouldRunAutoCreateSession if true a session will be started as the current user
     */
    public static void setUserID(final PeltabexContext context, final String userID,
            final boolean shouldRunAutoCreateSession) {
        // The extension is looked up on every call rather than cached, so registering it later
        // takes effect without restarting; the cast assumes whatever is registered under this name
        // is an PeltabexAnalyticsExtension.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        // Without the extension the user ID is not stored anywhere and no session is started; the
        // caller gets only a logged error.
        if (extension != null) {
            extension.getApi().setUserID(userID, shouldRunAutoCreateSession);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Clears any previously set userID.
     *
     * @param context PeltabexContext
     */
    public static void clearUserID(final PeltabexContext context) {
        // Same lookup as setUserID; a missing extension makes this a logged no-op.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().clearUserID();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Delete the given user.
     *
     * @param context PeltabexContext
     * @param userID The user id to delete
     */
    public static void deleteUser(final PeltabexContext context, final String userID) {
        // Deletion is forwarded unchanged, so a null or unknown userID is handled by the
        // extension's API, not here.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().deleteUser(userID);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Returns the current user session info to the caller.
     *
     * @param context PeltabexContext
     * @return A {@link PeltabexUserSessionInfo} object.
     */
    public static PeltabexUserSessionInfo getCurrentUserSessionInfo(final PeltabexContext context) {
        // Callers never receive null from this method: the fallback below is
        // PeltabexUserSessionInfo.NONE.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentUserSessionInfo();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        // Reached only when the extension is missing, since the other branch returns.
        return PeltabexUserSessionInfo.NONE;
    }

    /**
     * Returns the current userID to the caller.
     *
     * @param context PeltabexContext
     * @return The current user id as a string or {@code null}.
     */
    public static String getCurrentUserID(final PeltabexContext context) {
        // Returns null both when no user ID is set and when the extension is missing, so callers
        // cannot tell the two apart from the result.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentUserID();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        return null;
    }

    /**
     * Sets on or off the Enhanced Privacy Consent.
     *
     * @param context PeltabexContext
     * @param isGranted If this value is set to true, the consent will be given, otherwise it will be denied.
     */
    public static void setEnhancedPrivacyConsentGranted(final PeltabexContext context, final boolean isGranted) {
        // If the extension is missing, the consent choice is dropped, not queued, and a later
        // isEnhancedPrivacyConsentGranted still falls back to false.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setEnhancedPrivacyConsentGranted(isGranted);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Gets the current consent state.
     *
     * @param context PeltabexContext
     * @return The current consent state. If the consent is granted, the method will return {@code true}. Otherwise it
     * will return {@code false}
     */
    public static boolean isEnhancedPrivacyConsentGranted(final PeltabexContext context) {
        // A missing extension reads as consent not granted, so the fallback always denies rather
        // than allows.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().isEnhancedPrivacyConsentGranted();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        return false;
    }

    /**
     * Set if the enhanced privacy consent is applicable.
     *
     * @param context PeltabexContext
     * @param isApplicable True if the consent is applicable, {@code false} if it is not applicable and {@code null} if
     * it has not yet been set.
     */
    public static void setEnhancedPrivacyApplicability(final PeltabexContext context, final Boolean isApplicable) {
        // The Boolean is passed through as is, keeping null as the "not yet set" state rather than
        // turning it into false.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setEnhancedPrivacyApplicability(isApplicable);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Get the current applicability of the enhanced privacy consent.
     *
     * @param context PeltabexContext
     * @return True if the consent is applicable, {@code false} if it is not applicable and {@code null} if it has not
     * yet been set.
     */
    public static Boolean getEnhancedPrivacyApplicability(final PeltabexContext context) {
        // Null here means either "not yet set" or "extension missing"; only the log tells which.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getEnhancedPrivacyApplicability();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        return null;
    }

    /**
     * Sets the user's current country.
     *
     * @param context PeltabexContext
     * @param currentCountry The country code
     */
    public static void setCurrentCountry(PeltabexContext context, String currentCountry) {
        // The country code is forwarded without checking its format or length.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setCurrentCountry(currentCountry);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Gets the user's current country.
     *
     * @param context PeltabexContext
     * @return The country code, or {@code null}.
     */
    public static String getCurrentCountry(PeltabexContext context) {
        // Null fallback matches the "or null" return of the API.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getCurrentCountry();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        return null;
    }

    /**
     * Sets the user's home country.
     *
     * @param context PeltabexContext
     * @param homeCountry The country code
     */
    public static void setHomeCountry(PeltabexContext context, String homeCountry) {
        // Forwarded unchanged, as with setCurrentCountry.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            extension.getApi().setHomeCountry(homeCountry);
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
    }

    /**
     * Gets the user's home country.
     *
     * @param context PeltabexContext
     * @return The country code, or {@code null}.
     */
    public static String getHomeCountry(PeltabexContext context) {
        // Null fallback when the extension is missing, as with getCurrentCountry.
        PeltabexAnalyticsExtension extension = (PeltabexAnalyticsExtension) context
                .getPeltabexExtension("com.peltabex.extension.analytics");
        if (extension != null) {
            return extension.getApi().getHomeCountry();
        } else {
            context.getLogger().e("Peltabex", "com.peltabex.extension.analytics must be registered " +
                    "in your Android Manifest");
        }
        return null;
    }
}
