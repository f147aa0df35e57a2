package com.solvilio.dataman.sdk.cognamer.records;

import java.nio.ByteBuffer;

/**
 * The device type bit mask. A device sends its own type; in an identify packet it asks only
 * devices of that type to answer.
 */
public class DeviceTypeRecord extends CogNamerRecord
{
    private final int mDeviceType;

    public DeviceTypeRecord(int deviceType)
    {
        super(DEVICE_TYPE);
        mDeviceType = deviceType;
    }

    public int getDeviceType()
    {
        return mDeviceType;
    }

    @Override
    protected byte[] getValue()
    {
        // Big-endian: the mask 0x00000102 goes out as 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(mDeviceType).array();
    }

    static DeviceTypeRecord fromValue(byte[] value)
    {
        // Exactly 4 bytes, or IllegalArgumentException.
        checkLength(value, 4, "Device type");
        return new DeviceTypeRecord(ByteBuffer.wrap(value).getInt());
    }
}
