package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * A device's answer to an identify packet. It carries the device's type, MAC address, name and
 * network settings as records.
 */
public class HelloPacket extends CogNamerPacket
{
    /**
     * Header command byte; parse maps it back to this class.
     */
    public static final int COMMAND = 1;

    public HelloPacket()
    {
        super(COMMAND);
    }
}
