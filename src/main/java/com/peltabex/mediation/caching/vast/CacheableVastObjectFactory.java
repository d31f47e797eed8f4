/*
 * Turns a parsed VAST model into a cacheable video entry. The injected picker chooses one media
 * file, and that file's URL and delivery type are written back onto the model. An HTTP HEAD
 * request then checks that the file is reachable and reads its size. The response code, the size,
 * the last path segment as file name and the per-tag fields of ModelParsingInfo go into the
 * returned CacheableVastObject. Every failure surfaces as a VastParsingException carrying a VAST
 * error number and the HTTP code, or -1 when no response was read.
 */
package com.peltabex.mediation.caching.vast;

import android.text.TextUtils;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTMediaPicker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheableVastObjectFactory {
    private static final String TAG = "VastCache - CacheableVastObjectFactory";
    private final VASTMediaPicker mediaPicker;

    public CacheableVastObjectFactory(final VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public CacheableVastObject getCacheableObject(final VASTModel model, final ModelParsingInfo info) throws VastParsingException {
        final VASTMediaFile mediaFile = mediaPicker.pickVideo(model.getMediaFiles());

        // A null pick means no usable file in the model's list; this and an empty location both
        // give VAST error 403 with HTTP code -1, before any network access.
        if (mediaFile == null) {
            throw new VastParsingException("No media file found", 403, -1);
        }

        String videoLocation = mediaFile.getValue();
        String deliveryType = mediaFile.getDelivery();

        if (TextUtils.isEmpty(videoLocation)) {
            throw new VastParsingException("No file location for found media file", 403, -1);
        }

        // The model records the chosen file before the HEAD check, so it keeps that choice even
        // when the check below fails.
        model.setPickedMediaFileLocation(videoLocation);
        model.setPickedMediaFileDeliveryType(deliveryType);

        try {
            URL videoURL = new URL(videoLocation);
            HttpURLConnection urlConnection = (HttpURLConnection) videoURL.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            // HEAD fetches only headers, so the size is learned without downloading the video;
            // only the connect phase has a time limit, 5000 ms.
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A 404 maps to 401, and any other non-200 code, including other 2xx codes, maps
                // to 400.
                int error = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) ? 401 : 400;
                FuseLog.w(TAG, "Problem creating CacheableVastObject." +
                        "  Server returned non 200 response code: " +
                        urlConnection.getResponseCode() + " for url: " +
                        videoLocation);

                urlConnection.disconnect();
                throw new VastParsingException("HEAD request returned non 200 response code "+ urlConnection.getResponseCode(),
                                                error, urlConnection.getResponseCode());
            }

            // Value of the Content-Length header, or -1 when the server sends none.
            int fileSize = urlConnection.getContentLength();

            urlConnection.disconnect();

            String url = videoURL.getPath();
            // Example: path /ads/clip.mp4 gives clip.mp4; a path with no slash is kept whole,
            // since lastIndexOf returns -1 and -1 + 1 is 0.
            String fileName = url.substring(url.lastIndexOf('/') + 1);

            return new CacheableVastObject(videoURL, info.providerId, info.targetedZones, fileName, fileSize,
                    model, info.serveId, info.campaignId, urlConnection.getResponseCode(), info.ttl, info.shouldShowPostroll,
                    info.endcardScript, info.callToAction, info.closeButtonDelay);
        } catch (IOException e) {
            FuseLog.w(TAG, "Problem creating CachableVastObject for url: " + videoLocation, e);
            // URL and connection errors, including a malformed location, map to 400 with HTTP code
            // -1.
            throw new VastParsingException("Error occurred getting file info", 400, -1, e);
        }
    }

    /**
     * Inner non-static class, so it is created only inside a factory instance; callers read both
     * public fields to report the failure.
     */
    class VastParsingException extends Exception {
        public int vastError;
        public int httpResponseCode;

        public VastParsingException(final String msg, final int vastError, final int httpError) {
            super(msg);
            this.vastError = vastError;
            this.httpResponseCode = httpError;
        }

        public VastParsingException(final String msg, final int vastError, final int httpError, final IOException e) {
            super(msg, e);
            this.httpResponseCode = httpError;
            this.vastError = vastError;
        }
    }

}
