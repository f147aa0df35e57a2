package com.solvilio.mobile.barcode.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.MXHelper;
import com.solvilio.dataman.sdk.exceptions.MXConnectException;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.standin.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class MXReaderDeviceTest {
    /**
     * One queue for listener and callback events; the assertions rely on their order of arrival.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The host's part: MX Connect installed, its service bound to the stand-in, with the reader
     * (null for none) on its USB port.
     */
    private void installMXConnect(ReaderStandIn reader) {
        MXConnectService.setReader(reader);
        ComponentName component = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter());
        Intent intent = new Intent().setComponent(component);
        MXConnectService service = Robolectric.buildService(MXConnectService.class, intent).create().get();
        // Binding an intent for this component returns the created service's binder, so the
        // connector talks to the service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    private ReaderDevice mxDevice() {
        // The listener set below turns availability changes and scan results into queued events.
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onReadResultReceived(ReaderDevice readerDevice, ReadResults results) {
                events.add(results);
            }

            @Override
            public void onAvailabilityChanged(ReaderDevice readerDevice) {
                events.add("availability");
            }

            // Connection changes are not queued, so they never appear among the events the test
            // consumes.
            @Override
            public void onConnectionStateChanged(ReaderDevice readerDevice) {
            }
        });
        return device;
    }

    /**
     * Runs the main looper, where the service, the connector's replies and the listeners run,
     * until an event arrives; null after 10 s.
     */
    private Object nextEvent() throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s limit; idling first runs pending main-looper work
        // before each poll.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll();
            if (event != null) {
                return event;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void mxReaderJob() throws Exception {
        ReaderStandIn reader = new ReaderStandIn("MX-1502");
        installMXConnect(reader);
        ReaderDevice device = mxDevice();

        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Availability follows the attached USB accessory: UNAVAILABLE with none, AVAILABLE once
        // an MX accessory is attached.
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());
        shadowOf(usbManager).setAttachedUsbAccessory(new UsbAccessory("Solvilio", "MX", null, "1", null, "1"));
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

        assertTrue(device.startAvailabilityListening());
        // Each of the three broadcasts must produce exactly one availability event while
        // listening.
        for (String action : new String[]{MXHelper.ACTION_MX_ATTACHED, MXHelper.ACTION_MX_DETACHED, MXHelper.READER_AVAILABLE}) {
            app.sendBroadcast(new Intent(action));
            assertEquals(action, "availability", nextEvent());
        }
        device.stopAvailabilityListening();
        // After stopping, an attach broadcast must leave the queue empty once the looper has run.
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.poll());

        // The callback queues "connected" on success or the error itself, so a failure shows up in
        // the assertion message.
        device.connect((sender, error) -> events.add(error == null ? "connected" : error));
        assertEquals("connected", nextEvent());
        assertEquals(ConnectionState.Connected, device.getConnectionState());

        // An ECI marker picks the charset of the bytes after it (ISO-8859-2 here) and is removed.
        byte[] marker = "\\000004".getBytes(Charset.forName("US-ASCII"));
        byte[] text = "Łódź".getBytes(Charset.forName("ISO-8859-2"));
        byte[] code = new byte[marker.length + text.length];
        System.arraycopy(marker, 0, code, 0, marker.length);
        System.arraycopy(text, 0, code, marker.length, text.length);
        reader.setCode("QR", code);
        device.startScanning();
        ReadResults results = (ReadResults) nextEvent();
        assertEquals(1, results.getCount());
        assertEquals("Łódź", results.getResultAt(0).getReadString());
        assertEquals(Symbology.QR, results.getResultAt(0).getSymbology());
        assertTrue(results.getResultAt(0).isGoodRead());

        // Each callback queues a string of its values, so one assertion checks the symbology, the
        // state and a null error together.
        device.setSymbologyEnabled(Symbology.DATAMATRIX, true, (sender, symbology, on, error) -> events.add(symbology.name() + " " + on + " " + error));
        assertEquals("DATAMATRIX true null", nextEvent());
        device.isSymbologyEnabled(Symbology.DATAMATRIX, (sender, symbology, on, error) -> events.add(symbology.name() + " " + on + " " + error));
        assertEquals("DATAMATRIX true null", nextEvent());
        device.setLightsOn(true, (sender, on, error) -> events.add("lights " + on + " " + error));
        assertEquals("lights true null", nextEvent());
        // The reader's LIGHT.DIRECT setting shows what setLightsOn sent, four ON values;
        // resetConfig brings it back to four OFF.
        assertEquals("ON ON ON ON", reader.getSetting("LIGHT.DIRECT"));
        device.isLightsOn((sender, on, error) -> events.add("lights " + on + " " + error));
        assertEquals("lights true null", nextEvent());
        device.resetConfig((sender, error) -> events.add("reset " + error));
        assertEquals("reset null", nextEvent());
        assertEquals("OFF OFF OFF OFF", reader.getSetting("LIGHT.DIRECT"));
        // beep has no callback, so nothing is queued for it and the next event is the battery
        // answer.
        device.beep();
        // The charge is set before the request, so the answer carries 42.
        reader.setBatteryCharge(42);
        device.getDeviceBatteryLevel((sender, level, error) -> events.add("battery " + level + " " + error));
        assertEquals("battery 42 null", nextEvent());

        device.disconnect();
        // Disconnect completes asynchronously, so the loop idles the looper up to 500 times until
        // the state is Disconnected.
        for (int i = 0; i < 500 && device.getConnectionState() != ConnectionState.Disconnected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }

    @Test
    public void withoutMXConnectOrReaderConnectFails() throws Exception {
        // Without installMXConnect no service is registered, so connect must fail with
        // MXConnectException.
        ReaderDevice device = mxDevice();
        device.connect((sender, error) -> events.add(error == null ? "connected" : error));
        Object notInstalled = nextEvent();
        assertTrue(String.valueOf(notInstalled), notInstalled instanceof MXConnectException);

        // With the service installed but no reader, connect still fails and the device stays
        // Disconnected.
        installMXConnect(null);
        device.connect((sender, error) -> events.add(error == null ? "connected" : error));
        Object noReader = nextEvent();
        assertTrue(String.valueOf(noReader), noReader instanceof MXConnectException);
        assertEquals(ConnectionState.Disconnected, device.getConnectionState());
    }
}
