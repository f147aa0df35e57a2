package com.solvilio.mobile.barcode.sdk;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns the raw bytes of a read into its read string with the chosen {@link ReadStringEncoding}.
 * Subclasses refine the charset choice and post-process the text.
 */
class ReadStringDecoder {
    private ReadStringEncoding encoding = ReadStringEncoding.AUTO;

    void setEncoding(ReadStringEncoding encoding) {
        // null resets to AUTO, so encoding is never null.
        this.encoding = encoding != null ? encoding : ReadStringEncoding.AUTO;
    }

    /**
     * Decodes bytes with the charset retrieveCharsetName picks, then applies onDecoded.
     */
    String decode(byte[] bytes, Symbology symbology) {
        // bytes must not be null, since its length is read.
        return onDecoded(bytes, decode(bytes, 0, bytes.length, retrieveCharsetName(bytes, symbology)));
    }

    /**
     * The chosen encoding's charset, or for AUTO the one the bytes suggest.
     */
    protected String retrieveCharsetName(byte[] bytes, Symbology symbology) {
        // A fixed encoding ignores both the bytes and the symbology; subclasses may use the
        // symbology.
        return encoding.getCharsetName() != null ? encoding.getCharsetName() : automaticCharset(bytes, 0, bytes.length).name();
    }

    /**
     * Hook for the decoded text; returns it unchanged.
     */
    protected String onDecoded(byte[] bytes, String decodedValue) {
        return decodedValue;
    }

    /**
     * Decodes a byte range; a charset name Java does not know falls back to the automatic choice.
     */
    static String decode(byte[] bytes, int offset, int length, String charsetName) {
        Charset charset;
        try {
            charset = Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            // unknown, unsupported or null name
            charset = automaticCharset(bytes, offset, length);
        }
        return new String(bytes, offset, length, charset);
    }

    /**
     * UTF-8 when the bytes are valid UTF-8, else ISO-8859-1.
     */
    private static Charset automaticCharset(byte[] bytes, int offset, int length) {
        try {
            // A fresh decoder reports malformed input instead of replacing it, so any invalid
            // sequence selects ISO-8859-1, which decodes every byte.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, offset, length));
            return StandardCharsets.UTF_8;
        } catch (CharacterCodingException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }
}
