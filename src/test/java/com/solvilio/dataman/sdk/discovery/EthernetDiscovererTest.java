package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.NetworkUtils;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord.NetworkSettings;
import com.solvilio.devices.CogNamerReaderStandIn;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sun.misc.Unsafe;

/**
 * The readers are stand-ins listening on the loopback broadcast 127.255.255.255. No interface of
 * the machine has that broadcast address, so the discoverer is given a NetworkInterface object
 * that says it has: nothing is sent beyond loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {
    /**
     * Filled by the discoverer's callback; the tests wait on its size and assert on its entries.
     */
    private final List<CogNamerDevice> found = new ArrayList<>();
    private final List<Closeable> readers = new ArrayList<>();
    private EthernetDiscoverer discoverer;

    @After
    public void tearDown() throws Exception {
        // Stopping the discoverer first closes its socket; the field is null when a test never
        // built one.
        if (discoverer != null) {
            discoverer.stopDeviceDiscovery();
        }
        for (Closeable reader : readers) {
            reader.close();
        }
    }

    @Test
    public void discoveryReportsReadersWithAllFilterBitsOnlyAndStops() throws Exception {
        // 0x0501 & 0x0500 is 0x0500, so "match" passes the filter, while 0x0400 & 0x0500 is only
        // 0x0400, so "partial" is never reported.
        startReader("match", 0x0501, 2);
        startReader("partial", 0x0400, 3);
        // found::add collects each reported device; the interface gives the loopback broadcast as
        // the place to send.
        discoverer = new EthernetDiscoverer(loopbackBroadcastInterface(), null, found::add);

        discoverer.startDeviceDiscovery(); // default filter 1280 = 0x0500
        // The first report answers the discovery start; sendIdentifier draws a second answer from
        // the same reader, so both entries are "match".
        waitForFound(1);
        discoverer.sendIdentifier();
        waitForFound(2);
        for (CogNamerDevice device : found) {
            assertEquals("match", device.getName());
            assertEquals(0x0501, device.getDeviceType());
            assertEquals(InetAddress.getByName("127.0.0.2"), device.getNetworkSettings().getIpAddress());
        }

        discoverer.stopDeviceDiscovery();
        // A matching bootup would be reported if discovery still listened; the sleep and idle give
        // it time, and the count must stay 2.
        sendToDiscoverer(bootupDatagram(0x0500));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, found.size());
    }

    @Test
    public void malformedDatagramIsSkippedAndLogged() throws Exception {
        List<String> logged = new ArrayList<>();
        discoverer = new EthernetDiscoverer(loopbackBroadcastInterface(), null, found::add);
        // The logger is set after starting but before any datagram is sent, so it sees the one
        // parse failure.
        discoverer.startDeviceDiscovery(true);
        discoverer.setLogger(new Logger() {
            public boolean isEnabled() { return true; }
            public void log(String tag, String message) { logged.add(message); }
            public void log(String tag, String message, Exception e) { logged.add(message); }
            public void logTraffic(int sessionId, boolean inbound, byte[] data, int offset, int count) { }
            public int getNextUniqueSessionId() { return 0; }
        });

        // Record type 1 announces length 4 but only one value byte follows, so parsing fails and
        // one log entry is made.
        sendToDiscoverer(new byte[] { 1, 3, 1, 0, 4, 0 }); // a bootup whose record is cut short
        // The good bootup after it shows the receive loop carries on after a bad datagram.
        sendToDiscoverer(bootupDatagram(0x0500));
        waitForFound(1);
        assertEquals(0x0500, found.get(0).getDeviceType());
        assertEquals(1, logged.size());
        // Stopping closes the socket; the failed receive hands nothing to the parser.
        discoverer.stopDeviceDiscovery();
        // After stopping, the wait confirms that the socket's closing adds no second log entry.
        Thread.sleep(200);
        assertEquals(1, logged.size());
    }

    @Test
    public void wifiIpAddressIsReadLowestByteFirst() throws Exception {
        // 0x1401A8C0 read lowest byte first gives C0, A8, 01, 14, that is 192.168.1.20.
        assertEquals(InetAddress.getByName("192.168.1.20"), NetworkUtils.intToInetAddress(0x1401A8C0));
    }

    private void startReader(String name, int type, int lastOctet) throws Exception {
        readers.add(new CogNamerReaderStandIn(new InetSocketAddress("127.255.255.255", CogNamer.COGNAMER_PORT), type,
                new byte[] { 2, 0, 0, 0, 0, (byte) lastOctet }, name, new NetworkSettings(false,
                        InetAddress.getByName("127.0.0." + lastOctet), InetAddress.getByName("255.0.0.0"), null),
                System.out));
    }

    /**
     * Builds a bootup packet whose only record is the device type, as a reader announces itself.
     */
    private static byte[] bootupDatagram(int deviceType) throws Exception {
        BootupPacket bootup = new BootupPacket();
        bootup.getRecords().add(new DeviceTypeRecord(deviceType));
        return bootup.createPacketBuffer();
    }

    /**
     * Sends one datagram from a socket on a free local port to the CogNamer port on loopback,
     * where the discoverer receives it.
     */
    private static void sendToDiscoverer(byte[] datagram) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(),
                    CogNamer.COGNAMER_PORT));
        }
    }

    /**
     * Up to 500 rounds of 10 ms, idling the main looper each time so posted callbacks run; the
     * exact count is then asserted, so extra reports fail too.
     */
    private void waitForFound(int count) throws InterruptedException {
        for (int i = 0; i < 500 && found.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, found.size());
    }

    /** A NetworkInterface whose one address (0.0.0.0, never sent to) has the loopback broadcast. */
    private static NetworkInterface loopbackBroadcastInterface() throws Exception {
        // allocateInstance creates InterfaceAddress and NetworkInterface without running their
        // constructors, and put sets their private fields by offset; the field names must match
        // the JDK classes or getDeclaredField throws NoSuchFieldException.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        InterfaceAddress address = (InterfaceAddress) unsafe.allocateInstance(InterfaceAddress.class);
        put(unsafe, address, "address", InetAddress.getByName("0.0.0.0"));
        put(unsafe, address, "broadcast", InetAddress.getByName("127.255.255.255"));
        NetworkInterface networkInterface = (NetworkInterface) unsafe.allocateInstance(NetworkInterface.class);
        // With bindings holding this single address, the interface reports one address whose
        // broadcast is 127.255.255.255.
        put(unsafe, networkInterface, "bindings", new InterfaceAddress[] { address });
        return networkInterface;
    }

    private static void put(Unsafe unsafe, Object object, String field, Object value) throws Exception {
        unsafe.putObject(object, unsafe.objectFieldOffset(object.getClass().getDeclaredField(field)), value);
    }
}
