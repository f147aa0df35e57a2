// Stands in for a barcode reader on the network as CogNamer sees it (a device that can't be had
// here): it listens for CogNamer datagrams, answers Identify with a Hello that describes it, and
// prints what Flash, IpAssign and Restart ask of it.
package com.solvilio.devices;

import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.FlashPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.TextRecord;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A reader on the network. It answers every identify (filtering by type is left to the SDK) from
 * a second socket, to the sender. It acts on a restart only for its own MAC address and on an IP
 * assign only for its own IP address. Several can listen on the same address and port.
 */
public class CogNamerReaderStandIn implements Closeable
{
    private final DatagramSocket mSocket;
    private final DatagramSocket mReplySocket;
    private final int mDeviceType;
    private final byte[] mMac;
    private final String mName;
    private final NetworkSettingsRecord.NetworkSettings mSettings;
    private final PrintStream mOut;
    private volatile boolean mClosed;

    /**
     * @param listenAddress where to receive, e.g. 127.255.255.255:1069 (the loopback broadcast)
     * @param out where to print what was asked
     */
    public CogNamerReaderStandIn(InetSocketAddress listenAddress, int deviceType, byte[] mac, String name,
            NetworkSettingsRecord.NetworkSettings settings, PrintStream out) throws IOException
    {
        mDeviceType = deviceType;
        mMac = mac.clone();
        mName = name;
        mSettings = settings;
        mOut = out;
        mSocket = new DatagramSocket(null);
        mSocket.setReuseAddress(true);
        mSocket.bind(listenAddress);
        mReplySocket = new DatagramSocket();

        Thread thread = new Thread(this::receive, "CogNamerReaderStandIn " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void receive()
    {
        byte[] buffer = new byte[65536];
        while (!mClosed)
        {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try
            {
                mSocket.receive(datagram);
                handle(CogNamerPacket.parse(datagram.getData(), datagram.getOffset(), datagram.getLength()),
                        datagram.getSocketAddress());
            }
            catch (IllegalArgumentException e)
            {
                mOut.println(mName + ": skipped a datagram: " + e.getMessage());
            }
            catch (IOException e)
            {
                if (!mClosed)
                {
                    mOut.println(mName + ": stopped: " + e);
                }
                return;
            }
        }
    }

    private void handle(CogNamerPacket packet, SocketAddress sender) throws IOException
    {
        if (packet instanceof IdentifyPacket)
        {
            byte[] hello = hello().createPacketBuffer();
            mReplySocket.send(new DatagramPacket(hello, hello.length, sender));
        }
        else if (packet instanceof FlashPacket)
        {
            mOut.println(mName + ": Flash, client passcode " + text(((FlashPacket) packet).getClientPasscode()));
        }
        else if (packet instanceof IpAssignPacket)
        {
            IpAssignPacket assign = (IpAssignPacket) packet;
            if (mSettings.getIpAddress().equals(assign.getAddress()))
            {
                mOut.println(mName + ": IpAssign, device passcode " + text(assign.getDevicePasscode())
                        + ", settings " + assign.getNetworkSettings() + ", Wi-Fi " + assign.getWifiSSID()
                        + " password " + assign.getWifiPassword() + ", client passcode " + assign.getClientPasscode());
            }
        }
        else if (packet instanceof RestartPacket)
        {
            RestartPacket restart = (RestartPacket) packet;
            if (Arrays.equals(mMac, restart.getMac()))
            {
                mOut.println(mName + ": Restart, user " + restart.getUser() + ", device passcode "
                        + restart.getDevicePasscode());
            }
        }
    }

    private HelloPacket hello()
    {
        HelloPacket hello = new HelloPacket();
        hello.getRecords().add(new DeviceTypeRecord(mDeviceType));
        hello.getRecords().add(new MacAddressRecord(mMac));
        hello.getRecords().add(new TextRecord(CogNamerRecord.NAME, mName));
        hello.getRecords().add(new NetworkSettingsRecord(mSettings));
        return hello;
    }

    private static String text(byte[] bytes)
    {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close()
    {
        mClosed = true;
        mSocket.close();
        mReplySocket.close();
    }

    /**
     * Runs one reader until killed. Arguments, all optional: device type (default 1280), name,
     * listen address (default 127.255.255.255), port (default 1069).
     */
    public static void main(String[] args) throws Exception
    {
        int type = args.length > 0 ? Integer.decode(args[0]) : 1280;
        String name = args.length > 1 ? args[1] : "reader";
        InetAddress listen = InetAddress.getByName(args.length > 2 ? args[2] : "127.255.255.255");
        int port = args.length > 3 ? Integer.parseInt(args[3]) : CogNamer.COGNAMER_PORT;

        new CogNamerReaderStandIn(new InetSocketAddress(listen, port), type, new byte[] { 2, 0, 0, 0, 0, 1 }, name,
                new NetworkSettingsRecord.NetworkSettings(false, InetAddress.getLoopbackAddress(),
                        InetAddress.getByName("255.0.0.0"), null), System.out);
        System.out.println(name + ": listening on " + listen.getHostAddress() + ":" + port);
        Thread.currentThread().join();
    }
}
