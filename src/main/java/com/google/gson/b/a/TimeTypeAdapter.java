package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for Time. Although this class appears stateless, it is not.
 * DateFormat captures its time zone and locale when it is created, which gives
 * this class state. DateFormat isn't thread safe either, so this class has
 * to synchronize its read and write methods.
 */
public final class TimeTypeAdapter extends TypeAdapter<Time> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked") // we use a runtime check to make sure the 'T's equal
        @Override public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Only the exact Time class matches; subclasses get null so Gson asks other factories.
            // Each call builds a new adapter with its own DateFormat.
            return typeToken.getRawType() == Time.class ? (TypeAdapter<T>) new TimeTypeAdapter() : null;
        }
    };

    /**
     * 12-hour clock with an AM/PM marker, so 14:05:09 is written as "02:05:09 PM". No date is
     * kept, and parsing yields that time on 1 January 1970 in the format's zone.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    /**
     * read and write go through the synchronized methods, so the single DateFormat is never used
     * by two threads at once.
     */
    @Override public Time read(JsonReader in) throws IOException {
        return readTime(in);
    }

    @Override public void write(JsonWriter out, Time value) throws IOException {
        writeTime(out, value);
    }

    public synchronized Time readTime(JsonReader in) throws IOException {
        // A JSON null is consumed and read as a null Time.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        try {
            Date date = format.parse(in.nextString());
            // The milliseconds depend on the format's time zone, which was fixed when this adapter
            // was built.
            return new Time(date.getTime());
        } catch (ParseException e) {
            // Unparseable text is rethrown wrapped in JsonSyntaxException, keeping the ParseException as cause.
            throw new JsonSyntaxException(e);
        }
    }

    public synchronized void writeTime(JsonWriter out, Time value) throws IOException {
        // A null Time is written as JSON null.
        out.value(value == null ? null : format.format(value));
    }
}
