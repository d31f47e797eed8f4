/*
 * Measures the screen area once at construction and compares it with each candidate's width times
 * height in one pass over the list. Files failing isPlayable are never compared, so null comes
 * back when none pass.
 */
package com.peltabex.mediation.vast.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.util.List;

/**
 * Picks a progressive video the device plays (MP4, 3GPP or WebM) whose size is nearest the
 * screen's; of equal sizes, the higher bitrate.
 */
public class DefaultMediaPicker implements VASTMediaPicker {
    private static final String[] PLAYABLE_TYPES = {"video/mp4", "video/3gpp", "video/webm"};

    private final int screenArea;

    public DefaultMediaPicker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rotation swaps width and height but keeps their product, so the area measured here fits
        // both orientations.
        screenArea = metrics.widthPixels * metrics.heightPixels;
    }

    private static boolean isPlayable(VASTMediaFile file) {
        // A blank URL or any delivery but progressive, compared ignoring case, rejects the file
        // before its type is looked at.
        if (file.getValue() == null || file.getValue().trim().isEmpty()
                || !"progressive".equalsIgnoreCase(file.getDelivery())) {
            return false;
        }
        for (String type : PLAYABLE_TYPES) {
            if (type.equalsIgnoreCase(file.getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles) {
        VASTMediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (VASTMediaFile file : mediaFiles) {
            if (!isPlayable(file)) {
                continue;
            }
            // Widened to long before multiplying so large sizes cannot overflow int; e.g. screen
            // 1080x1920 is 2,073,600 and file 1280x720 is 921,600, a distance of 1,152,000.
            long distance = Math.abs((long) file.getWidth() * file.getHeight() - screenArea);
            // best is non-null on the tie branch because a width times height product is far below
            // Long.MAX_VALUE, so the first playable file wins on distance; with equal distance and
            // bitrate the earlier file stays.
            if (distance < bestDistance || distance == bestDistance && file.getBitrate() > best.getBitrate()) {
                best = file;
                bestDistance = distance;
            }
        }
        return best;
    }
}
