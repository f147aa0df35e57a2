package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A CogNamer datagram (UDP port 1069). Layout: a header of two bytes, the layout version
 * ({@link #VERSION}) and the command code, then the records to the end of the datagram, each
 * as type (1 byte), value length (2 bytes, big-endian) and value (see {@link CogNamerRecord}).
 */
public abstract class CogNamerPacket
{
    /**
     * The first header byte; parse rejects any other value.
     */
    public static final int VERSION = 1;

    private final int mCommand;
    /**
     * Records in wire order. Duplicates are kept, and getRecord returns the first one of a type.
     */
    private final List<CogNamerRecord> mRecords = new ArrayList<>();

    protected CogNamerPacket(int command)
    {
        mCommand = command;
    }

    public int getCommand()
    {
        return mCommand;
    }

    public List<CogNamerRecord> getRecords()
    {
        // The live list: records added here are written by createPacketBuffer in this order.
        return mRecords;
    }

    /**
     * @return the first record of the given type, or null
     */
    public CogNamerRecord getRecord(int type)
    {
        for (CogNamerRecord record : mRecords)
        {
            if (record.getType() == type)
            {
                return record;
            }
        }
        return null;
    }

    public byte[] createPacketBuffer() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Version, then command, one byte each; writeByte keeps only the low 8 bits.
        out.writeByte(VERSION);
        out.writeByte(mCommand);
        for (CogNamerRecord record : mRecords)
        {
            record.write(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a datagram into the packet class of its command code. Records of unknown types are
     * skipped.
     *
     * @throws IllegalArgumentException if the datagram is not a CogNamer packet this SDK knows
     */
    public static CogNamerPacket parse(byte[] data, int offset, int length)
    {
        // wrap sets the position to offset and the limit to offset + length, so reading stops at
        // the datagram's end rather than the array's.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
        try
        {
            // & 0xFF reads the byte as 0..255 instead of a negative number.
            int version = buffer.get() & 0xFF;
            if (version != VERSION)
            {
                throw new IllegalArgumentException("Unknown layout version " + version);
            }
            CogNamerPacket packet = forCommand(buffer.get() & 0xFF);
            // A packet with nothing after the header has no records. A partial record throws
            // BufferUnderflowException.
            while (buffer.hasRemaining())
            {
                CogNamerRecord record = CogNamerRecord.read(buffer);
                if (record != null)
                {
                    packet.mRecords.add(record);
                }
            }
            return packet;
        }
        catch (BufferUnderflowException e)
        {
            // Callers see a single exception type for every malformed datagram.
            throw new IllegalArgumentException("Datagram is truncated");
        }
    }

    private static CogNamerPacket forCommand(int command)
    {
        // A new packet class must be added here, or parse rejects its command.
        switch (command)
        {
            case HelloPacket.COMMAND:
                return new HelloPacket();
            case IdentifyPacket.COMMAND:
                return new IdentifyPacket();
            case BootupPacket.COMMAND:
                return new BootupPacket();
            case FlashPacket.COMMAND:
                return new FlashPacket();
            case IpAssignPacket.COMMAND:
                return new IpAssignPacket();
            case RestartPacket.COMMAND:
                return new RestartPacket();
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
    }
}
