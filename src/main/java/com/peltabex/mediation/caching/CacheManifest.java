/*
 * Converts the cache's asset list to and from a JSON manifest. serializeManifest writes an object
 * holding a "version" number and an "assets" array, and deserializeManifest reads that shape back
 * through readAsset, one asset object at a time. Reading is all-or-nothing: any of these yields an
 * empty AssetList instead of a partial one: a version other than MANIFEST_VERSION, a missing
 * version, an unknown asset field, an incomplete asset, or a token of the wrong type. The field
 * names written by the serializer match the names the reader accepts, so a manifest saved here
 * reads back under the same MANIFEST_VERSION.
 */
package com.peltabex.mediation.caching;

import android.util.JsonReader;
import android.util.Log;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManifest {

    /**
     * Written into every manifest and compared with the stored "version" on read, so changing it
     * makes every manifest saved under the old value load as empty.
     */
    public static int MANIFEST_VERSION = 1;

    private static final String TAG = "Cache - CacheManifest";

    /**
     * Marks a manifest that must be thrown away; deserializeManifest catches it and returns an
     * empty list.
     */
    public static class ManifestException extends Exception {

        public ManifestException() {
            super();
        }

        public ManifestException(Exception e) {
            super(e);
        }
    }

    /**
     * Deserialize manifest stored in inputStream into an AssetList object
     */
    public AssetList deserializeManifest(InputStream inputStream) {

        // Filled as assets are read, but returned only if a matching version was also seen.
        AssetList assets = new AssetList();
        JsonReader reader;
        // Stays false if the manifest has no "version" key, which makes the final return empty
        // even when assets were read.
        boolean versionValid = false;
        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // A top level that is not an object makes JsonReader throw IllegalStateException here,
            // which leads to the empty-list return.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Keys may come in any order, so assets can be parsed before the version is known;
                // that is why the version is checked both here and at the final return.
                if (name.equals("version")) {
                    int mVersion = reader.nextInt();
                    if (mVersion != MANIFEST_VERSION) {
                        //we should not read this manifest using the current algorithm so throw it out and cache nothing
                        Log.d(TAG, "Cache manifest version mismatch.  Expected: " + MANIFEST_VERSION + " found: " + mVersion);
                        throw new ManifestException();
                    } else {
                        versionValid = true;
                    }
                } else if (name.equals("assets")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // An asset that fails validation throws ManifestException out of this
                        // loop, so one bad entry discards the whole manifest.
                        Asset asset = readAsset(reader);
                        assets.put(asset.id, asset);
                    }
                    reader.endArray();
                } else {
                    // Unknown top-level keys are skipped, unlike unknown asset keys, which
                    // readAsset rejects.
                    reader.skipValue();
                }
            }
        } catch (IOException | ManifestException | IllegalStateException e) {
            FuseLog.w(TAG, "Could not read manifest file", e);
            return new AssetList(); //something bad happened, start over with an empty asset list
        }

        // Example: {"assets":[...]} with no version returns an empty list;
        // {"version":1,"assets":[...]} returns the assets when MANIFEST_VERSION is 1.
        return versionValid ? assets : new AssetList();
    }

    /**
     * Read in available assets from cache manifest file.
     */
    private Asset readAsset(JsonReader reader) throws ManifestException, IOException {
        try {
            reader.beginObject();

            String id = null;
            // -2 and -1 mark values that were never read. The check below rejects a ttl of -2 or
            // lower and a size below 0, so a stored ttl of -1 and a size of 0 are still accepted.
            long ttl = -2;
            String file = null;
            long size = -1;
            boolean wasPrecached = false;
            // Boxed so that a missing key stays null. The download and update timestamps are
            // required, while lastDisplayedTimestamp may stay null and is passed on as it is.
            Long downloadTimestamp = null;
            Long lastUpdateTimestamp = null;
            Long lastDisplayedTimestamp = null;
            Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    size = reader.nextLong();
                } else if (name.equals("wasPrecached")) {
                    wasPrecached = reader.nextBoolean();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        String sid = reader.nextString();
                        serveIds.add(sid);
                    }
                    reader.endArray();
                } else {
                    // Any field name not listed above fails the asset, and with it the whole
                    // manifest.
                    throw new ManifestException();
                }
            }
            reader.endObject();

            // Reject entries without id, file or the download and update timestamps, or whose ttl
            // or size was never set or is out of range.
            if (StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(file) || ttl <= -2 || size < 0
                    || downloadTimestamp == null || lastUpdateTimestamp == null) {
                throw new ManifestException();
            }

            return new Asset(id, ttl, file, size, wasPrecached, downloadTimestamp.longValue(), lastUpdateTimestamp.longValue(), lastDisplayedTimestamp, serveIds);

        } catch (IllegalStateException ex) {
            throw new ManifestException(ex);
        }
    }

    /**
     * Serialize a list of assets into a JSON Object
     */
    public String serializeManifest(AssetList assets) {
        // Stays null, and is returned as null, if building the JSON throws.
        String serialized = null;
        try {
            JSONObject assetManifest = new JSONObject();
            assetManifest.put("version", MANIFEST_VERSION);
            JSONArray assetManifestArray = new JSONArray();

            for (String key : assets.keySet()) {
                Asset asset = assets.get(key);
                JSONObject assetObj = new JSONObject();
                // The id is taken from the list key, not from asset.id.
                assetObj.put("id", key);
                assetObj.put("ttl", asset.ttl);
                assetObj.put("file", asset.file);
                assetObj.put("filesize", asset.fileSize);
                assetObj.put("wasPrecached", asset.wasPrecached);
                // Null or empty serveIds are written as an empty array, so the field is always
                // present as an array.
                if (null != asset.serveIds && asset.serveIds.size() > 0) {
                    assetObj.put("serveIds", new JSONArray(asset.serveIds));
                } else {
                    assetObj.put("serveIds", new JSONArray());
                }
                assetObj.put("downloadTimestamp", asset.downloadTimestamp);
                assetObj.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
                assetObj.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);

                assetManifestArray.put(assetObj);
            }

            assetManifest.put("assets", assetManifestArray);
            serialized = assetManifest.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return serialized;
    }
}
