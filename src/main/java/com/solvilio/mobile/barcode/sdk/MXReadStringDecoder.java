/*
 * Decodes result bytes whose text may begin with a seven-character ECI marker, a backslash
 * followed by six digits, and picks the charset from a fixed marker table. retrieveCharsetName
 * prefers the marker's charset and falls back to the parent's choice. onDecoded then drops the
 * marker by decoding again from byte seven with that charset. Both steps read the first seven
 * bytes as US-ASCII, where each byte becomes exactly one character, so character offsets match
 * byte offsets.
 */
package com.solvilio.mobile.barcode.sdk;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class MXReadStringDecoder extends ReadStringDecoder {

    // example with ECI info: "\\000003some barcode"
    private static final Charset ECI_INFO_CHARSET = StandardCharsets.US_ASCII;
    private static final int ECI_INFO_LENGTH = 7;

    /**
     * A key must match the seven decoded characters exactly; a marker missing from the table
     * counts as no ECI info, and the bytes are then decoded whole.
     */
    private static final Map<String, String> eciCharsetMap = new HashMap<String, String>() {{
        put("\\000000", "IBM437");
        put("\\000002", "IBM437");
        put("\\000001", StandardCharsets.ISO_8859_1.name());
        put("\\000003", StandardCharsets.ISO_8859_1.name());
        put("\\000004", "ISO-8859-2");
        put("\\000005", "ISO-8859-3");
        put("\\000006", "ISO-8859-4");
        put("\\000007", "ISO-8859-5");
        put("\\000008", "ISO-8859-6");
        put("\\000009", "ISO-8859-7");
        put("\\000010", "ISO-8859-8");
        put("\\000011", "ISO-8859-9");
        put("\\000012", "ISO-8859-10");
        put("\\000013", "ISO-8859-11");
        put("\\000015", "ISO-8859-13");
        put("\\000016", "ISO-8859-14");
        put("\\000017", "ISO-8859-15");
        put("\\000018", "ISO-8859-16");
        put("\\000020", "Shift_JIS");
        put("\\000021", "Windows-1250");
        put("\\000022", "Windows-1251");
        put("\\000023", "Windows-1252");
        put("\\000024", "Windows-1256");
        put("\\000025", StandardCharsets.UTF_16.name());
        put("\\000026", StandardCharsets.UTF_8.name());
        put("\\000027", StandardCharsets.US_ASCII.name());
        put("\\000028", "Big5");
        put("\\000029", "GB18030");
        put("\\000030", "EUC-KR");
    }};

    @Override
    protected String retrieveCharsetName(byte[] bytes, Symbology symbology) {
        String charsetName = retrieveCharsetNameFromResultBytes(bytes);
        if (charsetName == null) {
            charsetName = super.retrieveCharsetName(bytes, symbology);
        }
        return charsetName;
    }

    @Override
    protected String onDecoded(byte[] bytes, String decodedValue) {
        // For the marker ending in 000003 the charset is ISO-8859-1, so a 20-byte result is
        // decoded again from offset 7 for 13 bytes.
        if (isEciInfoPresent(bytes)) {
            // The bytes after the marker are decoded again: in a charset that is not
            // ASCII-compatible (UTF-16) the marker is not seven characters of the decoded text.
            decodedValue = decode(bytes, ECI_INFO_LENGTH, bytes.length - ECI_INFO_LENGTH, retrieveCharsetNameFromResultBytes(bytes));
        }

        return decodedValue;
    }

    private boolean isEciInfoPresent(byte[] bytes) {
        String bytesString = new String(bytes, ECI_INFO_CHARSET);
        // The text must be strictly longer than the marker, so bytes holding only a marker with no
        // payload count as having no ECI info.
        if (bytesString.length() <= ECI_INFO_LENGTH) {
            return false;
        }

        String eciString = bytesString.substring(0, ECI_INFO_LENGTH);
        return eciCharsetMap.containsKey(eciString);
    }

    private String retrieveCharsetNameFromResultBytes(byte[] bytes) {
        String bytesString = new String(bytes, ECI_INFO_CHARSET);
        String charset = null;
        if (bytesString.length() > ECI_INFO_LENGTH) {
            String eciString = bytesString.substring(0, ECI_INFO_LENGTH);
            charset = eciCharsetMap.get(eciString);
        }

        return charset;
    }

}
