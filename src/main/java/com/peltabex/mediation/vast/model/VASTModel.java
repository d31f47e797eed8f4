/*
 * Holds the media file list given at construction and two picked-file fields that start null and
 * change only through their setters. equals and hashCode cover all three, so setting a picked
 * field changes the model's hash.
 */
package com.peltabex.mediation.vast.model;

import java.util.List;
import java.util.Objects;

/**
 * A processed VAST ad: the media files of its InLine ad, and the one picked to be cached.
 */
public class VASTModel {
    /**
     * The list is kept as given, not copied.
     */
    private final List<VASTMediaFile> mediaFiles;
    private String pickedMediaFileLocation;
    private String pickedMediaFileDeliveryType;

    public VASTModel(List<VASTMediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public List<VASTMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setPickedMediaFileLocation(String location) {
        pickedMediaFileLocation = location;
    }

    public void setPickedMediaFileDeliveryType(String deliveryType) {
        pickedMediaFileDeliveryType = deliveryType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VASTModel)) {
            return false;
        }
        VASTModel that = (VASTModel) o;
        return mediaFiles.equals(that.mediaFiles)
                && Objects.equals(pickedMediaFileLocation, that.pickedMediaFileLocation)
                && Objects.equals(pickedMediaFileDeliveryType, that.pickedMediaFileDeliveryType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaFiles, pickedMediaFileLocation, pickedMediaFileDeliveryType);
    }

    @Override
    public String toString() {
        // Shows the picked location, null until it is set, and the list size, e.g. VASTModel{null,
        // 3 media files}.
        return "VASTModel{" + pickedMediaFileLocation + ", " + mediaFiles.size() + " media files}";
    }
}
