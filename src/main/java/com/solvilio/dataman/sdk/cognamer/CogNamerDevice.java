package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.TextRecord;

/**
 * A device found on the network, as its hello or bootup packet describes it. What the packet
 * lacks is 0 or null.
 */
public class CogNamerDevice
{
    private final int mDeviceType;
    private final byte[] mMacAddress;
    private final String mName;
    private final NetworkSettingsRecord.NetworkSettings mNetworkSettings;

    public CogNamerDevice(HelloPacket packet)
    {
        // The cast selects the private constructor; without it the call would resolve to this same
        // constructor.
        this((CogNamerPacket) packet);
    }

    public CogNamerDevice(BootupPacket packet)
    {
        this((CogNamerPacket) packet);
    }

    private CogNamerDevice(CogNamerPacket packet)
    {
        // Each cast holds because CogNamerRecord.read builds the class that matches the record
        // type.
        DeviceTypeRecord type = (DeviceTypeRecord) packet.getRecord(CogNamerRecord.DEVICE_TYPE);
        MacAddressRecord mac = (MacAddressRecord) packet.getRecord(CogNamerRecord.MAC_ADDRESS);
        TextRecord name = (TextRecord) packet.getRecord(CogNamerRecord.NAME);
        NetworkSettingsRecord settings = (NetworkSettingsRecord) packet.getRecord(CogNamerRecord.NETWORK_SETTINGS);

        mDeviceType = type == null ? 0 : type.getDeviceType();
        mMacAddress = mac == null ? null : mac.getMac();
        mName = name == null ? null : name.getText();
        mNetworkSettings = settings == null ? null : settings.getNetworkSettings();
    }

    /** The device type bit mask. */
    public int getDeviceType()
    {
        return mDeviceType;
    }

    /** The MAC address, as {@code CogNamer.sendReboot} takes it. */
    public byte[] getMacAddress()
    {
        // A copy, so callers cannot change the stored address.
        return mMacAddress == null ? null : mMacAddress.clone();
    }

    public String getName()
    {
        return mName;
    }

    /** The device's IPv4 settings; its address is the one {@code CogNamer.sendIpAssign} takes. */
    public NetworkSettingsRecord.NetworkSettings getNetworkSettings()
    {
        return mNetworkSettings;
    }
}
