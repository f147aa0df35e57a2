/*
 * Tests the CogNamer packet codec. It checks the exact bytes of an IdentifyPacket and round-trips
 * an IpAssignPacket through createPacketBuffer and CogNamerPacket.parse. It also checks that
 * malformed datagrams are rejected with IllegalArgumentException and that records of unknown type
 * are skipped. The layout seen is a version byte and a command byte, then records of a type byte,
 * a two-byte length (high byte first) and the value.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord.NetworkSettings;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CogNamerPacketTest {

    @Test
    public void packetsRoundTripThroughTheWireLayout() throws Exception {
        IdentifyPacket identify = new IdentifyPacket();
        identify.getRecords().add(new DeviceTypeRecord(1280));
        // version 1, command 2, then record type 1, length 4, value 0x00000500
        assertArrayEquals(new byte[] { 1, 2, 1, 0, 4, 0, 0, 5, 0 }, identify.createPacketBuffer());

        InetAddress device = InetAddress.getByName("127.0.0.7");
        NetworkSettings settings = new NetworkSettings(false, InetAddress.getByName("127.0.0.9"),
                InetAddress.getByName("255.0.0.0"), InetAddress.getByName("127.0.0.1"));
        byte[] buffer = new IpAssignPacket("dev".getBytes(StandardCharsets.UTF_8), device, settings, "Lab",
                "wifi-secret", "client").createPacketBuffer();
        // ISO-8859-1 maps each byte to one char, so this shows the Wi-Fi password never appears as
        // its plain bytes in the packet, while parse still recovers it below.
        assertFalse(new String(buffer, StandardCharsets.ISO_8859_1).contains("wifi-secret"));

        IpAssignPacket parsed = (IpAssignPacket) CogNamerPacket.parse(buffer, 0, buffer.length);
        assertArrayEquals("dev".getBytes(StandardCharsets.UTF_8), parsed.getDevicePasscode());
        assertEquals(device, parsed.getAddress());
        // NetworkSettings is compared through its toString text.
        assertEquals(settings.toString(), parsed.getNetworkSettings().toString());
        assertEquals("Lab", parsed.getWifiSSID());
        assertEquals("wifi-secret", parsed.getWifiPassword());
        assertEquals("client", parsed.getClientPasscode());
    }

    @Test
    public void malformedDatagramsAreRejectedAndUnknownRecordsSkipped() {
        // Each entry breaks one rule: too short, unknown version, unknown command, a record length
        // past the end, or a fixed-size record (device type, MAC) with the wrong length.
        byte[][] malformed = {
                { 1 },                      // no command
                { 2, 1 },                   // unknown layout version
                { 1, 99 },                  // unknown command
                { 1, 1, 1, 0, 4, 0, 0 },    // record runs past the end
                { 1, 1, 1, 0, 2, 5, 0 },    // device type of 2 bytes
                { 1, 6, 2, 0, 1, 5 },       // MAC address of 1 byte
        };
        // fail() throws AssertionError, not IllegalArgumentException, so a datagram that is
        // wrongly accepted is not swallowed by the catch.
        for (byte[] datagram : malformed) {
            try {
                CogNamerPacket.parse(datagram, 0, datagram.length);
                fail("accepted " + Arrays.toString(datagram));
            } catch (IllegalArgumentException expected) {
            }
        }

        // two bytes before the packet, then a hello with a record of unknown type 200 and a device type
        byte[] data = { 9, 9, 1, 1, (byte) 200, 0, 1, 7, 1, 0, 4, 0, 0, 5, 0 };
        // Offset 2 and length 13 make parse skip the leading 9, 9; the unknown record (type 200,
        // length 1, value 7) is stepped over by its length, leaving only the device type 0x500 =
        // 1280.
        HelloPacket hello = (HelloPacket) CogNamerPacket.parse(data, 2, data.length - 2);
        assertEquals(1, hello.getRecords().size());
        assertEquals(1280, ((DeviceTypeRecord) hello.getRecords().get(0)).getDeviceType());
    }
}
