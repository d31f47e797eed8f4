package com.peltabex.android.marketing;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Methods for handling data and logging events for marketing content.
 */
public interface PeltabexData {
    /**
     * A model class that holds data about an Image {@link PeltabexData}.
     */
    public class Image {
        /**
         * Not final, unlike width and height, so the path can be replaced after construction.
         */
        public String path;
        public final int width;
        public final int height;

        /**
         * This constructor will create an Image model.
         * @param width width of the image.
         * @param height height of the image.
         * @param path path of the image.
         */
        public Image(int width, int height, String path) {
            this.width = width;
            this.height = height;
            this.path = path;
        }

        /**
         * Return the image model as a JSON formatted string.
         * @return this model as a JSON string.
         */
        @Override
        public String toString() {
            // Built with the Gson object type so the path is escaped as a JSON string; a null path
            // still writes the "image" key, with a null value.
            JsonObject jobject = new JsonObject();
            jobject.addProperty("image", path);
            jobject.addProperty("width", width);
            jobject.addProperty("height", height);
            return jobject.toString();
        }
    }

    /**
     * A model class that holds data about a Color {@link PeltabexData}.
     */
    public class Color {
        public final int intValue;
        public final String colorString;

        /*
         * Converts a #RRGGBBAA string to a #AARRGGBB string.
         */
        public static String toARGB(String rgba) {
            char[] result = new char[rgba.toCharArray().length];

            char[] rgbaChar = rgba.toCharArray();

            // Example: "#11223344" becomes "#44112233", so the last pair (alpha) moves to the
            // front and the '#' stays in place.
            result[0] = rgbaChar[0];
            result[1] = rgbaChar[7];
            result[2] = rgbaChar[8];
            result[3] = rgbaChar[1];
            result[4] = rgbaChar[2];
            result[5] = rgbaChar[3];
            result[6] = rgbaChar[4];
            result[7] = rgbaChar[5];
            result[8] = rgbaChar[6];

            return String.valueOf(result);
        }

        /**
         * This constructor will create a color model.
         * @param intValue Integer representation of color.
         * @param colorString String representation of color.
         */
        public Color(String colorString, int intValue) {
            // The string and the int are stored as given and never checked against each other.
            this.colorString = colorString;
            this.intValue = intValue;
        }

        /**
         * Return the color model as a string.
         * @return the color as a String.
         */
        @Override
        public String toString() {
            return colorString;
        }
    }

    /**
     * Return the value specified for the key as a {@link String} or {@code null}.
     * @param key key to query for
     * @return {@link String} value, or {@code null}
     */
    public String getString(String key);

    /**
     * Return the value specified for the key as a {@link Float} or {@code null}.
     * @param key key to query for
     * @return {@link Float} value, or {@code null}
     */
    public Float getFloat(String key);

    /**
     * Return the value specified for the key as a {@link Integer} or {@code null}.
     * @param key key to query for
     * @return {@link Integer} value, or {@code null}
     */
    public Integer getInt(String key);

    /**
     * Return the value specified for the key as a {@link Boolean} or {@code null}.
     * @param key key to query for
     * @return {@link Boolean} value, or {@code null}
     */
    public Boolean getBoolean(String key);

    /**
     * Return the value specified for the key as an {@link Image} or {@code null}.
     * @param key key to query for
     * @return {@link Image} value, or {@code null}
     */
    public Image getImage(String key);

    /**
     * Return the value specified for the key as a {@link Color} or {@code null}.
     * @param key key to query for
     * @return {@link Color} value, or {@code null}
     */
    public Color getColor(String key);

    /**
     * Return the raw data object for the piece of content.
     * @return {@link JSONObject} holding the raw data.
     */
    public JSONObject getRawData();

    /**
     * Store an event to be recorded later.
     *
     * @param jsonString The json to be recorded.
     * @return Value indicating whether this will be recorded eventually.
     */
    public boolean record(String jsonString);

    /**
     * Clear the raw data object for the piece of content.
     */
    public void destroy();

    /**
     * Record an impression into the analytics provider.
     */
    public void recordImpressionEvent();

    /**
     * Record a click into the analytics provider.
     */
    public void recordClickEvent();

    /**
     * Record a dismiss into the analytics provider.
     */
    public void recordDismissEvent();
}
