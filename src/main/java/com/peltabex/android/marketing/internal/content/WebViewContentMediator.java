/*
 * Renders marketing content as a WebView inside a layout inflated by resource name, and drives
 * that view through a billboard fragment. buildContentModel parses the JSON asset into a model.
 * buildContentView inflates the layout, wires the close button to the "content_dismissed" action
 * and loads the model's template URL with a WebViewClient supplied by the subclass through
 * createWebView. displayContent attaches the view returned by content.getContentView() to the
 * fragment and fires "content_displayed". hideContent empties the container and destroys the
 * WebView, and the size and style queries read the same content model.
 */
package com.peltabex.android.marketing.internal.content;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@code PeltabexContentMediator} which renders hosted WebView content. Subclasses supply a
 * {@link BaseWebViewClient} and a content provider.
 *
 * @see BaseWebViewClient
 */
public abstract class WebViewContentMediator extends PeltabexContentMediator<MarketingContentModel> {

	// The content provider for this content mediator. Marketing events for
	// content associated with this mediator will reference this
	// provider. Subclasses must override and return a unique provider
	// identifier.
	public static final String CONTENT_PROVIDER = "peltabex";

	/* package */static final String LAYOUT_CONTENT_VIEW = "peltabex_marketing_content_view";
	/* package */static final String IDENTIFIER_CLOSE_BUTTON = "peltabex_marketing_content_view_close_button";
	/* package */static final String IDENTIFIER_WEB_VIEW = "peltabex_marketing_content_view_web_view";

	/**
	 * Package-private, so only classes in this package can subclass this public abstract mediator.
	 */
	WebViewContentMediator() {
	}

	/* package */abstract BaseWebViewClient createWebView(MarketingContent<MarketingContentModel> content,
			MarketingContentActions.MarketingContentActionContext mediationContext, UserAttributeConnector connector);

	@Override
	public abstract String getContentProvider();

