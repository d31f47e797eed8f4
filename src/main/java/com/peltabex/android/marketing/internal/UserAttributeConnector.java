/*
 * Lets marketing content read and write user attributes through the Peltabex context taken from
 * its action context. Each method passes straight to PeltabexUserAttributes with that context.
 */
package com.peltabex.android.marketing.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;

import java.util.Date;

/**
 * Gives content the user attributes declared in the manifest; a key not declared with the type
 * asked for is refused with IllegalArgumentException.
 */
public class UserAttributeConnector {
    private final PeltabexContext mPeltabex;

    public UserAttributeConnector(MarketingContentActions.MarketingContentActionContext actionContext) {
        // Only the context is kept, so every call reads the current preferences rather than a
        // snapshot.
        mPeltabex = actionContext.mPeltabex;
    }

    public String getString(String key) {
        return PeltabexUserAttributes.getString(mPeltabex, key);
    }

    public Boolean getBoolean(String key) {
        return PeltabexUserAttributes.getBoolean(mPeltabex, key);
    }

    public Integer getInteger(String key) {
        return PeltabexUserAttributes.getInteger(mPeltabex, key);
    }

    public Float getFloat(String key) {
        return PeltabexUserAttributes.getFloat(mPeltabex, key);
    }

    public Date getDatetime(String key) {
        // A manifest default is read as seconds and a stored value as milliseconds, and both come
        // back as a Date.
        return PeltabexUserAttributes.getDatetime(mPeltabex, key);
    }

    /**
     * Passing null to any put clears the stored value, so the next read gives the manifest
     * default.
     */
    public void put(String key, String value) {
        PeltabexUserAttributes.put(mPeltabex, key, value);
    }

    public void put(String key, Boolean value) {
        PeltabexUserAttributes.put(mPeltabex, key, value);
    }

    public void put(String key, Integer value) {
        PeltabexUserAttributes.put(mPeltabex, key, value);
    }

    public void put(String key, Float value) {
        PeltabexUserAttributes.put(mPeltabex, key, value);
    }

    public void put(String key, Date value) {
        PeltabexUserAttributes.put(mPeltabex, key, value);
    }
}
