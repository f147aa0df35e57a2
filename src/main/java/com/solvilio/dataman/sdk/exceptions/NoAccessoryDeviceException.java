/*
 * Signals that the USB accessory device is unavailable; the no-argument form supplies a fixed
 * write-failure message, and the others pass a message and cause on to Exception.
 */
package com.solvilio.dataman.sdk.exceptions;

/**
 * Usb accessory device is not available.
 */
public class NoAccessoryDeviceException extends Exception {

    public NoAccessoryDeviceException() {
        super("write failed: ENODEV (No such device)");
    }

    public NoAccessoryDeviceException(String detailMessage) {
        super(detailMessage);
    }

    public NoAccessoryDeviceException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
