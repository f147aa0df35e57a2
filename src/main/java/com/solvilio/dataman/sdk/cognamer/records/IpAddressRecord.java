package com.solvilio.dataman.sdk.cognamer.records;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address (4 or 16 bytes): in an IP assign packet, the current address of the device the
 * new settings are for.
 */
public class IpAddressRecord extends CogNamerRecord
{
    private final InetAddress mAddress;

    public IpAddressRecord(InetAddress address)
    {
        super(IP_ADDRESS);
        mAddress = address;
    }

    public InetAddress getAddress()
    {
        return mAddress;
    }

    @Override
    protected byte[] getValue()
    {
        // 4 bytes for IPv4 or 16 for IPv6; on read, the length field tells them apart.
        return mAddress.getAddress();
    }

    static IpAddressRecord fromValue(byte[] value)
    {
        try
        {
            // getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for any
            // other length.
            return new IpAddressRecord(InetAddress.getByAddress(value));
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("IP address needs 4 or 16 bytes, not " + value.length);
        }
    }
}
