package com.solvilio.dataman.sdk.cognamer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers for CogNamer.
 */
public class NetworkUtils
{
    private NetworkUtils()
    { }

    /**
     * Turns an IPv4 address held in an int with its first octet in the lowest byte (as
     * {@code WifiInfo.getIpAddress()} gives it) into an InetAddress.
     */
    public static InetAddress intToInetAddress(int address) throws UnknownHostException
    {
        // Example: 0x0100A8C0 gives the bytes C0 A8 00 01, that is 192.168.0.1.
        return InetAddress.getByAddress(new byte[] { (byte) address, (byte) (address >>> 8),
                (byte) (address >>> 16), (byte) (address >>> 24) });
    }
}
