/*
 * Describes one cached file and its cleanup status: a ttl checked against a current time, display
 * and update timestamps that decide consumption, and a set of serve ids. Constructors chain to one
 * that assigns every field, defaulting missing timestamps to -1 and serve ids to an empty set. The
 * nested comparator orders assets for eviction, and the static helper totals byte sizes.
 */
package com.peltabex.android.marketing.internal.cache;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

public class Asset {
	public final String id;
	public long ttl;
	public final String file;
	public final long fileSize;
	public NullProofHashSet<String> serveIds;
	public long downloadTimestamp;
	public long lastUpdateTimestamp;
	public Long lastDisplayedTimestamp;
	

	/**
	 * Its add rejects null by returning false without storing it.
	 */
	static class NullProofHashSet<T> extends  HashSet<T> {
		@Override
		public boolean add(T t) {
			if (t == null) return false;
			return super.add(t);
		}
	}

	static long sumOfFileSizes(Collection<Asset> assets) {
		long sum = 0;
		
		for(Asset a: assets) {
			sum += a.fileSize;
		}
		
		return sum;
	}
	
	/**
	 * Timestamps start at -1 and the asset counts as never displayed.
	 */
	Asset(final String id, final long ttl, final String file, final long fileSize) {
		this(id, ttl, file, fileSize, -1, -1, null);
	}
	
	Asset(final String id, final long ttl, final String file, final long fileSize, final long downloadTimestamp, final long lastUpdateTimestamp, final Long lastDisplayedTimestamp) {
		this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, new NullProofHashSet<String>());
	}
	
	Asset(final String id, final long ttl, final String file, final long fileSize, final long downloadTimestamp, final long lastUpdateTimestamp, final Long lastDisplayedTimestamp, final String ...serveIds) {
		this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
		// Replaces the empty set made by the chained constructor; null entries are dropped by add.
		this.serveIds = new NullProofHashSet<String>();
		for(String serveId: serveIds) {
			this.serveIds.add(serveId);
		}
	}
	
	Asset(final String id, final long ttl, final String file, final long fileSize, final long downloadTimestamp, final long lastUpdateTimestamp, final Long lastDisplayedTimestamp, final NullProofHashSet<String> serveIds) {
		this.id = id;
		this.ttl = ttl;
		this.file = file;
		this.fileSize = fileSize;
		this.serveIds = serveIds;
		this.downloadTimestamp = downloadTimestamp;
		this.lastUpdateTimestamp = lastUpdateTimestamp;
		this.lastDisplayedTimestamp = lastDisplayedTimestamp;
	}

	@Override
	public String toString() {
		return "Asset{" +
				"id='" + id + '\'' +
				", ttl=" + ttl +
				", file='" + file + '\'' +
				", fileSize=" + fileSize +
				", serveIds=" + serveIds +
				", downloadTimestamp=" + downloadTimestamp +
				", lastUpdateTimestamp=" + lastUpdateTimestamp +
				", lastDisplayedTimestamp=" + lastDisplayedTimestamp +
				'}';
	}

	/**
	 * Mutable fields such as ttl, serveIds and the timestamps take part here and in hashCode, so
	 * an Asset must not change while it sits in a hashed set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Asset asset = (Asset) o;

		if (ttl != asset.ttl) return false;
		if (fileSize != asset.fileSize) return false;
		if (downloadTimestamp != asset.downloadTimestamp) return false;
		if (lastUpdateTimestamp != asset.lastUpdateTimestamp) return false;
		if (!id.equals(asset.id)) return false;
		if (!file.equals(asset.file)) return false;
		if (!serveIds.equals(asset.serveIds)) return false;
		return !(lastDisplayedTimestamp != null ? !lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp != null);

	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		// Folds each 64-bit long into an int by XORing its high and low halves.
		result = 31 * result + (int) (ttl ^ (ttl >>> 32));
		result = 31 * result + file.hashCode();
		result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
		result = 31 * result + serveIds.hashCode();
		result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
		result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
		result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
		return result;
	}

	File toFile(File cacheDir) {
		// Resolves under cacheDir by id, not by the file field.
		return new File(cacheDir, id);
	}
	
	/**
	 * An asset may be deleted before consumed only if it does not have a time to live.
	 */
	boolean mayDeleteBeforeConsumed() {
		// Negative values, which AssetList treats as never expiring, do not qualify.
		return ttl == 0;
	}

	boolean isConsumed() {
		// Displayed at 200 and updated at 150 is consumed; a later update at 250 makes it
		// unconsumed until shown again, and null never counts.
		return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
	}
	
	static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {

		@Override
		public int compare(Asset a, Asset b) {
			// Equal assets tie first; unequal assets with equal ttl and download time still
			// compare as 0.
			if (a.equals(b))
				return 0;
			
			// Smaller ttl sorts first, so it is evicted earlier.
			if (a.ttl == b.ttl) // if ttl are the same, use the oldest file first.
				return Long.compare(a.downloadTimestamp, b.downloadTimestamp);
			else
				return Long.compare(a.ttl, b.ttl);
		}
		
	}


}
