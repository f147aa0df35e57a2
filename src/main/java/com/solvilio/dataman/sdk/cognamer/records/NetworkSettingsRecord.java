package com.solvilio.dataman.sdk.cognamer.records;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The IPv4 settings of a device: the ones it has in a hello, the ones to take in an IP assign.
 * On the wire: flags (1 byte, bit 0 = DHCP), IP address, subnet mask and gateway (4 bytes each).
 */
public class NetworkSettingsRecord extends CogNamerRecord
{
    /**
     * One flag byte plus three 4-byte addresses: 1 + 3 * 4 = 13.
     */
    private static final int LENGTH = 13;
    private static final int FLAG_DHCP = 1;

    /**
     * IPv4 settings of a device. A null address is sent as 0.0.0.0.
     */
    public static class NetworkSettings
    {
        private final boolean mDhcp;
        private final InetAddress mIpAddress;
        private final InetAddress mSubnetMask;
        private final InetAddress mGateway;

        public NetworkSettings(boolean dhcp, InetAddress ipAddress, InetAddress subnetMask, InetAddress gateway)
        {
            mDhcp = dhcp;
            mIpAddress = ipAddress;
            mSubnetMask = subnetMask;
            mGateway = gateway;
        }

        /** Whether the device takes its address from DHCP. */
        public boolean isDhcp()
        {
            return mDhcp;
        }

        public InetAddress getIpAddress()
        {
            return mIpAddress;
        }

        public InetAddress getSubnetMask()
        {
            return mSubnetMask;
        }

        public InetAddress getGateway()
        {
            return mGateway;
        }

        @Override
        public String toString()
        {
            return "dhcp=" + mDhcp + " ip=" + text(mIpAddress) + " mask=" + text(mSubnetMask) + " gateway=" + text(mGateway);
        }

        private static String text(InetAddress address)
        {
            return address == null ? null : address.getHostAddress();
        }
    }

    private final NetworkSettings mSettings;

    public NetworkSettingsRecord(NetworkSettings settings)
    {
        super(NETWORK_SETTINGS);
        mSettings = settings;
    }

    public NetworkSettings getNetworkSettings()
    {
        return mSettings;
    }

    @Override
    protected byte[] getValue()
    {
        ByteBuffer value = ByteBuffer.allocate(LENGTH);
        // Only bit 0 is set or cleared; every other flag bit is sent as 0.
        value.put((byte) (mSettings.isDhcp() ? FLAG_DHCP : 0));
        // The order ip, mask, gateway must match the offsets that fromValue reads.
        putAddress(value, mSettings.getIpAddress());
        putAddress(value, mSettings.getSubnetMask());
        putAddress(value, mSettings.getGateway());
        return value.array();
    }

    private static void putAddress(ByteBuffer value, InetAddress address)
    {
        if (address == null)
        {
            // putInt(0) writes four zero bytes, the same width as an IPv4 address.
            value.putInt(0);
        }
        else if (address instanceof Inet4Address)
        {
            value.put(address.getAddress());
        }
        else
        {
            throw new IllegalArgumentException("Network settings take IPv4 addresses only: " + address);
        }
    }

    static NetworkSettingsRecord fromValue(byte[] value)
    {
        // A value of any other length throws IllegalArgumentException, which CogNamerRecord.read
        // passes on to its caller.
        checkLength(value, LENGTH, "Network settings");
        try
        {
            // Only bit 0 is read, so a flag byte of 3 still gives dhcp=true. Each copied range is
            // four bytes, a valid IPv4 length, so getByAddress yields IPv4 addresses here.
            return new NetworkSettingsRecord(new NetworkSettings((value[0] & FLAG_DHCP) != 0,
                    InetAddress.getByAddress(Arrays.copyOfRange(value, 1, 5)),
                    InetAddress.getByAddress(Arrays.copyOfRange(value, 5, 9)),
                    InetAddress.getByAddress(Arrays.copyOfRange(value, 9, 13))));
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
