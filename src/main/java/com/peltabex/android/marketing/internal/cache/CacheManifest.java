/*
 * Turns the cache's asset list into a versioned JSON manifest and back. serializeManifest writes
 * one object holding a version number and an array of asset objects. deserializeManifest streams
 * the same shape with JsonReader and passes each array element to readAsset. A version mismatch,
 * an unknown asset field or an asset with required fields missing raises ManifestException, while
 * a manifest with no version entry yields an empty list.
 */
package com.peltabex.android.marketing.internal.cache;

import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheManifest {

    /**
     * Written as "version" and compared on every read, so changing it makes each older manifest
     * fail to load.
     */
    private static int MANIFEST_VERSION = 1;

    String serializeManifest(AssetList assets) throws JSONException {
        // {version, assets: [{id, ttl, file, filesize, serveIds, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp}]}
        JSONObject manifest = new JSONObject();
        manifest.put("version", MANIFEST_VERSION);

        JSONArray assetArray = new JSONArray();
        // The map key is written as "id"; readAsset reads it back into asset.id, which
        // deserializeManifest then uses as the key, so keys survive a round trip.
        for (String key : assets.keySet()) {
            Asset asset = assets.get(key);

            JSONObject assetObject = new JSONObject();
            assetObject.put("id", key);
            assetObject.put("ttl", asset.ttl);
            assetObject.put("file", asset.file);
            assetObject.put("filesize", asset.fileSize);

            // The field is always an array, even when empty, because readAsset calls beginArray on
            // any "serveIds" value it meets.
            if ((asset.serveIds != null) && (asset.serveIds.size() > 0)) {
                assetObject.put("serveIds", new JSONArray(asset.serveIds));
            } else {
                assetObject.put("serveIds", new JSONArray());
            }

            assetObject.put("downloadTimestamp", asset.downloadTimestamp);
            assetObject.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
            // For an asset never shown this is null, and org.json drops a key put with a null
            // value, so the field is absent and readAsset leaves it null.
            assetObject.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);

            assetArray.put(assetObject);
        }
        manifest.put("assets", assetArray);

        return manifest.toString();
    }

    @SuppressWarnings("resource")
    AssetList deserializeManifest(InputStream manifest) throws ManifestException, IOException {
        AssetList assets = new AssetList();
        // The reader is not closed here; the stream stays with the caller, and loadSavedManifest
        // closes it.
        JsonReader reader = new JsonReader(new InputStreamReader(manifest, "UTF-8"));

        reader.beginObject();

        // "version" may come before or after "assets": assets are parsed either way but returned
        // only once a matching version has been seen.
        boolean validVersion = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("version")) {
                int version = reader.nextInt();
                if (version != MANIFEST_VERSION) {
                    throw new ManifestException("Cache manifest version mismatch. "
                            + "expected: " + MANIFEST_VERSION + " found: " + version);
                }
                validVersion = true;
            } else if (name.equals("assets")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Asset asset = readAsset(reader);
                    assets.put(asset.id, asset);
                }
                reader.endArray();
            }
        }

        if (validVersion) {
            return assets;
        } else {
            return new AssetList();
        }
    }

    private Asset readAsset(JsonReader reader) throws ManifestException, IOException {
        String id = null;
        String file = null;
        // -2 marks a ttl that was never read, since -1 is the cache's never-expire value; -1
        // likewise marks a missing filesize.
        long ttl = -2;
        long filesize = -1;
        Long downloadTimestamp = null;
        Long lastUpdateTimestamp = null;
        Long lastDisplayedTimestamp = null;
        Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<String>();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    filesize = reader.nextLong();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    throw new ManifestException("An unexpected field was found in the cache manifest");
                }
            }
            reader.endObject();

            // For example, an entry with ttl -1 and filesize 0 passes, but one with no "ttl" keeps
            // -2 and is rejected.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(file) || (ttl <= -2) || (filesize < 0)) {
                throw new ManifestException("Invalid cache manifest.  id=" + id
                                + " file=" + file + " ttl=" + ttl + " fileSize=" + filesize);
            }

            return new Asset(id, ttl, file, filesize, downloadTimestamp.longValue(),
                    lastUpdateTimestamp.longValue(), lastDisplayedTimestamp, serveIds);
        } catch (IllegalStateException e) {
            throw new ManifestException(e);
        }
    }

    /**
     * loadSavedManifest catches this and falls back to an empty asset list.
     */
    static class ManifestException extends Exception {
        ManifestException(Exception e) {
            super(e);
        }

        ManifestException(String message) {
            super(message);
        }
    }
}
