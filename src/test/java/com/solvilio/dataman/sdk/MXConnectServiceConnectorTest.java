package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;
import com.solvilio.mxconnect.service.MXConnectService;
import com.solvilio.standin.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MXConnectServiceConnectorTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();

    private void installMXConnect() {
        ComponentName component = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter());
        Intent intent = new Intent().setComponent(component);
        MXConnectService service = Robolectric.buildService(MXConnectService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
    }

    private Object nextEvent() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void mxJob() throws Exception {
        ReaderStandIn reader = new ReaderStandIn("MX-1502");
        reader.setCode("QR", "HELLO".getBytes(StandardCharsets.US_ASCII));
        MXConnectService.setReader(reader);
        installMXConnect();
        HandlerThread thread = new HandlerThread("listeners");
        thread.start();
        DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(app, new Handler(thread.getLooper()));
        dms.setResultTypes(java.util.EnumSet.of(ResultType.READ_STRING));
        dms.setOnConnectedListener(sender -> events.add("connected"));
        dms.setOnConnectionErrorListener((sender, ex) -> events.add(ex));
        dms.setOnDisconnectedListener(sender -> events.add("disconnected"));
        dms.setOnReadStringArrivedListener((sender, id, text) -> events.add("string " + id + " " + text));
        dms.connect();
        assertEquals("connected", nextEvent());
        dms.sendCommand("GET DEVICE.TYPE", (s, r) -> events.add(r.getPayLoad()));
        assertEquals("MX-1502", nextEvent());
        dms.sendCommand("TRIGGER ON");
        assertEquals("string 1 HELLO", nextEvent());
        dms.disconnect();
        assertEquals("disconnected", nextEvent());
    }

    @Test
    public void noMXConnect() throws Exception {
        DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(app);
        dms.setOnConnectionErrorListener((sender, ex) -> events.add(ex));
        dms.connect();
        Object e = nextEvent();
        assertTrue(String.valueOf(e), e instanceof MXConnectException);
    }

    @Test
    public void noReader() throws Exception {
        MXConnectService.setReader(null);
        installMXConnect();
        DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(app);
        dms.setOnConnectionErrorListener((sender, ex) -> events.add(ex));
        dms.connect();
        Object e = nextEvent();
        assertTrue(String.valueOf(e), e instanceof MXConnectException);
    }

    @Test
    public void interruptedConnectFails() throws Exception {
        installMXConnect();
        MXConnectServiceConnector connector = new MXConnectServiceConnector(app, false);
        Thread opener = new Thread(() -> {
            try {
                connector.open("", "");
                events.add("open");
            } catch (Exception e) {
                events.add(e);
            }
        });
        opener.start();
        while (opener.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        opener.interrupt();
        Object e = events.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(e), e instanceof InterruptedException);
        assertEquals(SystemConnectorState.Closed, connector.getState());
    }
}
