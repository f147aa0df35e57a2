/*
 * Opens and drives a USB serial link to a device that has a CDC communications interface and a CDC
 * data interface, filling in the connect, disconnect, read and write hooks of
 * AbstractSystemConnector. connectImpl must run first: it finds the data interface and its
 * endpoints, opens and claims the device, clears any halt on both endpoints, then raises the
 * control line. After that, writeImpl and readImpl move bytes over the two endpoints it found, and
 * disconnectImpl lowers the control line and releases the interface. The connection, interface and
 * endpoint fields set during connect are shared by every later call.
 */
package com.solvilio.dataman.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

class UsbDeviceSystemConnector extends AbstractSystemConnector {
    /**
     * These values match what UsbEndpoint.getDirection returns (0x80 for IN, 0 for OUT), so
     * findEndpoints can switch on them, and OR-ed with an endpoint number they form the wIndex of
     * endpoint requests.
     */
    private static final int INPUT_ENDPOINT_DIRECTION_MASK = 0b10000000;
    private static final int OUTPUT_ENDPOINT_DIRECTION_MASK = 0b00000000;
    /**
     * GET_STATUS and CLEAR_FEATURE are standard USB request codes; the REQUEST_TYPE values are the
     * recipient bits of bmRequestType (1 interface, 2 endpoint), and 0x22 is the CDC class request
     * SET_CONTROL_LINE_STATE.
     */
    private static final int REQUEST_GET_STATUS = 0x0;
    private static final int REQUEST_CLEAR_FEATURE = 0x1;
    private static final int REQUEST_TYPE_INTERFACE = 0x1;
    private static final int REQUEST_TYPE_ENDPOINT = 0x2;
    private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    /**
     * Null until connectImpl opens the device; writeImpl and readImpl use it without a check, so
     * they rely on an earlier successful connect.
     */
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mInputEndpoint;
    private UsbEndpoint mOutputEndpoint;
    /**
     * Position, in the device's interface list, of the last communications-class interface; it is
     * used as the wIndex of the control-line request and stays 0 when no such interface is found.
     */
    private int mCommClassInterfaceIndex;

    /**
     * Only stores the manager and the device; no USB I/O happens until connectImpl.
     */
    UsbDeviceSystemConnector(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;

        log("MXUsbDeviceConnection", "Created");
    }

