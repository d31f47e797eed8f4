package com.peltabex.mediation.vast.processor;

import com.peltabex.mediation.vast.model.VASTMediaFile;

import java.util.List;

/**
 * Picks the media file to play among an ad's media files.
 */
public interface VASTMediaPicker {
    /** The file to play, or null when none can be played. */
    VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles);
}
