/*
 * Holds cached assets keyed by id and derives views: expired or consumed subsets, a copy without
 * excluded ids, an eviction-ordered list, and totals of ids and bytes. Views share the same Asset
 * objects, so changing one through a view changes it here.
 */
package com.peltabex.android.marketing.internal.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetList extends HashMap<String, Asset> implements Cloneable {

	AssetList() {
	}
	
	/**
	 * Shallow copy that shares the Asset instances.
	 */
	private AssetList(AssetList l) {
		for(String f: l.keySet()) {
			put(f, l.get(f));
		}
		
	}
	
	@Override
	public AssetList clone() {
		return new AssetList(this);
	}

	public void put(Asset a) {
		put(a.id, a);
	}
	
	public void remove(Asset a) {
		remove(a.id);
	}
	
	public Set<Asset> getExpiredAssets(final long currentTime) {
		final Set<Asset> setNames = new HashSet<Asset>();

		for (String fileName: keySet()) {
			Asset e = get(fileName);
			// Ttl 100 at time 150 has expired; a negative ttl never expires.
			if (e.ttl >= 0 && e.ttl < currentTime)
				setNames.add(e);
		}
		
		return setNames;
	}
	
	public AssetList onlyExpired(final long currentTime) {
		final AssetList assets = new AssetList();

		for (String fileId: keySet()) {
			Asset e = get(fileId);
			if (e.ttl >= 0 && e.ttl < currentTime)
				assets.put(e);
		}
		
		return assets;
	}
	
	public AssetList onlyConsumed() {
		final AssetList assets = new AssetList();

		for (String fileId: keySet()) {
			Asset e = get(fileId);
			if (e.isConsumed())
				assets.put(e);
		}
		
		return assets;
	}
	
	public AssetList filter(Collection<String> filter) {
		// Returns this map itself, not a copy.
		if (filter == null || filter.size() == 0)
			return this;

		final AssetList assets = new AssetList();
		for (String fileId: keySet()) {
			// The filter lists ids to exclude.
			if (!filter.contains(fileId)) {
				Asset cf = get(fileId);
				assets.put(cf);
			}
		}

		return assets;
	}
	
	public List<Asset> sort() {
		List<Asset> list = new ArrayList<Asset>(values());
		Collections.sort(list, new Asset.sortByShortestTtlOrOldestFile());
		return list;
	}
	
	public Set<String> getAllFilenamesOnDisk() {
		Set<String> set = new HashSet<String>();
		for (String fileId: keySet()) {
			set.add(get(fileId).id);
		}
		return set;
	}

	public long getDiskUsage() {
		long bytes = 0;
		for (String fileId: keySet()) {
			bytes += get(fileId).fileSize;
		}
		return bytes;
	}

}
