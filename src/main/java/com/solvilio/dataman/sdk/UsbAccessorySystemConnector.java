/*
 * Talks to a USB accessory through the single file descriptor UsbManager opens for it, reading and
 * writing it as plain streams. connectImpl opens the accessory, wraps the descriptor in input and
 * output streams, writes a CRLF probe and pauses for a second. The other overrides use those
 * streams and return quietly when they are missing. close first queues a session-close command on
 * the writer executor, then hands over to the base class.
 */
package com.solvilio.dataman.sdk;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.solvilio.dataman.sdk.exceptions.NoAccessoryDeviceException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

class UsbAccessorySystemConnector extends AbstractSystemConnector {
    private final UsbManager usbManager;
    private final UsbAccessory usbAccessory;
    private ParcelFileDescriptor fileDescriptor;
    private FileInputStream fileInputStream;
    private FileOutputStream fileOutputStream;

    UsbAccessorySystemConnector(UsbManager usbManager, UsbAccessory usbAccessory) {
        this.usbManager = usbManager;
        this.usbAccessory = usbAccessory;
        log("MXUsbAccessoryConnection", "Created");
    }

    @Override
    protected int connectImpl(int timeoutInMilliSeconds) throws Exception {
        long t0 = System.currentTimeMillis();

        // openAccessory returns null when the accessory cannot be opened, for example without
        // permission.
        fileDescriptor = usbManager.openAccessory(usbAccessory);
        if (fileDescriptor == null) {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory");
            throw new IOException("Failed to open Accessory");
        }
        // Throws IOException if the other side has reported an error on the descriptor.
        fileDescriptor.checkError();

        FileDescriptor fd = fileDescriptor.getFileDescriptor();
        if (!fd.valid()) {
            log("MXUsbAccessoryConnection.connect", "Failed to open accessory (fd invalid)");
            throw new IOException("Failed to open Accessory");
        }

        fileInputStream = new FileInputStream(fd);
        fileOutputStream = new FileOutputStream(fd);

        try {
            String newline = "\r\n";
            // A failed probe write is reported as NoAccessoryDeviceException rather than a plain
            // IOException.
            byte[] dummyData = newline.getBytes(StandardCharsets.US_ASCII);
            fileOutputStream.write(dummyData);

        } catch (IOException ex) {
            throw new NoAccessoryDeviceException(ex.getMessage(), ex);
        }
        try {
            // A fixed one-second pause that is counted in the returned connection time, so a
            // successful connect reports at least about 1000 ms; an interrupt here is swallowed
            // and the thread's interrupt flag stays cleared.
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {

        }

        long connectionTime = System.currentTimeMillis() - t0;
        return (int) connectionTime;
    }

    @Override
    protected void disconnectImpl() throws Exception {
        // Flush errors are ignored so that the streams and descriptor still get closed.
        try {
            if (fileOutputStream != null)
                fileOutputStream.flush();
        } catch (IOException ignored) {
        }

        if (fileOutputStream != null)
            fileOutputStream.close();

        if (fileInputStream != null)
            fileInputStream.close();

        if (fileDescriptor != null)
            fileDescriptor.close();
    }

    @Override
    protected void writeImpl(byte[] bytes, int offset, int length) throws Exception {
        // Before a connect, or after a failed one, writes are dropped without error.
        if (fileOutputStream != null)
            fileOutputStream.write(bytes, offset, length);
    }

    @Override
    protected int readImpl(byte[] dataOut, int dataOffset, int dataLength, int timeout) {
        // Blocks until the stream yields data, and the timeout argument is not used. End of
        // stream, an I/O error or a missing stream all give -1.
        if (fileInputStream != null) {
            try {
                return fileInputStream.read(dataOut, dataOffset, dataLength);
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        // Only an open connection is closed here; any other state, including Closing, returns
        // without action.
        if (connectionState != SystemConnectorState.Open) {
            return;
        }
        if (writerExecutor != null && !writerExecutor.isShutdown()) {
            // The close command is queued rather than written inline, and super.close runs right
            // after without waiting for it; a rejected task is ignored.
            try {
                writerExecutor.execute(new SessionClosingRunnable());
            } catch (RejectedExecutionException ignore) {
            }
        }
        super.close();
    }


    private class SessionClosingRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (UsbAccessorySystemConnector.this) {
                // The flag keeps the close command from being sent twice; on a write failure it is
                // cleared so a later close can try again.
                if (sessionClosing.compareAndSet(false, true)) {
                    byte[] requestByte = "||;1>SESSION.CLOSE\r\n".getBytes();
                    try {
                        writeBytes(requestByte, 0, requestByte.length);
                    } catch (Exception e) {
                        sessionClosing.set(false);
                        log("SessionClosingRunnable.run", "Failed to write session.close. disconnecting");
                    }
                }
            }
        }
    }


    @Override
    protected boolean authenticate(String user, String password, int timeoutInMs) throws IOException {
        return true;
    }
}
