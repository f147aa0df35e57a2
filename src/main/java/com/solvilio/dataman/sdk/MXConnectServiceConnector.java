/*
 * Links to the MXConnect app's background service through Android Messenger IPC and exposes it as
 * a byte stream. connectImpl starts and binds the service, then blocks on connectLock until
 * MessageHandler reports MESSAGE_ID_CONNECTED or MESSAGE_ID_CONNECTION_FAILED, terminate wakes it,
 * or the timeout passes. onServiceConnected builds both messengers and registers the client
 * messenger, which is how the service's replies reach MessageHandler. Incoming data messages are
 * appended to readBuffer, and readImpl drains it under the buffer's own lock, waiting on readLock
 * while it is empty. terminate sets readBufferPos to -1 so readers see end of stream until the
 * next connectImpl resets it.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solvilio.dataman.sdk.exceptions.MXConnectException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class MXConnectServiceConnector extends AbstractSystemConnector {
    /**
     * Only the starting capacity of readBuffer; ByteArrayOutputStream grows past it, so it does
     * not cap how much unread data can pile up.
     */
    private static final int MAX_BUF_SIZE = 65536;
    /**
     * Used when connectImpl is given 0, giving a 15000 ms wait for the service's reply.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;

    /**
     * Monitor that connectImpl waits on; it is notified by MESSAGE_ID_CONNECTED, by
     * MESSAGE_ID_CONNECTION_FAILED and by terminate.
     */
    private final Object connectLock = new Object();
    /**
     * Monitor that readImpl sleeps on while readBuffer is empty; it is notified when data arrives
     * and by terminate.
     */
    private final Object readLock = new Object();
    private Context context;
    private Messenger mServiceMessenger;
    private Messenger mClientMessenger;
    private boolean isBound = false;
    /**
     * Written on the handler's thread and read by the connecting and disconnecting threads, hence
     * volatile.
     */
    private volatile boolean connected = false;
    /**
     * Holds received bytes not yet handed out; every access synchronizes on this object, including
     * the writes from MessageHandler.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream(MAX_BUF_SIZE);
    /**
     * Offset of the first unread byte in readBuffer, or -1 after terminate, which makes readImpl
     * return -1 until connectImpl resets it to 0.
     */
    private int readBufferPos = 0;
    /**
     * Passed to the service as EXTRA_FULL_DISCONNECT when disconnecting.
     */
    private boolean fullDisconnect = false;

    MXConnectServiceConnector(Context context, boolean fullDisconnect) {
        this.context = context;
        this.fullDisconnect = fullDisconnect;
    }

    @Override
    protected int connectImpl(int timeoutInMs) throws Exception {
        final long t0 = System.currentTimeMillis();

        log("MXConnectServiceConnector.connectImpl", "timeout=" + timeoutInMs);


        // Here a timeout of 0 means the default, unlike readImpl, where 0 waits without limit.
        if (timeoutInMs == 0) {
            timeoutInMs = DEFAULT_CONNECT_TIMEOUT;
        }

        // Clears bytes and the -1 end marker left from a previous session, so reads on the new one
        // start empty.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }

        try {
            ComponentName componentName = new ComponentName(MXHelper.getMXConnectApplicationId(context), "com.solvilio.mxconnect.service.MXConnectService");
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(componentName);
            ComponentName serviceResult;
            // The service is started before it is bound; a null result means no matching service
            // was found, and that is turned into an install hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serviceResult = context.startForegroundService(serviceIntent);
            } else {
                serviceResult = context.startService(serviceIntent);
            }
            if (serviceResult == null) {
                throw new MXConnectException("Unable to start service, please check, whether MXConnect app is installed on your device.");
            }

            // Binding only leads to onServiceConnected; the connection counts as made only once
            // the service answers with MESSAGE_ID_CONNECTED. Those callbacks run on the main
            // thread, so waiting below on the main thread would hold them back until the timeout.
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            log("MXConnectServiceConnector.connectImpl", "Service bound");

            // Checking connected under the lock before waiting keeps a reply that arrived during
            // binding from being missed; with a timeout of 0 the wait lasts at most 15000 ms.
            synchronized (connectLock) {
                if (!connected) {
                    connectLock.wait(timeoutInMs);
                }
            }

            // A failure reply, terminate and a timeout all leave connected false and give the same
            // exception.
            if (!connected) {
                log("MXConnectServiceConnector.connectImpl", "Connection has failed: The device might be busy or offline.");
                throw new MXConnectException("The device might be busy or offline.");
            }

        } catch (InterruptedException e) {
            // Interruption is passed through unchanged, and the finally block still unbinds.
            log("connectImpl", "Interrupted: " + e.getMessage());
            throw e;
        } catch (MXConnectException e) {
            throw e;
        } catch (Exception e) {
            throw new MXConnectException("An unknown error is occurred while connecting via MX Connect. Please make sure that you have the latest version of MX Connect installed.");
        } finally {
            // Runs on every exit, so a failed or interrupted attempt does not leave the binding in
            // place.
            if (!connected) {
                unbindService();
            }
        }

        // Elapsed milliseconds covering start, bind and the wait for the reply.
        long connectionTime = System.currentTimeMillis() - t0;
        return (int) connectionTime;
    }

    @Override
    protected void disconnectImpl() throws Exception {

        // Does nothing unless onServiceConnected has run and no unbind or service loss has
        // happened since.
        if (isBound) {
            log("MXConnectServiceConnector.disconnectImpl", "");
            // Carries the client messenger, this app's package name and the fullDisconnect flag
            // given to the constructor.
            Message message = Message.obtain(null, ServiceConstants.MESSAGE_ID_DISCONNECT, 0, 0);
            message.replyTo = mClientMessenger;
            Bundle bundle = new Bundle();
            bundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
            bundle.putBoolean(ServiceConstants.EXTRA_FULL_DISCONNECT, fullDisconnect);
            message.setData(bundle);

            try {
                mServiceMessenger.send(message);
            } catch (Exception e) {
                throw new MXConnectException(e.getMessage());
            } finally {
                // Whether or not the send succeeded, the binding is dropped if still connected,
                // and terminate wakes any blocked reader or connector.
                if (connected) {
                    unbindService();
                }
                terminate();
            }
        }
    }

    @Override
    protected void writeImpl(byte[] bytes, int offset, int length) throws Exception {

        Bundle messageBundle = new Bundle();
        // Only a partial slice is copied; the whole array is sent when the slice is all of it.
        int sliceEnd = offset + length;
        // Example: offset 2 and length 3 on a 10-byte array copies indices 2 to 4, while offset 0
        // and length 10 send the array itself.
        if (offset > 0 || sliceEnd < bytes.length) {
            messageBundle.putByteArray(ServiceConstants.EXTRA_DATA, Arrays.copyOfRange(bytes, offset, sliceEnd));
        } else {
            messageBundle.putByteArray(ServiceConstants.EXTRA_DATA, bytes);
        }


        try {
            // Any send failure is reported as a plain IOException without its cause.
            sendMessageToServer(ServiceConstants.MESSAGE_ID_DATA, messageBundle);
        } catch (Exception e) {
            throw new IOException("Failed to send IPC message");
        }

        Thread.sleep(1);
    }

    @Override
    protected int readImpl(byte[] dataOut, int dataOffset, int dataLength, int timeoutInMs) {
        // A zero-length request returns 0 at once, before the -1 end marker is checked.
        if (dataLength == 0) {
            return 0;
        }
        log("MXConnectServiceConnector.readImpl", "timeout=" + timeoutInMs);
        // The deadline is fixed once, so repeated wakeups do not stretch the total wait.
        long endTime = System.currentTimeMillis() + timeoutInMs;
        try {
            do {
                synchronized (readBuffer) {
                    // Set by terminate; tells the caller the link has ended.
                    if (readBufferPos == -1) {
                        return -1;
                    }
                    // Returns 0 when the buffer is empty, in which case the loop goes on to wait.
                    int readLen = feedBuffer(dataOut, dataOffset, dataLength);
                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;

                    }
                }

                synchronized (readLock) {
                    // A wakeup may find no data, so the loop rechecks until the timeout has passed
                    // and then returns 0, nothing read yet. A timeout of 0 waits without limit.
                    long timeLeft = endTime - System.currentTimeMillis();
                    if (timeoutInMs > 0 && timeLeft <= 0) {
                        return 0;
                    }
                    readLock.wait(timeoutInMs > 0 ? timeLeft : 0);
                }

            } while (true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports end of stream with -1.
            Thread.currentThread().interrupt();
        }

        return -1;
    }


    @Override
    protected boolean authenticate(String user, String password, int timeoutInMs) throws IOException {
        return true;
    }

    /**
     * Best effort: send failures are ignored.
     */
    protected void sendBatteryStatusUpdateToMXConnect(int batteryPercentage) {
        Bundle messageBundle = new Bundle();
        messageBundle.putInt(ServiceConstants.EXTRA_BATTERY_PERCENTAGE, batteryPercentage);
        try {
            sendMessageToServer(ServiceConstants.MESSAGE_ID_BATTERY_UPDATE, messageBundle);
        } catch (Exception ignore) {
        }
    }


    /**
     * Caller must hold the readBuffer lock. Copies the whole buffer out on each call and returns
     * up to dataLength bytes from readBufferPos. Example: with 10 bytes held, pos 6 and a request
     * of 8, readLen is 4 and indices 6 to 9 are copied; pos then reaches 10, so the buffer is
     * emptied and pos set to 0. An empty buffer gives 0.
     */
    private int feedBuffer(byte[] dataOut, int dataOffset, int dataLength) {
        byte[] readBufToByte = readBuffer.toByteArray();

        int readLen = dataLength;

        if (readBufferPos + dataLength > readBufToByte.length) {
            readLen = readBufToByte.length - readBufferPos;
        }

        System.arraycopy(readBufToByte, readBufferPos, dataOut, dataOffset, readLen);

        readBufferPos += readLen;

        if (readBufferPos >= readBufToByte.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }

        return readLen;
    }

    /**
     * Message ids and bundle keys of the IPC protocol; the values have to match those the service
     * uses.
     */
    interface ServiceConstants {
        String EXTRA_DATA = "data";
        String EXTRA_ERROR_MESSAGE = "errorMessage";
        String EXTRA_CLIENT_PACKAGE_NAME = "package_name";
        String EXTRA_FULL_DISCONNECT = "full_disconnect";
        String EXTRA_BATTERY_PERCENTAGE = "battery_percentage";
        int MESSAGE_ID_ISCONNECTED = 1004;
        int MESSAGE_ID_CONNECTED = 1001;
        int MESSAGE_ID_DISCONNECTED = 1002;
        int MESSAGE_ID_CONNECTION_FAILED = 1005;
        int MESSAGE_ID_DATA = 102;
        int MESSAGE_ID_DISCONNECT = 101;
        int MESSAGE_ID_REGISTER_EVENT_RECEIVER = 100;
        int MESSAGE_ID_BATTERY_UPDATE = 103;
    }

    /**
     * Receives the service's replies. It holds the connector weakly so queued messages do not keep
     * it alive; once the connector is collected, messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MXConnectServiceConnector> weakConnector;

        public MessageHandler(MXConnectServiceConnector connector) {
            // The no-argument Handler constructor binds to the calling thread's Looper, here the
            // main thread that runs onServiceConnected.
            super();
            weakConnector = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message message) {
            MXConnectServiceConnector connector = weakConnector.get();
            if (connector == null) {
                return;
            }

            switch (message.what) {
                case ServiceConstants.MESSAGE_ID_CONNECTED: {
                    // Setting the flag and notifying under connectLock pairs with the
                    // check-then-wait in connectImpl.
                    synchronized (connector.connectLock) {
                        connector.connected = true;
                        connector.connectLock.notify();
                    }
                }
                break;
                case ServiceConstants.MESSAGE_ID_DISCONNECTED: {
                    connector.log("MXConnectServiceConnector.handleMessage", "disconnected");
                    // Unbinds and then terminates, waking readers with -1 and any pending
                    // connectImpl, which then fails.
                    connector.unbindService();
                    connector.terminate();
                }
                break;
                case ServiceConstants.MESSAGE_ID_CONNECTION_FAILED: {
                    connector.log("MXConnectServiceConnector.handleMessage", "Connection failed");

                    // Wakes connectImpl early; it sees connected false and throws.
                    synchronized (connector.connectLock) {
                        connector.connected = false;
                        connector.connectLock.notify();

                    }
                }
                break;
                case ServiceConstants.MESSAGE_ID_DATA: {
                    byte[] data = message.getData().getByteArray(ServiceConstants.EXTRA_DATA);
                    synchronized (connector.readBuffer) {
                        try {
                            // A message without a payload makes this write throw, which is only
                            // logged; the reader is still woken and finds nothing new.
                            connector.readBuffer.write(data);
                        } catch (Exception e) {
                            connector.log("MXConnectServiceConnector.handleMessage MESSAGE_ID_DATA", "Error " + e.getMessage());
                        }
                    }
                    if (data != null) {
                        connector.log("MXConnectServiceConnector.handleMessage", "Read data len: " + data.length);
                    }

                    synchronized (connector.readLock) {
                        // notify wakes a single waiting reader, which then takes the data under
                        // the readBuffer lock.
                        connector.readLock.notify();
                    }

                }
                break;
                default:
                    // Unknown ids go to the base Handler, which does nothing with them.
                    super.handleMessage(message);
                    break;
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Runs on the main thread after bindService; the new client messenger is the address
            // for every reply that MessageHandler handles.
            isBound = true;
            mServiceMessenger = new Messenger(service);
            mClientMessenger = new Messenger(new MessageHandler(MXConnectServiceConnector.this));
            // Sends the client messenger to the service so that replies can reach MessageHandler.
            registerEventReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away; terminating makes blocked connects and
            // reads return instead of waiting out their timeouts.
            mServiceMessenger = null;
            isBound = false;

            terminate();
        }
    };

    /**
     * Sends MESSAGE_ID_REGISTER_EVENT_RECEIVER with replyTo and the package name; a failed send is
     * only logged.
     */
    private void registerEventReceiver() {
        Message messageForService = Message.obtain(null, ServiceConstants.MESSAGE_ID_REGISTER_EVENT_RECEIVER, 0, 0);
        messageForService.replyTo = mClientMessenger;
        Bundle messageBundle = new Bundle();
        messageBundle.putString(ServiceConstants.EXTRA_CLIENT_PACKAGE_NAME, context.getApplicationContext().getPackageName());
        messageForService.setData(messageBundle);

        try {
            mServiceMessenger.send(messageForService);
        } catch (Exception e) {
            log("registerEventReceiver", "Failed to send message " + e.getMessage());
        }
    }

    /**
     * Marks the link ended and wakes one waiter on readLock and one on connectLock, so a blocked
     * readImpl returns -1 and a blocked connectImpl fails at once.
     */
    private void terminate() {
        log("MXConnectServiceConnector.terminate", "");
        connected = false;
        synchronized (readBuffer) {
            readBufferPos = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }
        synchronized (connectLock) {
            connectLock.notify();
        }
    }

    /**
     * Errors from unbinding, such as when nothing is bound, are swallowed, so each of its three
     * callers may invoke it even after an earlier unbind.
     */
    private void unbindService() {
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
            }
            log("unbindService", "Service unbound");
        }
        isBound = false;
    }

    /**
     * Unlike registration and disconnect, these messages carry no replyTo. A RemoteException is
     * logged and rethrown for the caller to map.
     */
    private void sendMessageToServer(int messageId, Bundle messageBundle) throws RemoteException {
        Message message = Message.obtain(null, messageId);
        if (messageBundle != null) {
            message.setData(messageBundle);
        }
        try {
            mServiceMessenger.send(message);
        } catch (RemoteException e) {
            log("sendMessageToServer", "Failed to send message to remote " + e.getMessage());
            throw e;
        }
    }

}
