/*
 * Contract for a connection to the reader: open it with credentials and an optional timeout, read
 * into a buffer with an optional timeout, close it through Closeable, report its state and last
 * activity, forward events to a message handler, carry a logger and queue writes on an executor.
 */
package com.solvilio.dataman.sdk;

import java.io.Closeable;
import java.util.Date;

public interface SystemConnector extends Closeable {
    SystemConnectorState getState();

    void open(String user, String password) throws Exception;

    void open(String user, String password, int timeoutInMs) throws Exception;

    int read(byte[] buffer, int offset, int length);

    int read(byte[] buffer, int offset, int length, int timeoutInMs);

    void setConnectionHandler(SystemConnectorMessageHandler<?> connectionHandler);

    void sendMessageToHandler(SystemConnectorMessageType messageType);

    void sendMessageToHandler(SystemConnectorMessageType messageType, Object data);

    Date getLastOperationTime();

    Logger getLogger();

    void setLogger(Logger logger);

    void writeBytesOnExecutor(byte[] buffer);
}
