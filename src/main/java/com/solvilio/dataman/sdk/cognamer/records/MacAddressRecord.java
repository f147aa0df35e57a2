package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The MAC address of a device (6 bytes): the device's own in a hello, the target of a restart.
 */
public class MacAddressRecord extends CogNamerRecord
{
    private final byte[] mMac;

    public MacAddressRecord(byte[] mac)
    {
        super(MAC_ADDRESS);
        checkLength(mac, 6, "MAC address");
        // Copied in and out, so the bytes cannot change from outside after the length check.
        mMac = mac.clone();
    }

    public byte[] getMac()
    {
        return mMac.clone();
    }

    @Override
    protected byte[] getValue()
    {
        // The stored array itself; the writer only reads it.
        return mMac;
    }
}
