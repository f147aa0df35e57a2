/*
 * Checked exception for an unavailable MX Connect, with default-message, custom-message and
 * message-plus-cause constructors.
 */
package com.solvilio.dataman.sdk.exceptions;

public class MXConnectException extends Exception {

    public MXConnectException() {
        super("MX Connect is not available");
    }

    public MXConnectException(String detailMessage) {
        super(detailMessage);
    }

    public MXConnectException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
