package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.SecretRecord;
import com.solvilio.dataman.sdk.cognamer.records.TextRecord;

/**
 * Asks the device with the given MAC address to restart; user and passcode authorise it.
 */
public class RestartPacket extends CogNamerPacket
{
    public static final int COMMAND = 6;

    /**
     * Package-private: parse builds the empty packet and then adds the records it reads.
     */
    RestartPacket()
    {
        super(COMMAND);
    }

    /**
     * A non-null mac must be 6 bytes, or MacAddressRecord throws IllegalArgumentException.
     */
    public RestartPacket(byte[] mac, String user, String devicePasscode)
    {
        this();
        if (mac != null)
        {
            getRecords().add(new MacAddressRecord(mac));
        }
        if (user != null)
        {
            getRecords().add(new TextRecord(CogNamerRecord.USER, user));
        }
        if (devicePasscode != null)
        {
            getRecords().add(new SecretRecord(CogNamerRecord.DEVICE_PASSCODE, devicePasscode));
        }
    }

    /** @return the MAC address of the device to restart, or null */
    public byte[] getMac()
    {
        MacAddressRecord record = (MacAddressRecord) getRecord(CogNamerRecord.MAC_ADDRESS);
        return record == null ? null : record.getMac();
    }

    /** @return the user, or null */
    public String getUser()
    {
        TextRecord record = (TextRecord) getRecord(CogNamerRecord.USER);
        return record == null ? null : record.getText();
    }

    /** @return the passcode in clear, or null */
    public String getDevicePasscode()
    {
        SecretRecord record = (SecretRecord) getRecord(CogNamerRecord.DEVICE_PASSCODE);
        return record == null ? null : record.getSecretText();
    }
}
