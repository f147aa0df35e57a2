package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.SecretRecord;

/**
 * Asks devices to flash their lights so that they can be told apart; it carries the client's
 * passcode.
 */
public class FlashPacket extends CogNamerPacket
{
    public static final int COMMAND = 4;

    /**
     * Package-private: parse builds the empty packet and then adds the records it reads.
     */
    FlashPacket()
    {
        super(COMMAND);
    }

    public FlashPacket(byte[] clientPasscode)
    {
        this();
        // With no passcode there is no record, and getClientPasscode returns null.
        if (clientPasscode != null)
        {
            getRecords().add(new SecretRecord(CogNamerRecord.CLIENT_PASSCODE, clientPasscode));
        }
    }

    /** @return the passcode in clear, or null */
    public byte[] getClientPasscode()
    {
        SecretRecord record = (SecretRecord) getRecord(CogNamerRecord.CLIENT_PASSCODE);
        return record == null ? null : record.getSecret();
    }
}
