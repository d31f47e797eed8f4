/*
 * Names an ad adapter by an integer id plus an optional zone id, parsed from "adapter" or
 * "adapter:zone" strings, with value equality so instances can key hash maps.
 */
package com.peltabex.mediation.ads;

import java.util.Locale;

/**
 * 
 * Identifies an adapter by its adapter id and an optional zone id.
 * 
 */
public class AdAdapterIdentifier {
	public final int adapterId;
	public final Integer zoneId;

	/**
	 * "42" gives 42 with a null zone, and "42:7" gives 42 and 7. "42:" splits to one element, so
	 * ids[1] throws and the error is wrapped, and "a:7" is wrapped too. A null id throws
	 * NullPointerException unwrapped, and "1:2:3" ignores the third part.
	 */
	public AdAdapterIdentifier(String id) throws Exception {
		try {
			if (id.contains(":")) {
				String[] ids = id.split(":");
				adapterId = Integer.parseInt(ids[0]);
				zoneId = Integer.parseInt(ids[1]);
			} else {
				adapterId = Integer.parseInt(id);
				zoneId = null;
			}
		} catch (NumberFormatException nfe) {
			throw new Exception(nfe);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			throw new Exception(aioobe);
		}
	}

	public AdAdapterIdentifier(int adapterId, Integer zoneId) {
		this.adapterId = adapterId;
		this.zoneId = zoneId;
	}

	public AdAdapterIdentifier(int adapterId) {
		this(adapterId, null);
	}

	@Override
	public String toString() {
		// The output uses the same formats that the string constructor parses.
		return zoneId == null ? Integer.toString(adapterId) : String.format(Locale.getDefault(), "%d:%d", adapterId, zoneId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AdAdapterIdentifier that = (AdAdapterIdentifier) o;

		if (adapterId != that.adapterId)
			return false;
		// A null zone equals only another null zone, matching hashCode's use of 0 for a null zone.
		return zoneId != null ? zoneId.equals(that.zoneId) : that.zoneId == null;

	}

	@Override
	public int hashCode() {
		int result = adapterId;
		result = 31 * result + (zoneId != null ? zoneId.hashCode() : 0);
		return result;
	}
}
