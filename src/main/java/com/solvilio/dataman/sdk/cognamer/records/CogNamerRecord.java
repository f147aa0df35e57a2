package com.solvilio.dataman.sdk.cognamer.records;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One typed field of a CogNamer packet. On the wire a record is its type (1 byte), the length of
 * its value (2 bytes, big-endian) and the value.
 */
public abstract class CogNamerRecord
{
    /** {@link DeviceTypeRecord}: the device type bit mask, 4 bytes. */
    public static final int DEVICE_TYPE = 1;
    /** {@link MacAddressRecord}: 6 bytes. */
    public static final int MAC_ADDRESS = 2;
    /** {@link TextRecord}: the device name. */
    public static final int NAME = 3;
    /** {@link IpAddressRecord}: the address of the device a packet is meant for. */
    public static final int IP_ADDRESS = 4;
    /** {@link NetworkSettingsRecord}. */
    public static final int NETWORK_SETTINGS = 5;
    /** {@link TextRecord}: the user name for a restart. */
    public static final int USER = 6;
    /** {@link TextRecord}: the Wi-Fi network name. */
    public static final int WIFI_SSID = 7;
    /** {@link SecretRecord}: the passcode of the device. */
    public static final int DEVICE_PASSCODE = 8;
    /** {@link SecretRecord}: the passcode of the client. */
    public static final int CLIENT_PASSCODE = 9;
    /** {@link SecretRecord}: the Wi-Fi password. */
    public static final int WIFI_PASSWORD = 10;

    private final int mType;

    protected CogNamerRecord(int type)
    {
        mType = type;
    }

    public int getType()
    {
        return mType;
    }

    /** The value as it goes on the wire. */
    protected abstract byte[] getValue();

    /** Writes type, length and value. */
    public void write(DataOutputStream out) throws IOException
    {
        byte[] value = getValue();
        // The length takes 2 bytes, so a value can hold at most 65535 bytes. Longer values fail
        // before anything is written.
        if (value.length > 0xFFFF)
        {
            throw new IOException("Record " + mType + " is too long");
        }
        out.writeByte(mType);
        // writeShort writes the low 16 bits big-endian, matching the getShort & 0xFFFF on the read
        // side.
        out.writeShort(value.length);
        out.write(value);
    }

    /**
     * Reads the record at the buffer's position.
     *
     * @return the record, or null for a type this SDK does not know (it is skipped)
     * @throws java.nio.BufferUnderflowException if the record runs past the end of the buffer
     * @throws IllegalArgumentException if the value does not fit the record type
     */
    public static CogNamerRecord read(ByteBuffer buffer)
    {
        // The masks read type and length unsigned, so a length of FF FF is 65535, not -1.
        int type = buffer.get() & 0xFF;
        byte[] value = new byte[buffer.getShort() & 0xFFFF];
        // The value is read before the switch, which keeps the buffer aligned even when an unknown
        // type is dropped.
        buffer.get(value);

        switch (type)
        {
            case DEVICE_TYPE:
                return DeviceTypeRecord.fromValue(value);
            case MAC_ADDRESS:
                return new MacAddressRecord(value);
            case IP_ADDRESS:
                return IpAddressRecord.fromValue(value);
            case NETWORK_SETTINGS:
                return NetworkSettingsRecord.fromValue(value);
            case NAME:
            case USER:
            case WIFI_SSID:
                return TextRecord.fromValue(type, value);
            case DEVICE_PASSCODE:
            case CLIENT_PASSCODE:
            case WIFI_PASSWORD:
                return SecretRecord.fromValue(type, value);
            default:
                // Its value has already been consumed, so the records after it still parse.
                return null;
        }
    }

    /**
     * Turns a wrong-sized value into an IllegalArgumentException, which parse passes on.
     */
    static void checkLength(byte[] value, int length, String what)
    {
        if (value.length != length)
        {
            throw new IllegalArgumentException(what + " needs " + length + " bytes, not " + value.length);
        }
    }
}
