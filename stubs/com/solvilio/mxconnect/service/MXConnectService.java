// Stands in for the MX Connect service app's bound service (an outside app, and the MX reader on
// USB behind it, which can't be had here). It speaks the SDK connector's Messenger protocol:
// register (100) is answered with connected (1001), or with connection failed (1005) when no
// reader is attached; data (102) goes both ways, the incoming bytes being split into DMCC command
// lines for a ReaderStandIn whose replies and results go back as data; disconnect (101) is
// answered with disconnected (1002). The host (a test or an example) makes the service known to
// the package manager and hands its binder to whoever binds it.
package com.solvilio.mxconnect.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.standin.ReaderStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class MXConnectService extends Service {
    private static final int REGISTER = 100;
    private static final int DISCONNECT = 101;
    private static final int DATA = 102;
    private static final int CONNECTED = 1001;
    private static final int DISCONNECTED = 1002;
    private static final int CONNECTION_FAILED = 1005;
    private static final String EXTRA_DATA = "data";

    private static volatile ReaderStandIn attachedReader = new ReaderStandIn("MX-1502");

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private ReaderStandIn reader;
    private Messenger client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            onMessage(message);
        }
    });

    /**
     * The reader on the service's USB port; null means no reader is attached.
     */
    public static void setReader(ReaderStandIn reader) {
        attachedReader = reader;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void onMessage(Message message) {
        switch (message.what) {
            case REGISTER:
                client = message.replyTo;
                reader = attachedReader;
                line.reset();
                send(client, reader != null ? CONNECTED : CONNECTION_FAILED, null);
                break;
            case DATA:
                byte[] data = message.getData().getByteArray(EXTRA_DATA);
                if (reader != null && data != null) {
                    onData(data);
                }
                break;
            case DISCONNECT:
                send(message.replyTo != null ? message.replyTo : client, DISCONNECTED, null);
                client = null;
                reader = null;
                break;
            default:
                break;
        }
    }

    private void onData(byte[] data) {
        for (byte b : data) {
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String command = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            if (command.endsWith("\r")) {
                command = command.substring(0, command.length() - 1);
            }
            byte[] answer = reader.handleCommand(command);
            if (answer.length > 0) {
                send(client, DATA, answer);
            }
        }
    }

    private static void send(Messenger to, int what, byte[] data) {
        if (to == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray(EXTRA_DATA, data);
            message.setData(bundle);
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            // The client is gone.
        }
    }
}
