package com.solvilio.dataman.sdk.cognamer;

import static org.junit.Assert.assertEquals;

import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord.NetworkSettings;
import com.solvilio.devices.CogNamerReaderStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CogNamerTest {

    @After
    public void clearBroadcastSetting() {
        // Cleared in @After so the override never reaches later tests, even when this one fails.
        System.clearProperty("cmbsdk.cognamer.broadcast");
    }

    @Test
    public void flashIpAssignAndRebootReachTheReaderWithTheirFields() throws Exception {
        // the sends meant for 255.255.255.255 go to the loopback broadcast, where the reader listens
        System.setProperty("cmbsdk.cognamer.broadcast", "127.255.255.255");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        byte[] mac = { 2, 0, 0, 0, 0, 7 };
        InetAddress address = InetAddress.getByName("127.0.0.7");
        InetAddress mask = InetAddress.getByName("255.0.0.0");
        NetworkSettings newSettings = new NetworkSettings(false, InetAddress.getByName("127.0.0.9"), mask,
                InetAddress.getLoopbackAddress());

        try (CogNamerReaderStandIn reader = new CogNamerReaderStandIn(
                new InetSocketAddress("127.255.255.255", CogNamer.COGNAMER_PORT), 1280, mac, "r7",
                new NetworkSettings(false, address, mask, null), new PrintStream(printed, true, "UTF-8"))) {
            // The packet listener does nothing, since only the outgoing commands are checked.
            CogNamer cogNamer = new CogNamer((packet, sender) -> { });
            try {
                cogNamer.sendFlash("flash-code".getBytes(StandardCharsets.UTF_8));
                cogNamer.sendIpAssign("dev-code".getBytes(StandardCharsets.UTF_8), address, newSettings, "Lab",
                        "wifi-pw", "client-code");
                cogNamer.sendReboot(mac, "admin", "dev-code");
                // Up to 500 polls of 10 ms, about 5 s; Restart is the last expected line, and the
                // equality below also requires the three lines in send order.
                for (int i = 0; i < 500 && !printed.toString("UTF-8").contains("Restart"); i++) {
                    Thread.sleep(10);
                }
            } finally {
                cogNamer.close();
            }
        }

        String n = System.lineSeparator();
        assertEquals("r7: Flash, client passcode flash-code" + n
                + "r7: IpAssign, device passcode dev-code, settings " + newSettings
                + ", Wi-Fi Lab password wifi-pw, client passcode client-code" + n
                + "r7: Restart, user admin, device passcode dev-code" + n, printed.toString("UTF-8"));
    }
}
