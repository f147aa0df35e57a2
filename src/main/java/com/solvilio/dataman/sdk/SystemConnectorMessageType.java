/*
 * Events a connector reports to its message handler, each with a fixed integer code from 1 to 7.
 */
package com.solvilio.dataman.sdk;

public enum SystemConnectorMessageType {
    CONNECTED(1),
    READ(2),
    DISCONNECTED(3),
    DISCONNECTED_WITH_ERROR(4),
    WRITE_ERROR(5),
    SECURITY_ERROR(6),
    NO_ACCESSORY_ERROR(7);
    
    private final int code;

    public int getCode() {
        return this.code;
    }

    SystemConnectorMessageType(int code) {
        this.code = code;
    }

    /**
     * Maps a code back to its constant by checking each in turn; unknown codes such as 0 or 8 give
     * null rather than an exception.
     */
    public static SystemConnectorMessageType messageTypeFromCode(int code) {
        if (code == CONNECTED.code) {
            return CONNECTED;
        }
        if (code == READ.code) {
            return READ;
        }
        if (code == DISCONNECTED.code) {
            return DISCONNECTED;
        }
        if (code == DISCONNECTED_WITH_ERROR.code) {
            return DISCONNECTED_WITH_ERROR;
        }
        if (code == WRITE_ERROR.code) {
            return WRITE_ERROR;
        }
        if (code == SECURITY_ERROR.code) {
            return SECURITY_ERROR;
        }
        if (code == NO_ACCESSORY_ERROR.code) {
            return NO_ACCESSORY_ERROR;
        }
        return null;
    }

}
