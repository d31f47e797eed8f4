/*
 * Checks two conversions on the marketing data types: an Image's toString gives JSON with quotes
 * in the path escaped, and toARGB moves the last byte of a colour string to the front.
 */
package com.peltabex.android.marketing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PeltabexDataTest {

    @Test
    public void imageIsWrittenAsJson() {
        assertEquals("{\"image\":\"img/a \\\"b\\\".png\",\"width\":10,\"height\":20}",
                new PeltabexData.Image(10, 20, "img/a \"b\".png").toString());
    }

    @Test
    public void colorMovesAlphaToTheFront() {
        // Example: the trailing 44 moves ahead of 112233, giving #44112233.
        assertEquals("#44112233", PeltabexData.Color.toARGB("#11223344"));
    }
}
