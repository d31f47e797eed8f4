/*
 * Static stream helpers: toString decodes a whole InputStream by wrapping it in an
 * InputStreamReader and pumping chars through copy and copyLarge into a StringBuilderWriter, 4096
 * chars at a time. LINE_SEPARATOR is fixed once when the class loads.
 */
package org.apache.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

public class IOUtils {
    public static final char DIR_SEPARATOR = File.separatorChar;
    public static final String LINE_SEPARATOR;

    static {
        // Captures the line separator that println writes, so LINE_SEPARATOR matches the
        // platform's line ending.
        StringBuilderWriter sw = new StringBuilderWriter(4);
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        LINE_SEPARATOR = sw.toString();
        pw.close();
    }

    public static String toString(InputStream in) throws IOException {
        // Uses the JVM default charset, so the same bytes can decode differently between devices;
        // toString(in, charset) gives a fixed decoding.
        return toString(in, Charset.defaultCharset());
    }

    public static String toString(InputStream in, Charset charset) throws IOException {
        StringBuilderWriter sw = new StringBuilderWriter();
        copy(in, sw, charset);
        return sw.toString();
    }

    public static void write(byte[] data, OutputStream output) throws IOException {
        // A null array writes nothing instead of failing.
        if (data != null) {
            output.write(data);
        }

    }

    public static void copy(InputStream input, Writer output, Charset charset) throws IOException {
        // Charsets.toCharset turns a null charset into the default one. The reader is not closed
        // here, so the caller's stream stays open.
        InputStreamReader in = new InputStreamReader(input, Charsets.toCharset(charset));
        copy(in, output);
    }

    /**
     * Returns -1 when more than Integer.MAX_VALUE chars were copied; use copyLarge for the full
     * long count.
     */
    public static int copy(Reader input, Writer output) throws IOException {
        long count = copyLarge(input, output);
        return count > Integer.MAX_VALUE?-1:(int)count;
    }

    public static long copyLarge(Reader input, Writer output) throws IOException {
        // A fresh 4096-char buffer per call; pass your own to the three-argument form to reuse
        // one.
        return copyLarge(input, output, new char[4096]);
    }

    public static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0L;

        int n;
        while(-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            // count is a long so copies past 2^31-1 chars are counted exactly; e.g. 3,000,000,000
            // chars return that number here, while copy reports -1.
            count += n;
        }

        return count;
    }
}
