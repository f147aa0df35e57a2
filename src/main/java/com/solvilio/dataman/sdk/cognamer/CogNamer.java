package com.solvilio.dataman.sdk.cognamer;

import android.os.Build;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.FlashPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamer
{
	/**
	 * A single worker thread, so sends never overlap and go out in the order they were queued;
	 * callers return before their datagram is sent.
	 */
	private final ExecutorService mSendPacketExecutor = Executors.newSingleThreadExecutor();

	private MulticastSocket mCognamerSocket;
	private CogNamerListener mListener;

	/**
	 * Optional; while it is null, send failures are dropped silently.
	 */
	private Logger mLogger;

	public final static int COGNAMER_PORT = 1069;

	private class SendPacketTask implements Runnable
	{
		private CogNamerPacket mPacket;
		private InetAddress mAddress;

		public SendPacketTask(CogNamerPacket packet, InetAddress address)
		{
			mPacket = packet;
			mAddress = address;
		}

		private boolean isBroadcastAddress(InetAddress address)
		{
			byte[] addressArray = address.getAddress();
			for (byte b : addressArray)
			{
				if (b == (byte) 0xFF)
				{
					return true;
				}
			}
			return false;
		}

		public void run()
		{
			try
			{
				byte[] buffer = mPacket.createPacketBuffer();

				// Below API 24 the socket's broadcast flag is switched on or off for each
				// destination before sending.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					mCognamerSocket.setBroadcast(isBroadcastAddress(mAddress));
				}
				mCognamerSocket.send(new DatagramPacket(buffer, buffer.length, new InetSocketAddress(mAddress, COGNAMER_PORT)));
			}
			catch (Exception e)
			{
				// Failures are only logged here and never reach the caller of sendPacket.
				if (mLogger != null)
				{
					mLogger.log("SendPacketTask.run()", "Error sending datagram packet", e);
				}
			}
		}
	}

	/**
	 * Throws if the socket on port 1069 cannot be opened; the listener starts at once, so packets
	 * can arrive before setLogger is called.
	 */
	public CogNamer(CogNamerListener.OnCogNamerPacketArrivedListener listener) throws Exception
	{
		mCognamerSocket = openCognamerSocket();
		mListener = new CogNamerListener(mCognamerSocket);
		mListener.start(listener);
	}

	private MulticastSocket openCognamerSocket() throws Exception
	{
		return new MulticastSocket(COGNAMER_PORT);
	}

	public void sendPacket(CogNamerPacket packet, InetAddress address)
	{
		mSendPacketExecutor.execute(new SendPacketTask(packet, address));
	}

	public void sendIdentifier(InetAddress address)
	{
		sendIdentifier(address, 1280);
	}

	public void sendIdentifier(InetAddress address, int deviceType)
	{
		if (address != null)
		{
			IdentifyPacket packet = new IdentifyPacket();
			// A device type of 0 sends the identify packet without a DeviceTypeRecord, and a null
			// address sends nothing at all.
			if (deviceType != 0)
			{
				packet.getRecords().add(new DeviceTypeRecord(deviceType));
			}
			sendPacket(packet, address);
		}
	}

	public void sendFlash(byte[] clientPasscode)
	{
		try
		{
			// A failure to resolve the address or to build the packet is swallowed, so nothing is
			// sent and the caller is not told.
			InetAddress address = InetAddress.getByName(System.getProperty("cmbsdk.cognamer.broadcast", "255.255.255.255"));
			sendPacket(new FlashPacket(clientPasscode), address);
		}
		catch (Exception ignored)
		{ }
	}

	public void sendIpAssign(byte[] devicePasscode, InetAddress address, NetworkSettingsRecord.NetworkSettings networkSettings, String wifiSSID, String wifiPassword, String clientPasscode)
	{
		try
		{
			InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("cmbsdk.cognamer.broadcast", "255.255.255.255"));
			// The target device's address travels inside the packet, while the datagram itself
			// goes to the broadcast address.
			sendPacket(new IpAssignPacket(devicePasscode, address, networkSettings, wifiSSID, wifiPassword, clientPasscode), broadcastAddress);
		}
		catch (Exception ignored)
		{ }
	}

	public void sendReboot(byte[] mac, String user, String devicePasscode)
	{
		try
		{
			InetAddress address = InetAddress.getByName(System.getProperty("cmbsdk.cognamer.broadcast", "255.255.255.255"));
			sendPacket(new RestartPacket(mac, user, devicePasscode), address);
		}
		catch (Exception ignored)
		{ }
	}

	/**
	 * The listener is stopped before the socket it reads from is closed; nulling both fields lets
	 * a second call skip them.
	 */
	public void close()
	{
		if (mListener != null)
		{
			mListener.stop();
			mListener = null;
		}

		if (mCognamerSocket != null)
		{
			mCognamerSocket.close();
			mCognamerSocket = null;
		}

		mSendPacketExecutor.shutdown();
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	/**
	 * Also hands the logger to the running listener, if there is one.
	 */
	public void setLogger(Logger logger)
	{
		mLogger = logger;

		if (mListener != null)
		{
			mListener.setLogger(mLogger);
		}
	}
}
