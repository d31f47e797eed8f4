/*
 * Handles marketing content that has no view of its own. It always reports the content as ready
 * and parses only a content id from the content JSON. When the view is requested, it marks the
 * content loaded at once and returns no view. Management is handed to BillboardManagementService,
 * and display and hide do nothing.
 */
package com.peltabex.android.marketing.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

import java.io.IOException;

public class NoViewContentMediator extends PeltabexContentMediator<NoViewContentMediator.Model> {

    public static final String LOG_TAG = "NoViewContentMediator";
    public static final String CONTENT_PROVIDER = "no_view";

    NoViewContentMediator() {}

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    public boolean hasContentReady(MarketingContent<Model> content) {
        // We always want to load view-less actions.
        return true;
    }

    @Override
    public Model buildContentModel(MarketingContent<Model> marketingContent,
                                   MarketingContentActions.MarketingContentActionContext context,
                                   JsonObject contentJson) {
        // If Gson cannot map the JSON, the IOException thrown by Model.from is swallowed and the
        // model stays null.
        Model model = null;
        try {
            model = Model.from(contentJson, context.mGson);
        } catch (IOException e) {
            // Unparseable content yields a null model.
        }
        return model;
    }

    @Override
    public View buildContentView(MarketingContent<Model> content,
                                 MarketingContentActions.MarketingContentActionContext context) {
        // With no page to report readiness, the content is marked loaded as soon as a view is
        // requested. The returned view is null.
        content.markLoaded(context.mBus);
        return null;
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters attachParameters,
                                MarketingContent<Model> content,
                                Context context) {
        BillboardManagementService.start(content, context);
    }

    @Override
    public void displayContent(MarketingContent<Model> content,
                               FragmentManager fm,
                               BillboardFragment container) {
        // Intentional no-op
    }

    @Override
    public void hideContent(MarketingContent<Model> content,
                            FragmentManager fm,
                            BillboardFragment container) {
        // Intentional no-op
    }


    /**
     * Container class used to hold locally defined objects for use in parsing JSON contextual data.
     */
    static class Model implements HasContentId {

        /**
         * The model's only field, so the "content_id" key is all that Gson maps. Other keys in the
         * content JSON are ignored.
         */
        @Expose
        @SerializedName("content_id")
        String contentId;

        @Override
        public String getContentID() {
            return contentId;
        }

        static Model from(JsonElement contentJson, Gson mGson)
            throws IOException {
            try {
                // A JsonSyntaxException is rethrown as IOException, which buildContentModel then
                // turns into a null model.
                return mGson.fromJson(contentJson, Model.class);
            } catch (JsonSyntaxException e) {
                throw new IOException(e);
            }
        }
    }
}
