/*
 * Checked exception for a camera mode that cannot be used; the no-argument form gives a default
 * message, and the others take a custom message and optional cause.
 */
package com.solvilio.dataman.sdk.exceptions;

public class UnsupportedCameraModeException extends Exception {

    public UnsupportedCameraModeException() {
        super("The camera mode is not supported");
    }

    public UnsupportedCameraModeException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedCameraModeException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
