/*
 * Checked exception for missing camera access; the no-argument constructor supplies a default
 * message asking the user to allow the camera.
 */
package com.solvilio.dataman.sdk.exceptions;

public class CameraPermissionException extends Exception {

    public CameraPermissionException() {
        super("You need to allow access to the Camera");
    }

    public CameraPermissionException(String detailMessage) {
        super(detailMessage);
    }

    public CameraPermissionException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
