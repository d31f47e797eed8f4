/*
 * Checks a Gson type adapter for java.sql.Time: a time is written as quoted twelve-hour text and
 * read back to an equal value, JSON null passes through both ways, and text that does not parse
 * raises JsonSyntaxException.
 */
package com.google.gson.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.sql.Time;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

public class TimeAdapterTest {

    /**
     * Shared instance with the adapter factory and serializeNulls, so writing a null Time gives
     * the literal null instead of being skipped.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(TimeTypeAdapter.FACTORY).serializeNulls().create();

    @Test
    public void writesTwelveHourTimeAndReadsItBack() {
        Locale saved = Locale.getDefault();
        // The AM/PM text depends on the default locale, so the test pins it to US and the finally
        // block restores the saved one for later tests.
        Locale.setDefault(Locale.US);
        try {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes every field, milliseconds included, so the built Time holds whole
            // seconds only and can equal what parsing the text returns.
            calendar.clear();
            calendar.set(1970, Calendar.JANUARY, 1, 14, 5, 9);
            Time time = new Time(calendar.getTimeInMillis());
            String json = new GsonBuilder().registerTypeAdapterFactory(TimeTypeAdapter.FACTORY).create().toJson(time);
            assertEquals("\"02:05:09 PM\"", json);
            assertEquals(time, gson.fromJson(json, Time.class));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void nullBothWays() {
        assertEquals("null", gson.toJson(null, Time.class));
        assertNull(gson.fromJson("null", Time.class));
    }

    @Test(expected = JsonSyntaxException.class)
    public void unparseableTextIsRefused() {
        gson.fromJson("\"teatime\"", Time.class);
    }
}
