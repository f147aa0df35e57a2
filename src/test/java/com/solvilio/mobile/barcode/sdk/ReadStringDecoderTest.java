/*
 * Checks how ReadStringDecoder turns raw code bytes into text: under AUTO the charset is read from
 * the bytes, otherwise the chosen encoding is used, and MXReadStringDecoder also honours a leading
 * backslash ECI marker, which it strips.
 */
package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ReadStringDecoderTest {

    private static String decode(ReadStringDecoder decoder, ReadStringEncoding encoding, byte[] bytes) {
        decoder.setEncoding(encoding);
        return decoder.decode(bytes, Symbology.QR);
    }

    private static byte[] withEci(String eci, String text, String charset) {
        byte[] body = text.getBytes(Charset.forName(charset));
        // The marker is ASCII, so its length equals its byte count; copyOf zero-pads to the full
        // size and arraycopy then fills the tail with the body.
        byte[] all = Arrays.copyOf(eci.getBytes(StandardCharsets.US_ASCII), eci.length() + body.length);
        System.arraycopy(body, 0, all, eci.length(), body.length);
        return all;
    }

    @Test
    public void encodingIsChosenFromTheBytesOrTheSettingOrTheMxEciMarker() {
        String text = "Grüße 東京";
        ReadStringDecoder plain = new ReadStringDecoder();
        assertEquals(text, decode(plain, ReadStringEncoding.AUTO, text.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Grüße", decode(plain, ReadStringEncoding.AUTO, "Grüße".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("東京", decode(plain, ReadStringEncoding.SHIFT_JIS, "東京".getBytes(Charset.forName("Shift_JIS"))));
        // Forcing ISO-8859-1 on UTF-8 bytes splits each multi-byte character into several Latin-1
        // characters, so the text cannot match.
        assertNotEquals(text, decode(plain, ReadStringEncoding.ISO_8859_1, text.getBytes(StandardCharsets.UTF_8)));

        // the marker decides the charset and is left out of the text, also where it is not ASCII-compatible
        ReadStringDecoder mx = new MXReadStringDecoder();
        // The marker overrides the ISO_8859_1 setting.
        assertEquals(text, decode(mx, ReadStringEncoding.ISO_8859_1, withEci("\\000026", text, "UTF-8")));
        assertEquals(text, decode(mx, ReadStringEncoding.AUTO, withEci("\\000025", text, "UTF-16")));
        assertEquals("東京", decode(mx, ReadStringEncoding.AUTO, withEci("\\000028", "東京", "Big5")));
    }
}
