/*
 * Holds one ad adapter's configuration: a numeric id, the zones it targets, and three string maps
 * of raw values, beacons and end-card settings. createFromValues builds it from a raw value map.
 * equals, hashCode and toString cover all five fields, so instances can be compared or used as map
 * keys.
 */
package com.peltabex.mediation.data;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.Arrays;
import java.util.HashMap;

public class AdAdapterParameters {
    public final int id;
    public final int[] zoneIds;
    /**
     * Stored as given; equals and hashCode call methods on it, so it must be non-null.
     */
    public final HashMap<String, String> values;
    public final HashMap<String, String> endCard;
    public final HashMap<String, String> beacons;

    public AdAdapterParameters(int id, int[] zoneIds,
                               HashMap<String, String> values,
                               HashMap<String, String> beacons, HashMap<String, String> endCard) {
        this.id = id;
        this.zoneIds = zoneIds;
        this.values = values;

        // Missing beacon or end-card maps become empty ones, so a null input compares equal to an
        // empty map.
        this.beacons = (beacons != null) ? beacons : new HashMap<String, String>();
        this.endCard = (endCard != null) ? endCard : new HashMap<String, String>();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AdAdapterParameters that = (AdAdapterParameters) o;

        if (id != that.id)
            return false;
        // Arrays.equals compares contents and treats two null arrays as equal.
        if (!Arrays.equals(zoneIds, that.zoneIds))
            return false;
        if (!values.equals(that.values))
            return false;
        if (!beacons.equals(that.beacons))
            return false;
        return endCard.equals(that.endCard);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + Arrays.hashCode(zoneIds);
        result = 31 * result + values.hashCode();
        result = 31 * result + beacons.hashCode();
        result = 31 * result + endCard.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AdAdapterParameters{" +
                "id=" + id +
                ", zoneIds=" + Arrays.toString(zoneIds) +
                ", values=" + values +
                ", beacons=" + beacons +
                ", endCard=" + endCard +
                '}';
    }

    public static AdAdapterParameters createFromValues(HashMap<String, String> values, HashMap<String, String> beacons, HashMap<String, String> endCard) {
        int[] zoneIds;
        HashMapCaster caster = new HashMapCaster(values);
        zoneIds = caster.getIntArray("target_zone_ids");
        // An empty zone list is stored as null, so "no zones" has one form; Arrays.equals would
        // otherwise treat an empty array and null as different.
        if (zoneIds.length == 0) {
            zoneIds = null;
        }
        // The id is read from the value map under key t.
        return new AdAdapterParameters(caster.getInt("t"), zoneIds, values, beacons, endCard);
    }
}
