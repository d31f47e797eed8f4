/*
 * Runs the VAST tag parser task synchronously, calling doInBackground on the test thread against
 * loopback tags. The tags are an inline tag, a wrapper that points to it, a tag whose video path
 * is unregistered, and a truncated document. Listener callbacks go into a blocking queue, and next
 * waits up to 10 s for each one, so each assertion consumes one callback.
 */
package com.peltabex.mediation.caching.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peltabex.mediation.LoopbackServer;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VastTagParserTaskTest {

    private final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
    private LoopbackServer server;
    private VastTagParserTask task;

    @Before
    public void start() throws Exception {
        server = new LoopbackServer().put("/video.mp4", "0123456789abcdef");
        server.put("/tag.xml", server.inlineVast("/video.mp4"))
                .put("/wrapper.xml", server.wrapperVast("/tag.xml"))
                .put("/gone.xml", server.inlineVast("/gone.mp4"))
                .put("/broken.xml", "<VAST version=\"3.0\"><Ad>");
        task = new VastTagParserTask(RuntimeEnvironment.getApplication(),
                new CacheableVastObjectFactory(new DefaultMediaPicker(RuntimeEnvironment.getApplication())),
                new VastTagParserTask.Listener() {
                    @Override
                    public void onTagParsed(CacheableVastObject cacheableVastObject) {
                        heard.add(cacheableVastObject);
                    }

                    @Override
                    public void onParsingError(int vastErrorCode, int httpResponseCode, ModelParsingInfo info) {
                        heard.add(vastErrorCode + "/" + httpResponseCode + " " + info.serveId);
                    }
                });
    }

    @After
    public void stop() {
        server.close();
    }

    private static ModelParsingInfo info(String xmlOrUrl, String serveId) {
        // The first argument is either VAST XML or a tag URL; the rest give provider 7, zone 3,
        // serve id and campaign 11.
        return new ModelParsingInfo(xmlOrUrl, true, 5000, 7, new int[] {3}, serveId, 11, 3600, false, null, null, 5);
    }

    private Object next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void inlineXmlAndTagUrlGiveTheCacheableObject() throws Exception {
        task.doInBackground(List.of(info(server.inlineVast("/video.mp4"), "inline")));
        CacheableVastObject inline = (CacheableVastObject) next();
        // The size of 16 comes from the HEAD reply's Content-Length, the file name from the last
        // path segment, and 200 is the HEAD status.
        assertEquals(16, inline.fileSize);
        assertEquals("video.mp4", inline.filename);
        assertEquals("inline", inline.serveId);
        assertEquals(200, inline.headRequestStatusCode);

        // The wrapper is followed to the inline tag, so the result carries the video URL and keeps
        // provider 7.
        task.doInBackground(List.of(info(server.url("/wrapper.xml"), "wrapped")));
        CacheableVastObject wrapped = (CacheableVastObject) next();
        assertEquals(server.url("/video.mp4"), wrapped.videoUrl.toString());
        assertEquals(7, wrapped.providerId);
    }

    @Test
    public void eachFailureGivesOneCallbackWithItsCode() throws Exception {
        task.doInBackground(List.of(info(server.url("/gone.xml"), "gone")));
        // A video whose HEAD request returns 404 gives VAST error 401 and HTTP code 404.
        assertEquals("401/404 gone", next());
        task.doInBackground(List.of(info("<VAST version=\"3.0\"><Ad><InLine><Creatives/></InLine></Ad></VAST>", "empty")));
        // A tag with no media files gives 403, with 0 as the HTTP code.
        assertEquals("403/0 empty", next());
        task.doInBackground(List.of(info(server.url("/broken.xml"), "broken")));
        // A truncated document gives 100.
        assertEquals("100/0 broken", next());
        task.doInBackground(List.of(info(server.url("/nothing.xml"), "unloadable")));
        // A tag URL the server answers with 404 gives 100 with an HTTP code of -1.
        assertEquals("100/-1 unloadable", next());
        // Nothing further arrives within 300 ms, so each failure gave exactly one callback.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }
}