    /**
     * Throws IOException if endpoints are missing or the interface cannot be claimed, and
     * SecurityException when openDevice returns null; on success returns the milliseconds spent
     * configuring after the claim.
     */
    @Override
    protected int connectImpl(int timeout) throws Exception {
        if (!findEndpoints()) {
            log("MXUsbDeviceConnection.connect", "Endpoints not found.");
            throw new IOException("Endpoints not found.");
        }

        mConnection = usbManager.openDevice(usbDevice);
        if (mConnection == null) {
            throw new SecurityException("Permission denied for the device.");
        }

        // Passing true as the force flag disconnects any kernel driver bound to the interface, so
        // this process can claim it.
        if (!mConnection.claimInterface(mInterface, true)) {
            log("MXUsbDeviceConnection.connect", "Interface could not be claimed.");
            throw new IOException("Interface could not be claimed.");
        }

        // Every timeout below counts from this instant, so the whole configuration shares one time
        // budget.
        final Date startTime = new Date();

        // Shared by both endpoint status requests
        byte[] response = new byte[2];

        // Output endpoint configuration check
        {
            // Remaining budget in ms, e.g. timeout 3000 with 1200 ms already elapsed gives 1800; a
            // timeout of 0 stays 0, which controlTransfer treats as no limit.
            int remainingTimeout = (timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - startTime.getTime()));

            // GET_STATUS addressed to the OUT endpoint (wIndex is 0 OR the endpoint number) fills
            // the two status bytes.
            int result = mConnection.controlTransfer(UsbConstants.USB_DIR_IN | REQUEST_TYPE_ENDPOINT,
                    REQUEST_GET_STATUS,
                    0,
                    OUTPUT_ENDPOINT_DIRECTION_MASK | mOutputEndpoint.getEndpointNumber(),
                    response,
                    2,
                    remainingTimeout);
            // Bit 0 of the first status byte is the halt flag; a failed request or a clear bit
            // leaves the endpoint as it is.
            if (result < 0 || (response[0] & 0x1) != 0x1) {
                // get status is not supported or not halted
                // skip it
            } else {
                // else clear feature
                remainingTimeout = (timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - startTime.getTime()));
                // CLEAR_FEATURE with feature selector 0 (endpoint halt) un-stalls the endpoint; if
                // this fails the connect is aborted.
                result = mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | REQUEST_TYPE_ENDPOINT,
                        REQUEST_CLEAR_FEATURE,
                        0,
                        OUTPUT_ENDPOINT_DIRECTION_MASK | mOutputEndpoint.getEndpointNumber(),
                        null,
                        0,
                        remainingTimeout);
                if (result < 0) {
                    log("MXUsbDeviceConnection.connect", "Output endpoint settings could not be executed.");
                    throw new IOException("Output endpoint settings could not be executed.");
                }
            }
        }

        // Input endpoint configuration check
        {
            int remainingTimeout = (timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - startTime.getTime()));

            // Same check for the IN endpoint, whose wIndex carries the 0x80 direction bit, e.g.
            // endpoint 1 gives 0x81.
            int result = mConnection.controlTransfer(UsbConstants.USB_DIR_IN | REQUEST_TYPE_ENDPOINT,
                    REQUEST_GET_STATUS,
                    0,
                    INPUT_ENDPOINT_DIRECTION_MASK | mInputEndpoint.getEndpointNumber(),
                    response,
                    2,
                    remainingTimeout);
            if (result < 0 || (response[0] & 0x1) != 0x1) {
                // get status is not supported or not halted
                // skip it
            } else {
                // else clear feature
                remainingTimeout = (timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - startTime.getTime()));

                result = mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | REQUEST_TYPE_ENDPOINT,
                        REQUEST_CLEAR_FEATURE,
                        0,
                        INPUT_ENDPOINT_DIRECTION_MASK | mInputEndpoint.getEndpointNumber(),
                        null,
                        0,
                        remainingTimeout);
                if (result < 0) {
                    log("MXUsbDeviceConnection.connect", "Input endpoint settings could not be executed.");
                    throw new IOException("Input endpoint settings could not be executed.");
                }
            }
        }

        // Interface configuration check
        {
            final int remainingTimeout = (timeout == 0 ? 0 : timeout - (int) (new Date().getTime() - startTime.getTime()));

            // Class request to an interface with wValue 1, which in the CDC control-line bitmap
            // sets DTR and leaves RTS clear.
            int result = mConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE | UsbConstants.USB_DIR_OUT,
                    REQUEST_SET_CONTROL_LINE_STATE,
                    1,
                    mCommClassInterfaceIndex,
                    null,
                    0,
                    remainingTimeout);
            if (result < 0) {
                log("MXUsbDeviceConnection.connect", "Interface settings could not be executed.");
                throw new IOException("Interface settings could not be executed.");
            }
        }

        final Date endTime = new Date();
        return (int) (endTime.getTime() - startTime.getTime());
    }

    @Override
    protected void disconnectImpl() {
        // Synchronizes on the base class's lockObject, so this runs apart from other code holding
        // that lock.
        synchronized (lockObject) {
            // Acts only after a device was opened; the request with wValue 0 drops DTR, uses a
            // fixed 5000 ms timeout and its result is ignored.
            if (mConnection != null) {
                // Reset control line
                mConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE | UsbConstants.USB_DIR_OUT,
                        REQUEST_SET_CONTROL_LINE_STATE,
                        0,
                        mCommClassInterfaceIndex,
                        null,
                        0,
                        5000);

                // The interface is released while the connection is still open, then the
                // connection is closed.
                mConnection.releaseInterface(mInterface);
                mConnection.close();
            }
        }
    }

    @Override
    protected void writeImpl(byte[] b, int off, int len) throws Exception {
        // bulkTransfer sends from index 0 of its array, so the requested slice is copied out
        // first; e.g. off 4 and len 10 copy b[4] through b[13].
        byte[] data = Arrays.copyOfRange(b, off, off + len);

        // Uses a fixed 5000 ms timeout whatever the caller's setting; a negative result becomes an
        // IOException.
        int result = mConnection.bulkTransfer(mOutputEndpoint, data, len, 5000);
        if (result < 0) {
            throw new IOException("USB transfer has failed");
        }
    }

    @Override
    protected int readImpl(byte[] b, int off, int len, int timeout) {
        int result;
        // Reads into a scratch array because bulkTransfer fills from index 0, then copies the
        // received bytes into b starting at off.
        byte[] buffer = new byte[len];

        result = mConnection.bulkTransfer(mInputEndpoint, buffer, len, timeout);
        // A negative result (error or timeout) skips the copy and is returned to the caller
        // unchanged.
        for (int i = 0; i < result; i++) {
            b[off + i] = buffer[i];
        }
        return result;
    }

    /**
     * Scans every interface: a communications interface records its index, and a CDC data
     * interface becomes mInterface, with each of its endpoints assigned by direction whatever its
     * type. With several matches the last one wins. Returns true only when both an IN and an OUT
     * endpoint were found.
     */
    private boolean findEndpoints() {
        for (int iInterface = 0; iInterface < usbDevice.getInterfaceCount(); iInterface++) {
            if (usbDevice.getInterface(iInterface).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                mCommClassInterfaceIndex = iInterface;
            }

            if (usbDevice.getInterface(iInterface).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                mInterface = usbDevice.getInterface(iInterface);

                for (int iEndpoint = 0; iEndpoint < mInterface.getEndpointCount(); iEndpoint++) {
                    switch (mInterface.getEndpoint(iEndpoint).getDirection()) {
                        case OUTPUT_ENDPOINT_DIRECTION_MASK:
                            mOutputEndpoint = mInterface.getEndpoint(iEndpoint);
                            break;
                        case INPUT_ENDPOINT_DIRECTION_MASK:
                            mInputEndpoint = mInterface.getEndpoint(iEndpoint);
                            break;
                    }
                }
            }
        }

        return (mInputEndpoint != null && mOutputEndpoint != null);
    }

    /**
     * Accepts any credentials without contacting the device.
     */
    @Override
    protected boolean authenticate(String usernameValue, String passwordValue, int timeout)
            throws IOException {
        return true;
    }
}
