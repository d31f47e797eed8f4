/*
 * Value object for one MediaFile, its six fields set once. equals and hashCode compare all six, so
 * two files with the same URL and attributes count as equal, which the list comparison in
 * VASTModel.equals depends on.
 */
package com.peltabex.mediation.vast.model;

import java.util.Objects;

/**
 * One MediaFile of a VAST ad: its URL (the element's text) and the attributes a picker reads.
 */
public class VASTMediaFile {
    private final String value;
    private final String delivery;
    private final String type;
    private final int width;
    private final int height;
    private final int bitrate;

    /**
     * Numbers arrive already parsed; VASTProcessor passes 0 for a width, height or bitrate that is
     * missing or not a number.
     */
    public VASTMediaFile(String value, String delivery, String type, int width, int height, int bitrate) {
        this.value = value;
        this.delivery = delivery;
        this.type = type;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public String getValue() {
        return value;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return bitrate;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so no separate null check is needed.
        if (!(o instanceof VASTMediaFile)) {
            return false;
        }
        VASTMediaFile that = (VASTMediaFile) o;
        return width == that.width && height == that.height && bitrate == that.bitrate
                && Objects.equals(value, that.value) && Objects.equals(delivery, that.delivery)
                && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, so equal files hash alike in HashMap and
        // HashSet.
        return Objects.hash(value, delivery, type, width, height, bitrate);
    }

    @Override
    public String toString() {
        return "VASTMediaFile{" + type + " " + width + "x" + height + " " + delivery + " " + value + "}";
    }
}
