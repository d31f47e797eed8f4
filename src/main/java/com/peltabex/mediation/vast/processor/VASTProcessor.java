/*
 * process parses the given XML and, while the first Ad is a Wrapper, downloads the next document
 * and loops; an InLine ad goes to buildModel, which asks the media picker whether any file plays
 * before it stores the model. The processor keeps state between calls: each process clears the
 * model first, so getModel reflects only the latest call. One deadline, fixed when process starts,
 * bounds every download of that call together.
 */
package com.peltabex.mediation.vast.processor;

import android.content.Context;

import com.peltabex.mediation.vast.model.VASTMediaFile;
import com.peltabex.mediation.vast.model.VASTModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document into a VASTModel: a Wrapper ad's VASTAdTagURI is followed (at most five
 * wrappers, all within the processing timeout) to an InLine ad, whose MediaFiles make the model.
 * process returns 0, or the VAST error code: 100 the XML cannot be parsed, 101 it fails
 * validation, 300 a wrapper's tag cannot be loaded, 301 the timeout ran out while following
 * wrappers, 302 too many wrappers, 303 no ad, 403 no media file the picker can play.
 */
public class VASTProcessor {
    /**
     * Five wrapper documents are followed; a wrapper found in the fifth downloaded document
     * returns 302.
     */
    private static final int MAX_WRAPPERS = 5;

    private final VASTMediaPicker mediaPicker;
    private VASTModel model;

    public VASTProcessor(VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    /** The model of the last successful process, or null. */
    public VASTModel getModel() {
        return model;
    }

    public int process(Context context, String xml, boolean validate, long timeoutMillis) {
        // Cleared first so that a failed call never leaves an earlier call's model visible.
        model = null;
        // The deadline is absolute: a 5000 ms timeout starting at time 1000 gives 6000, shared by
        // every wrapper download.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        String document = xml;
        // wrappers counts the documents downloaded so far; the loop ends only by returning.
        for (int wrappers = 0; ; wrappers++) {
            Element vast;
            try {
                vast = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(document))).getDocumentElement();
            } catch (Exception e) {
                // Any parse failure, including a downloaded body that is not XML, gives 100.
                return 100;
            }
            if (validate && !isValid(vast)) {
                return 101;
            }
            // child looks only at direct children and takes the first match, so only the first Ad
            // is used, and InLine is chosen over Wrapper when one Ad holds both.
            Element ad = child(vast, "Ad");
            Element inLine = ad != null ? child(ad, "InLine") : null;
            Element wrapper = ad != null ? child(ad, "Wrapper") : null;
            if (inLine != null) {
                return buildModel(inLine);
            }
            if (wrapper == null) {
                return 303;
            }
            if (wrappers == MAX_WRAPPERS) {
                return 302;
            }
            NodeList tags = wrapper.getElementsByTagName("VASTAdTagURI");
            // A wrapper with no VASTAdTagURI gives "", which new URL rejects with a
            // MalformedURLException, an IOException, so the call returns 300.
            String tagUri = tags.getLength() > 0 ? tags.item(0).getTextContent().trim() : "";
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                return 301;
            }
            try {
                // The timeouts take an int, so the remaining time is capped, e.g. 3,000,000,000 ms
                // becomes 2,147,483,647. Connect and read each get this whole budget, so one load
                // can run past the deadline, which the check below catches.
                document = load(tagUri, (int) Math.min(remaining, Integer.MAX_VALUE));
            } catch (SocketTimeoutException e) {
                return 301;
            } catch (IOException | IllegalArgumentException e) {
                return 300;
            }
            // Catches a load that succeeded but overran the deadline, for example through slow
            // reads that each stayed under the read timeout.
            if (System.currentTimeMillis() > deadline) {
                return 301;
            }
        }
    }

    private int buildModel(Element inLine) {
        List<VASTMediaFile> mediaFiles = new ArrayList<VASTMediaFile>();
        // getElementsByTagName searches all descendants in document order, so MediaFiles nested at
        // any depth under InLine are collected.
        NodeList files = inLine.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            mediaFiles.add(new VASTMediaFile(file.getTextContent().trim(), file.getAttribute("delivery"),
                    file.getAttribute("type"), number(file, "width"), number(file, "height"), number(file, "bitrate")));
        }
        // The picker only decides success or 403; the model stores every file, not the one picked.
        if (mediaPicker.pickVideo(mediaFiles) == null) {
            return 403;
        }
        model = new VASTModel(mediaFiles);
        return 0;
    }

    /**
     * The structure VAST requires of what is used here: a VAST root with a version, each Ad an
     * InLine or a Wrapper, each MediaFile with its delivery, type, width and height.
     */
    private static boolean isValid(Element vast) {
        // getAttribute returns "" for an absent attribute, so isEmpty rejects a missing version as
        // well as an empty one.
        if (!"VAST".equals(vast.getTagName()) || vast.getAttribute("version").isEmpty()) {
            return false;
        }
        // Unlike process, which reads only the first direct Ad, this checks every Ad in the
        // document, nested ones included.
        NodeList ads = vast.getElementsByTagName("Ad");
        for (int i = 0; i < ads.getLength(); i++) {
            Element ad = (Element) ads.item(i);
            if (child(ad, "InLine") == null && child(ad, "Wrapper") == null) {
                return false;
            }
        }
        NodeList files = vast.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            // bitrate is not required; a missing one becomes 0 through number.
            for (String attribute : new String[] {"delivery", "type", "width", "height"}) {
                if (file.getAttribute(attribute).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text, comment and whitespace nodes fail the instanceof test and are skipped.
            if (node instanceof Element && name.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static int number(Element element, String attribute) {
        try {
            // An absent attribute reads as "", which fails parsing and gives 0, as does a value
            // like "640px".
            return Integer.parseInt(element.getAttribute(attribute).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String load(String tagUri, int timeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(tagUri).openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            // Any status but 200 is thrown as an IOException, which process turns into 300.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("VAST tag returned " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            // Bytes are gathered before decoding so a multibyte character split across two reads
            // decodes whole; UTF-8 is used whatever charset the response names.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on success and on failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
