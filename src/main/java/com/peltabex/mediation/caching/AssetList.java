/*
 * Keeps cached assets in a map keyed by asset id and derives views from it: expired assets
 * measured against a given time, consumed ones, those outside an id collection, a ttl-ordered
 * list, the id set and the total byte size. Copies share the same Asset objects, so a change made
 * to an asset through one list shows in the others.
 */
package com.peltabex.mediation.caching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetList extends HashMap<String, Asset> implements Cloneable{
    public AssetList() {
    }

    /**
     * Copies entry by entry and keeps each key as it was stored, rather than re-reading asset.id.
     */
    public AssetList(AssetList otherList) {
        for (String key : otherList.keySet()) {
            this.put(key, otherList.get(key));
        }
    }

    @Override
    public AssetList clone() {
        return new AssetList(this);
    }

    public void put(Asset asset) {
        this.put(asset.id, asset);
    }

    public void remove(Asset asset) {
        this.remove(asset.id);
    }

    public Set<Asset> getExpiredAssets(long t) {
        Set<Asset> set = new HashSet<>();
        for (String id : keySet()) {
            Asset a = get(id);
            // A negative ttl, such as -1 for unlimited, never counts; e.g. with t 1000, ttl 500 is
            // included and ttl 1500 is not.
            if(a.ttl >= 0 && a.ttl < t) {
                set.add(a);
            }
        }
        return set;
    }

    public AssetList onlyExpired(long time) {
        AssetList set = new AssetList();
        for (String id : keySet()) {
            Asset a = get(id);
            if(a.ttl >= 0 && a.ttl < time) {
                set.put(a);
            }
        }
        return set;
    }

    public AssetList onlyConsumed() {
        AssetList set = new AssetList();
        for (String id : keySet()) {
            Asset a = get(id);
            if(a.isConsumed()) {
                set.put(a);
            }
        }
        return set;
    }

    /**
     * Keeps the assets whose ids are absent from the collection; a null or empty collection
     * returns this same list rather than a copy.
     */
    public AssetList filter(Collection<String> ids) {
        if (ids == null || ids.size() == 0) {
            return this;
        }
        AssetList filteredSet = new AssetList();
        for (String id : keySet()) {
            if (!ids.contains(id)) {
                filteredSet.put(this.get(id));
            }
        }
        return filteredSet;
    }

    public List<Asset> sort() {
        ArrayList<Asset> unclearedAssets = new ArrayList<>(values());
        Collections.sort(unclearedAssets, new Asset.sortByShortestTtlOrOldestFile());
        return unclearedAssets;
    }

    public Set<String> getAllFilenamesOnDisk() {
        Set<String> ids = new HashSet<>();
        for (String id : this.keySet()) {
            ids.add(get(id).id);
        }
        return ids;
    }

    /**
     * Sum of fileSize over every asset; an empty list gives 0.
     */
    public long getDiskUsage() {
        long t = 0;
        for (String id : keySet()) {
            t += get(id).fileSize;
        }
        return t;
    }
}
