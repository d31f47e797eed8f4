/*
 * Holds the parsed form of a web content's JSON and gives it out through getters that cope with
 * missing parts. Gson fills the fields by reflection, so the SerializedName strings, not the Java
 * field names, decide which keys are read.
 */
package com.peltabex.android.marketing.internal.content;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * The model of web content, read from its JSON:
 * {"content_id", "template_url", "context": {...}, "presentation": {"style", "layout":
 * {"portrait": {"w", "h"}, "landscape": {"w", "h"}}}}.
 */
public class MarketingContentModel implements HasContentId {

    public static class Presentation {
        public static class DialogLayout {
            /**
             * A missing w or h is left at 0 by Gson.
             */
            public static class Size {
                @SerializedName("w")
                public int w;
                @SerializedName("h")
                public int h;
            }

            @SerializedName("portrait")
            public Size portrait;
            @SerializedName("landscape")
            public Size landscape;
        }

        @SerializedName("style")
        String style;
        @SerializedName("layout")
        DialogLayout layout;
    }

    @SerializedName("content_id")
    String contentId;
    @SerializedName("template_url")
    String templateUrl;
    @SerializedName("context")
    JsonElement context;
    @SerializedName("presentation")
    Presentation presentation;

    /**
     * A key absent from the JSON leaves its field null, while a value of the wrong type, such as
     * "w": "wide", makes Gson throw, reported here as an IOException so callers handle one failure
     * type.
     */
    public static MarketingContentModel from(JsonObject json, Gson gson) throws IOException {
        try {
            return gson.fromJson(json, MarketingContentModel.class);
        } catch (JsonSyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String getContentID() {
        return contentId;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    /** The content's own context for its page; an empty object when it has none. */
    public JsonElement getContext() {
        return context != null ? context : new JsonObject();
    }

    public String getPresentationStyle() {
        // Both presentation getters return null when the JSON had no presentation object, so
        // callers check before reading style or layout.
        return presentation != null ? presentation.style : null;
    }

    public Presentation.DialogLayout getDialogLayouts() {
        return presentation != null ? presentation.layout : null;
    }
}
