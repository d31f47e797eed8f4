package com.peltabex.android.marketing.internal.billboard;

/**
 * A billboard content is bound to: its scope (the place in the game) and the handler told when
 * the content is detached from it.
 */
public class Billboard {

    public interface Handler {
        void onDetach();
    }

    private final String mScope;
    private final Handler mHandler;

    /**
     * Neither scope nor handler can change after construction.
     */
    public Billboard(String scope, Handler handler) {
        mScope = scope;
        mHandler = handler;
    }

    public String getScope() {
        return mScope;
    }

    public Handler getHandler() {
        return mHandler;
    }
}
