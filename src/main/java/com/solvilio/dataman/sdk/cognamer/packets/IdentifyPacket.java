package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * Asks the devices that receive it to answer with a {@link HelloPacket}. A
 * {@link com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord} in it names the device type
 * asked for.
 */
public class IdentifyPacket extends CogNamerPacket
{
    public static final int COMMAND = 2;

    /**
     * Built empty; a DeviceTypeRecord has to be added through getRecords().
     */
    public IdentifyPacket()
    {
        super(COMMAND);
    }
}
