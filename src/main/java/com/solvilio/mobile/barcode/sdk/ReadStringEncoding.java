package com.solvilio.mobile.barcode.sdk;

/**
 * Character sets a read string can be decoded with. AUTO picks one per result (see
 * {@link ReaderDevice#setReadStringEncoding(ReadStringEncoding)}).
 */
public enum ReadStringEncoding {
    /**
     * Chosen per result: an ECI marker on MX readers, otherwise UTF-8 when the bytes are valid
     * UTF-8, else ISO-8859-1.
     */
    AUTO(null),
    UTF_8("UTF-8"),
    ISO_8859_1("ISO-8859-1"),
    WINDOWS_1252("windows-1252"),
    SHIFT_JIS("Shift_JIS"),
    GB18030("GB18030");

    /**
     * Passed to Charset.forName; a name the platform lacks falls back to the automatic choice in
     * ReadStringDecoder.
     */
    private final String charsetName;

    ReadStringEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * @return the Java charset name, or null for AUTO
     */
    public String getCharsetName() {
        return charsetName;
    }
}
