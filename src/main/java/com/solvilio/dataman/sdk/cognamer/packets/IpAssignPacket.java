package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SecretRecord;
import com.solvilio.dataman.sdk.cognamer.records.TextRecord;

import java.net.InetAddress;

/**
 * Gives the device at {@code address} new network settings and, optionally, a Wi-Fi network to
 * join. Null arguments are left out of the packet.
 */
public class IpAssignPacket extends CogNamerPacket
{
    public static final int COMMAND = 5;

    /**
     * Package-private: parse builds the empty packet and then adds the records it reads.
     */
    IpAssignPacket()
    {
        super(COMMAND);
    }

    /**
     * The device passcode is given as bytes and the client passcode as text. Both become
     * SecretRecords encoded by Encrypt; the other arguments become plain records.
     */
    public IpAssignPacket(byte[] devicePasscode, InetAddress address, NetworkSettingsRecord.NetworkSettings networkSettings,
            String wifiSSID, String wifiPassword, String clientPasscode)
    {
        this();
        // The order of these additions is the order on the wire.
        if (devicePasscode != null)
        {
            getRecords().add(new SecretRecord(CogNamerRecord.DEVICE_PASSCODE, devicePasscode));
        }
        if (address != null)
        {
            getRecords().add(new IpAddressRecord(address));
        }
        if (networkSettings != null)
        {
            getRecords().add(new NetworkSettingsRecord(networkSettings));
        }
        if (wifiSSID != null)
        {
            getRecords().add(new TextRecord(CogNamerRecord.WIFI_SSID, wifiSSID));
        }
        if (wifiPassword != null)
        {
            getRecords().add(new SecretRecord(CogNamerRecord.WIFI_PASSWORD, wifiPassword));
        }
        if (clientPasscode != null)
        {
            getRecords().add(new SecretRecord(CogNamerRecord.CLIENT_PASSCODE, clientPasscode));
        }
    }

    /** @return the device passcode in clear, or null */
    public byte[] getDevicePasscode()
    {
        SecretRecord record = (SecretRecord) getRecord(CogNamerRecord.DEVICE_PASSCODE);
        // Returned as bytes, while the other secrets here come back as UTF-8 text.
        return record == null ? null : record.getSecret();
    }

    /** @return the current address of the device the settings are for, or null */
    public InetAddress getAddress()
    {
        // The address the packet is aimed at, not the new one; the new one is in
        // getNetworkSettings.
        IpAddressRecord record = (IpAddressRecord) getRecord(CogNamerRecord.IP_ADDRESS);
        return record == null ? null : record.getAddress();
    }

    /** @return the new settings, or null */
    public NetworkSettingsRecord.NetworkSettings getNetworkSettings()
    {
        NetworkSettingsRecord record = (NetworkSettingsRecord) getRecord(CogNamerRecord.NETWORK_SETTINGS);
        return record == null ? null : record.getNetworkSettings();
    }

    /** @return the Wi-Fi network name, or null */
    public String getWifiSSID()
    {
        TextRecord record = (TextRecord) getRecord(CogNamerRecord.WIFI_SSID);
        return record == null ? null : record.getText();
    }

    /** @return the Wi-Fi password in clear, or null */
    public String getWifiPassword()
    {
        SecretRecord record = (SecretRecord) getRecord(CogNamerRecord.WIFI_PASSWORD);
        return record == null ? null : record.getSecretText();
    }

    /** @return the client passcode in clear, or null */
    public String getClientPasscode()
    {
        SecretRecord record = (SecretRecord) getRecord(CogNamerRecord.CLIENT_PASSCODE);
        return record == null ? null : record.getSecretText();
    }
}
