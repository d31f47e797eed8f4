/*
 * Resolves a batch of VAST tags into cacheable video entries in the background. Each
 * ModelParsingInfo becomes one task on a fixed pool of three threads. The task fetches the tag
 * when it is a valid URL or uses it as inline XML otherwise, parses it into a VASTModel, then
 * passes the model to the factory for the HEAD check. Results and failures reach the listener from
 * the worker threads, so its callbacks can run concurrently. Each failing step reports its own
 * error and stops the task, so a tag that runs to the end yields either onTagParsed or
 * onParsingError.
 */
package com.peltabex.mediation.caching.vast;

import android.content.Context;
import android.webkit.URLUtil;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTProcessor;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastTagParserTask {
    private final ExecutorService mThreadPool;
    private final Context mContext;
    private final Listener mListener;
    private final CacheableVastObjectFactory mCacheableVastObjectFactory;

    public interface Listener {
        void onTagParsed(final CacheableVastObject cacheableVastObject);

        /**
         * vastErrorCode comes from the processor status, the fetch failure (100) or the factory;
         * httpResponseCode is 0 for parse failures and -1 when no HTTP response was read.
         */
        void onParsingError(int vastErrorCode, int httpResponseCode, final ModelParsingInfo info);
    }

    public VastTagParserTask(final Context context, final CacheableVastObjectFactory cacheableVastObjectFactory, final Listener listener) {
        this.mContext = context;
        this.mListener = listener;
        // The pool size is fixed, so at most three tags are processed at once and the rest wait in
        // its queue.
        this.mThreadPool = Executors.newFixedThreadPool(3);
        this.mCacheableVastObjectFactory = cacheableVastObjectFactory;
    }

    /**
     * Returns right after queuing and does not wait for any task to finish.
     */
    public void doInBackground(final List<ModelParsingInfo> modelParsingInfoList) {
        for (ModelParsingInfo info : modelParsingInfoList) {
            mThreadPool.submit(new ProcessorRunnable(info));
        }
    }

    private class ProcessorRunnable implements Runnable {
        private final ModelParsingInfo info;

        public ProcessorRunnable(final ModelParsingInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            String xml;
            // A string that is not a valid URL is taken to be the XML itself.
            if (URLUtil.isValidUrl(info.xmlOrUrl)) {
                xml = loadVastXmlFromUrl(info);
                // A tag that could not be loaded has already been reported.
                if (xml == null) {
                    return;
                }
            } else {
                xml = info.xmlOrUrl;
            }

            VASTModel model = loadModelFromXml(xml, info);

            if (model == null) {
                return;
            }

            try {
                CacheableVastObject obj = mCacheableVastObjectFactory.getCacheableObject(model, info);
                mListener.onTagParsed(obj);
            } catch (CacheableVastObjectFactory.VastParsingException e) {
                mListener.onParsingError(e.vastError, e.httpResponseCode, info);
            }
        }
    }

    private VASTModel loadModelFromXml(final String xml, final ModelParsingInfo info) {

        VASTProcessor processor;
        // A new picker and processor per call keep the pool threads from sharing processor state.
        DefaultMediaPicker mediaPicker = new DefaultMediaPicker(mContext);
        processor = new VASTProcessor(mediaPicker);
        int status = processor.process(mContext, xml, info.shouldValidateSchema, info.processingTimeout);
        // Only status 0 counts as success; any other status is forwarded as the VAST error code
        // with HTTP code 0.
        if (status == 0) {
            return processor.getModel();
        }

        mListener.onParsingError(status, 0, info);
        return null;
    }

    private String loadVastXmlFromUrl(final ModelParsingInfo info) {
        StringBuffer response = null;
        BufferedReader in = null;
        try {
            URL url = new URL(info.xmlOrUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));

            String inputLine;
            response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
                // readLine strips line endings, so each line gets the platform separator back, and
                // a non-empty result ends with one.
                response.append(System.getProperty("line.separator"));
            }
        } catch (Exception e) {
            // Any failure while fetching becomes VAST error 100 with HTTP code -1. The null
            // returned tells run() to stop, so the info gets no second callback.
            mListener.onParsingError(100, -1, info);
            return null;
        } finally {
            // Close failures are ignored because by then the text has been read or the error has
            // been reported.
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }

        // response is non-null here, since the catch block returns before reaching this line.
        return response.toString();
    }
}
