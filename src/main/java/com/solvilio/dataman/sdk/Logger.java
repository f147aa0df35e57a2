package com.solvilio.dataman.sdk;

/**
 * Handed in by the app through setLogger.
 */
public interface Logger {
    boolean isEnabled();

    void log(String tag, String message);

    void log(String tag, String message, Exception e);

    /**
     * Logs count bytes of data starting at offset, marked inbound or outbound, under one session
     * id.
     */
    void logTraffic(int sessionId, boolean inbound, byte[] data, int offset, int count);

    int getNextUniqueSessionId();
}
