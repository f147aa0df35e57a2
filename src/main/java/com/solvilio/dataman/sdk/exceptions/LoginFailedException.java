/*
 * Checked exception for a refused login, delivered to the connection-error listener; the
 * no-argument form uses a fixed default message.
 */
package com.solvilio.dataman.sdk.exceptions;

public class LoginFailedException extends Exception {

    public LoginFailedException() {
        super("Login failed");
    }

    public LoginFailedException(String detailMessage) {
        super(detailMessage);
    }

    public LoginFailedException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
