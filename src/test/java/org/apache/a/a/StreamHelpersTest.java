/*
 * Checks three IOUtils helpers in this package: decoding a byte stream with a given charset or the
 * default one when null, writing a byte array while ignoring null, and copying a reader to a
 * writer while returning the number of characters copied.
 */
package org.apache.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StreamHelpersTest {

    @Test
    public void readsStreamInGivenOrDefaultCharset() throws Exception {
        // In Latin-1 the é is the single byte 0xE9, which is not valid UTF-8 on its own, so the
        // match shows the given charset was used.
        byte[] latin = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("caf\u00e9", IOUtils.toString(new ByteArrayInputStream(latin), StandardCharsets.ISO_8859_1));
        byte[] plain = "plain".getBytes(Charset.defaultCharset());
        // With a null charset the bytes must decode in the platform default, the same charset used
        // to encode them.
        assertEquals("plain", IOUtils.toString(new ByteArrayInputStream(plain), null));
    }

    @Test
    public void writesBytesAndNothingForNull() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.write(new byte[] {1, 2, 3}, out);
        // A null array must write nothing and not throw, leaving exactly the three bytes.
        IOUtils.write(null, out);
        assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
    }

    @Test
    public void copiesReaderToWriterAndCounts() throws Exception {
        StringBuilder text = new StringBuilder();
        // 5000 letters cycling through a to z, so a lost or reordered chunk would show up in the
        // text comparison.
        for (int i = 0; i < 5000; i++) {
            text.append((char) ('a' + i % 26));
        }
        StringWriter out = new StringWriter();
        assertEquals(5000, IOUtils.copy(new StringReader(text.toString()), out));
        assertEquals(text.toString(), out.toString());
    }
}
