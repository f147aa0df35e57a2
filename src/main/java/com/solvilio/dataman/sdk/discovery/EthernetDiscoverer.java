package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerListener;
import com.solvilio.dataman.sdk.cognamer.NetworkUtils;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * EthernetDiscoverer can be used to discover Solvilio DataMan devices on an Ethernet network.
 * <p>
 * An EthernetDiscoverer instance can be obtained using the
 * {@link #wifiInterfaceDiscoverer(Context, OnDataManDeviceDetectedListener)} methods.
 */
public class EthernetDiscoverer {
    private InterfaceAddress mIa;
    private CogNamer mCognamer;
    /**
     * Bit mask that a device's type must fully contain to be reported; it is also sent with every
     * identifier broadcast.
     */
    private int deviceFilter = 1280;
    private OnDataManDeviceDetectedListener mListener;
    private Handler mHandler;

    /**
     * Creates an EthernetDiscoverer instance for the Wifi interface of this device.
     *
     * @param context
     *            the application context
     * @param handler
     *            the {@link android.os.Handler} to be executed when device discovered, setting null to use main Looper
     * @param listener
     *            the {@link com.solvilio.dataman.sdk.discovery.EthernetDiscoverer.OnDataManDeviceDetectedListener}
     *            that will receive notifications each time a device is detected
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, Handler handler,
            OnDataManDeviceDetectedListener listener) {
        // Returns null rather than throwing when Wi-Fi is off or the interface lookup or
        // constructor fails, so callers must null-check.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            try {
                InetAddress localAddress = NetworkUtils.intToInetAddress(wifiManager.getConnectionInfo()
                        .getIpAddress());
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);

                return new EthernetDiscoverer(networkInterface, handler, listener);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Creates an EthernetDiscoverer instance for the Wifi interface of this device.
     *
     * @param context
     *            the application context
     * @param listener
     *            the {@link com.solvilio.dataman.sdk.discovery.EthernetDiscoverer.OnDataManDeviceDetectedListener}
     *            that will receive notifications each time a device is detected
     */
    public static EthernetDiscoverer wifiInterfaceDiscoverer(Context context, OnDataManDeviceDetectedListener listener) {
        return wifiInterfaceDiscoverer(context, null, listener);
    }

    /**
     * Creates an EthernetDiscoverer which restricts discovery to the network that corresponds to the passed-in
     * NetworkInterface.
     *
     * @param networkInterface
     *            the NetworkInterface that restricts discovery
     * @param handler
     *            the {@link android.os.Handler} to be executed when device discovered, setting null to use main Looper
     * @param listener
     *            the {@link com.solvilio.dataman.sdk.discovery.EthernetDiscoverer.OnDataManDeviceDetectedListener}
     *            that will receive notifications each time a device is detected
     * @throws IllegalArgumentException
     *             the passed in NetworkInterface does not have an InterfaceAddress with a non-null broadcast address
     */
    public EthernetDiscoverer(NetworkInterface networkInterface, Handler handler,
            OnDataManDeviceDetectedListener listener) throws IllegalArgumentException
    {
        // A null handler falls back to the main Looper, so listener callbacks then always run on
        // the UI thread.
        if(handler != null)
            mHandler = handler;
        else
            mHandler = new Handler(Looper.getMainLooper());

        // The last matching address wins when several qualify; only addresses with a broadcast
        // address and not loopback are usable.
        for (InterfaceAddress ia : networkInterface.getInterfaceAddresses()) {
            if (ia.getBroadcast() != null && !ia.getAddress().isLoopbackAddress()) {
                mIa = ia;
            }
        }

        // Without a broadcast address no identifier can be sent, so construction fails here rather
        // than at discovery time.
        if (mIa == null) {
            throw new IllegalArgumentException(
                    "No InterfaceAddress is available on the specified NetworkInterface");
        }

        this.mListener = listener;
    }

    /**
     * Returns the current device type filter, which restricts the types of devices that will be reported by this
     * Discoverer.
     *
     * @return the current device type filter
     */
    public int getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Sets the device type filter, which restricts the types of devices this Discoverer will report.
     *
     * @param deviceFilter the new device type filter to use
     */
    public void setDeviceFilter(int deviceFilter) {
        this.deviceFilter = deviceFilter;
    }

    /**
     * Begin a continuous process of detecting devices.
     *
     * @throws IllegalArgumentException
     *             if there is a problem starting the detection process
     */
    public void startDeviceDiscovery() throws IllegalArgumentException {
        startDeviceDiscovery(true);
    }

    /**
     * Begin a continuous process of detecting devices.
     *
     * @param acceptBootupPackets
     *          allows listening to CogNamer bootup packets in addition to hello packets
     * @throws IllegalArgumentException
     *             if there is a problem starting the detection process
     */
    public void startDeviceDiscovery(final boolean acceptBootupPackets) throws IllegalArgumentException {
        // Calling start twice keeps the first CogNamer and its bootup-packet setting; stop first
        // to change it.
        if (mCognamer != null) {
            return; // Already started.
        }

        try {
            mCognamer = new CogNamer(new CogNamerListener.OnCogNamerPacketArrivedListener() {
                @Override
                public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress sender) {
                    // command 1 is a hello packet, command 3 a bootup packet
                    if (packet.getCommand() == HelloPacket.COMMAND || (acceptBootupPackets && packet.getCommand() == BootupPacket.COMMAND)) {
                        final CogNamerDevice device;

                        if (packet.getCommand() == HelloPacket.COMMAND) {
                            device = new CogNamerDevice((HelloPacket) packet);
                        }
                        else
                            device = new CogNamerDevice((BootupPacket) packet);

                        // A device passes only if it has every bit set in deviceFilter, not just
                        // any of them; a filter of 0 passes all devices.
                        if ((device.getDeviceType() & deviceFilter) == deviceFilter && mListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // mListener is read again on the handler thread so a listener
                                    // cleared after posting is not called.
                                    OnDataManDeviceDetectedListener listener = mListener;
                                    if (listener != null) {
                                        listener.onDataManDeviceDetected(device);
                                    }
                                }
                            });
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Any failure opening CogNamer is rethrown as IllegalArgumentException with only the
            // message kept, dropping the cause.
            throw new IllegalArgumentException(e.getMessage());
        }

        // Sends one identifier right away so devices answer without waiting for their own hello
        // packets.
        sendIdentifier();
    }

    /**
     * Causes Identifier packets to be sent to DataMan devices on the network.
     */
    public void sendIdentifier() {
        // Does nothing before start or after stop, since mCognamer is null then.
        if (mIa != null && mCognamer != null) {
            InetAddress broadcast =  mIa.getBroadcast();

            mCognamer.sendIdentifier(broadcast, deviceFilter);
        }
    }

    /**
     * Stops the detection process.
     */
    public void stopDeviceDiscovery() {
        // Nulling mCognamer lets startDeviceDiscovery create a fresh one later.
        if (mCognamer != null) {
            mCognamer.close();
            mCognamer = null;
        }
    }

    /**
     * Only valid while discovery is running; mCognamer is null before start and after stop.
     */
    public void setLogger(Logger logger) {
        mCognamer.setLogger(logger);
    }

    /**
     * A class implements OnDataManDeviceDetected will receive notifications each time a DataMan device detected by the
     * {@link EthernetDiscoverer} when the detection process is running.
     *
     * @see EthernetDiscoverer
     */
    public interface OnDataManDeviceDetectedListener {
        /**
         * Called when a DataMan device has been detected.
         *
         * @param device the detected DataMan device
         */
        void onDataManDeviceDetected(CogNamerDevice device);
    }

}
