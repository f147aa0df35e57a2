/*
 * Holds a string under a given record type and turns it into UTF-8 bytes for the wire, or back
 * from them.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.charset.StandardCharsets;

/**
 * A plain UTF-8 text ({@link #NAME}, {@link #USER} or {@link #WIFI_SSID}).
 */
public class TextRecord extends CogNamerRecord
{
    private final String mText;

    public TextRecord(int type, String text)
    {
        super(type);
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    @Override
    protected byte[] getValue()
    {
        return mText.getBytes(StandardCharsets.UTF_8);
    }

    static TextRecord fromValue(int type, byte[] value)
    {
        // Malformed UTF-8 is replaced, not rejected, so any value decodes.
        return new TextRecord(type, new String(value, StandardCharsets.UTF_8));
    }
}
