package com.peltabex.android.marketing.internal.billboard;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The dialog content is shown in: a container for the content's view, and a handler that may
 * take the back button.
 */
public class BillboardFragment extends DialogFragment {

    public interface BackPressHandler {
        /** Returns true when it took the back press. */
        boolean onBackPress();
    }

    private FrameLayout mContainer;
    private BackPressHandler mBackPressHandler;

    /** The container of the content's view; the fragment must be added first. */
    public ViewGroup getContentViewContainer() {
        // Created once and kept, so the content view inside it survives the fragment's view being
        // recreated.
        if (mContainer == null) {
            mContainer = new FrameLayout(getActivity());
        }
        return mContainer;
    }

    public void setBackPressHandler(BackPressHandler handler) {
        mBackPressHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            @SuppressWarnings("deprecation")
            public void onBackPressed() {
                // When the handler takes the press the dialog stays open; otherwise the default
                // back behaviour applies.
                if (mBackPressHandler == null || !mBackPressHandler.onBackPress()) {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ViewGroup container = getContentViewContainer();
        // A view can have only one parent; detaching it from the old one avoids an
        // IllegalStateException when the view is recreated.
        if (container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        return container;
    }
}
