/*
 * Checks that a connector whose open() is blocked waiting for the MX Connect service can be
 * interrupted. A service entry is registered with the Robolectric package manager so that binding
 * is attempted. A worker thread calls open() and reports either success or the thrown exception
 * through a queue. The main thread interrupts that worker once it is parked in a timed wait, then
 * requires an InterruptedException and a connector state of Closed.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MXConnectServiceConnectorTest {

    @Test
    public void anInterruptedConnectFailsAndLeavesTheConnectorClosed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.solvilio.mxconnect", "com.solvilio.mxconnect.service.MXConnectService");
        // Registering the service and an empty intent filter lets the bind find a match, so open()
        // reaches its wait instead of failing at once.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter());
        MXConnectServiceConnector connector = new MXConnectServiceConnector(context, false);
        BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        Thread opener = new Thread(() -> {
            try {
                connector.open("", "");
                outcome.add("open");
            } catch (Exception e) {
                outcome.add(e);
            }
        });
        opener.start();
        // The main looper is not run, so the service never answers and open() waits for it.
        while (opener.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        opener.interrupt();
        // The timed poll keeps the test from hanging; a null result fails the instanceof check and
        // shows "null" as the message.
        Object e = outcome.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(e), e instanceof InterruptedException);
        assertEquals(SystemConnectorState.Closed, connector.getState());
    }
}
