/*
 * Connection lifecycle steps that DataManSystem moves through in connect, disconnect and their
 * handlers.
 */
package com.solvilio.dataman.sdk;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting
}
