package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * Sent by a device when it starts; it carries the same records as a {@link HelloPacket}.
 */
public class BootupPacket extends CogNamerPacket
{
    /**
     * Header command byte; parse maps it back to this class.
     */
    public static final int COMMAND = 3;

    public BootupPacket()
    {
        super(COMMAND);
    }
}
