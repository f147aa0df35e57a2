/*
 * Lifecycle states of a connector, as returned by getState.
 */
package com.solvilio.dataman.sdk;

public enum SystemConnectorState {
    Closed,
    Opening,
    Open,
    Closing,
    OpenInKeyboardMode;
}
