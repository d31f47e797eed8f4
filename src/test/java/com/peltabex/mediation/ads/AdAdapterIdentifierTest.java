/*
 * Pins how adapter identifiers parse from adapter or adapter:zone text, how adapter parameters are
 * built from a string map, and how integers map to GDPR states.
 */
package com.peltabex.mediation.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.gdpr.GdprState;

import org.junit.Test;

import java.util.HashMap;

public class AdAdapterIdentifierTest {

    @Test
    public void parsesAndFormatsAdapterAndZone() throws Exception {
        // "12:7" splits into adapter 12 and zone 7, prints back unchanged, and "12" equals the
        // zone-less constructor.
        AdAdapterIdentifier zoned = new AdAdapterIdentifier("12:7");
        assertEquals(12, zoned.adapterId);
        assertEquals(Integer.valueOf(7), zoned.zoneId);
        assertEquals("12:7", zoned.toString());
        assertEquals(new AdAdapterIdentifier(12), new AdAdapterIdentifier("12"));
    }

    /**
     * A non-numeric zone must throw; any exception type passes.
     */
    @Test(expected = Exception.class)
    public void refusesAMalformedId() throws Exception {
        new AdAdapterIdentifier("12:x");
    }

    @Test
    public void parametersTakeTheZonesAndTheAdId() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("t", "41");
        // The space after the comma must not stop parsing, giving zones 3 and 4.
        values.put("target_zone_ids", "3, 4");
        AdAdapterParameters parameters = AdAdapterParameters.createFromValues(values, null, null);
        assertEquals(41, parameters.id);
        assertArrayEquals(new int[] {3, 4}, parameters.zoneIds);
        values.remove("target_zone_ids");
        // Without the key the zone array is null, not empty.
        assertNull(AdAdapterParameters.createFromValues(values, null, null).zoneIds);
    }

    @Test
    public void gdprStateFromItsValue() {
        assertEquals(GdprState.GDPR_CONSENT_GIVEN, GdprState.fromValue(3));
        // An unmapped value such as 5 gives null rather than throwing.
        assertNull(GdprState.fromValue(5));
    }
}
