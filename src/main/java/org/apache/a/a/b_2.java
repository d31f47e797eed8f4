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

public class b_2 {
    public static final char a = File.separatorChar;
    public static final String b;

    static {
        // Captures the line separator that println writes, so b matches the platform's line
        // ending.
        StringBuilderWriter sw = new StringBuilderWriter(4);
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        b = sw.toString();
        pw.close();
    }

    public static String a(InputStream in) throws IOException {
        return a(in, Charset.defaultCharset());
    }

    public static String a(InputStream in, Charset charset) throws IOException {
        StringBuilderWriter sw = new StringBuilderWriter();
        a(in, sw, charset);
        return sw.toString();
    }

    public static void a(byte[] data, OutputStream output) throws IOException {
        // A null array writes nothing and does not throw.
        if (data != null) {
            output.write(data);
        }

    }

    public static void a(InputStream input, Writer output, Charset charset) throws IOException {
        InputStreamReader in = new InputStreamReader(input, Charsets.toCharset(charset));
        a(in, output);
    }

    /**
     * Returns -1 when more than Integer.MAX_VALUE chars were copied; use b for the full long
     * count.
     */
    public static int a(Reader input, Writer output) throws IOException {
        long count = b(input, output);
        return count > 2147483647L?-1:(int)count;
    }

    public static long b(Reader input, Writer output) throws IOException {
        return a(input, output, new char[4096]);
    }

    /**
     * Copies in chunks up to the buffer length until read returns -1. Neither stream is closed or
     * flushed, which is left to the caller.
     */
    public static long a(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0L;

        int n;
        while(-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += (long)n;
        }

        return count;
    }
}