	@Override
	public MarketingContentModel buildContentModel(MarketingContent<MarketingContentModel> content,
			MarketingContentActions.MarketingContentActionContext mediationContext, JsonObject contentAsset) {
		// On an IOException the error is logged and null is returned rather than thrown, so
		// callers must cope with a null model.
		MarketingContentModel contentModel = null;
		try {
			contentModel = MarketingContentModel.from(contentAsset, mediationContext.mGson);
		} catch (IOException e) {
			mediationContext.mLogger.e("Peltabex", "Failed to parse content model", e);
		}
		return contentModel;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View buildContentView(final MarketingContent<MarketingContentModel> content, final MarketingContentActions.MarketingContentActionContext mediationContext) {
		// Layout and view ids are looked up by name at runtime, so resources with exactly these
		// names must exist in the host package; getIdentifier returns 0 when a name is missing.
		int contentViewId = mediationContext.mPeltabex.getResources().getIdentifier(LAYOUT_CONTENT_VIEW, "layout",
				mediationContext.mPeltabex.getPackageName());
		// Inflated with no parent, so the root gets no layout params here; displayContent supplies
		// MATCH_PARENT params when it attaches the view.
		View contentView = LayoutInflater.from(mediationContext.mPeltabex).inflate(contentViewId, null);
		ImageView closeButton = (ImageView) contentView.findViewById(mediationContext.mPeltabex.getResources().getIdentifier(IDENTIFIER_CLOSE_BUTTON,
				"id", mediationContext.mPeltabex.getPackageName()));
		// Tapping close runs the same "content_dismissed" action that the back-press handler in
		// displayContent runs.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				content.executeActions("content_dismissed");
			}
		});
		// A new connector is built for each content view and passed only to the subclass's client.
		UserAttributeConnector attributeConnector = new UserAttributeConnector(mediationContext);
		final WebView contentWebView = (WebView) contentView.findViewById(mediationContext.mPeltabex.getResources().getIdentifier(IDENTIFIER_WEB_VIEW,
				"id", mediationContext.mPeltabex.getPackageName()));
		// Lets the template page run JavaScript; the matching lint warning is suppressed on this
		// method.
		contentWebView.getSettings().setJavaScriptEnabled(true);
		// setMixedContentMode exists only from API 21; compatibility mode lets a secure page load
		// some insecure subresources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// A transparent background lets whatever is behind the container show through unpainted
		// areas of the page.
		contentWebView.setBackgroundColor(Color.TRANSPARENT);
		// The client is installed before loadUrl so that it sees the very first navigation.
		contentWebView.setWebViewClient(createWebView(content, mediationContext, attributeConnector));
		// Assumes getContentModel() is non-null, although buildContentModel can return null after
		// a parse failure.
		contentWebView.loadUrl(content.getContentModel().getTemplateUrl());
		return contentView;
	}

	@Override
	public void startManagement(PeltabexBillboard.AttachParameters attachParameters, MarketingContent<MarketingContentModel> content, Context context) {
		BillboardManagementActivity.start(attachParameters, content, context);
	}

	@Override
	public void displayContent(final MarketingContent<MarketingContentModel> content, FragmentManager manager, BillboardFragment presentationFragment) {
		// The content fills the fragment's container in both directions.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View contentView = content.getContentView();
		presentationFragment.getContentViewContainer().addView(contentView, params);
		// The flag makes repeated back presses run "content_dismissed" only once for this handler.
		// Returning true every time consumes the back press even after dismissal.
		presentationFragment.setBackPressHandler(new BillboardFragment.BackPressHandler() {
			private boolean mIsDismissed = false;

			@Override
			public boolean onBackPress() {
				if (!mIsDismissed) {
					content.executeActions("content_dismissed");
					mIsDismissed = true;
				}
				return true;
			}
		});
		// Showing only when the fragment is not yet added stops a second show() on an already
		// visible fragment.
		if (!presentationFragment.isAdded()) {
			presentationFragment.show(manager, null);
		}
		// Fired only after the view is attached and the fragment shown.
		content.executeActions("content_displayed");
	}

	@Override
	public void hideContent(MarketingContent<MarketingContentModel> content, FragmentManager manager, BillboardFragment presentationFragment) {
		// The view is detached first, then its WebView is found again by name and destroyed. Needs
		// getActivity() to be non-null, and a destroyed WebView must not be loaded again.
		presentationFragment.getContentViewContainer().removeAllViews();
		View contentView = content.getContentView();
		WebView contentWebView = (WebView) contentView.findViewById(presentationFragment.getResources().getIdentifier(IDENTIFIER_WEB_VIEW, "id",
				presentationFragment.getActivity().getPackageName()));
		contentWebView.destroy();
	}

	@Override
	public Set<PeltabexBillboard.Dimensions> getDimensions(MarketingContent<MarketingContentModel> content) {
		// Only orientations with positive width and height are added. For example, portrait
		// 320x480 with landscape 0x0 gives just the portrait entry, and null layouts give an empty
		// set.
		Set<PeltabexBillboard.Dimensions> result = new HashSet<PeltabexBillboard.Dimensions>();
		MarketingContentModel.Presentation.DialogLayout layouts = content.getContentModel().getDialogLayouts();

		if (layouts != null) {
			if (layouts.portrait != null && layouts.portrait.w > 0 && layouts.portrait.h > 0) {
				result.add(new PeltabexBillboard.Dimensions(PeltabexBillboard.Dimensions.LayoutOrientation.Portrait, layouts.portrait.w, layouts.portrait.h));
			}
			if (layouts.landscape != null && layouts.landscape.w > 0 && layouts.landscape.h > 0) {
				result.add(new PeltabexBillboard.Dimensions(PeltabexBillboard.Dimensions.LayoutOrientation.Landscape, layouts.landscape.w, layouts.landscape.h));
			}
		}
		return result;
	}

	@Override
	public PeltabexBillboard.PresentationStyle getPresentationStyle(MarketingContent<MarketingContentModel> content) {
		// "fullscreen" and "fullscreen_hide" both map to Fullscreen_Hide. Any other value, null
		// included, gives None, because equals is called on the literal.
		String displayType = content.getContentModel().getPresentationStyle();
		if ("dialog".equals(displayType)) {
			return PeltabexBillboard.PresentationStyle.Dialog;
		} else if ("fullscreen".equals(displayType) || "fullscreen_hide".equals(displayType)) {
			return PeltabexBillboard.PresentationStyle.Fullscreen_Hide;
		} else if ("fullscreen_under".equals(displayType)) {
			return PeltabexBillboard.PresentationStyle.Fullscreen_Under;
		}
		return PeltabexBillboard.PresentationStyle.None;
	}

	@Override
	public boolean hasContentReady(MarketingContent<MarketingContentModel> content) {
		// No readiness check is made: content is reported ready as soon as it is asked about.
		return true;
	}
}
