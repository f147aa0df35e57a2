/*
 * Wraps a platform-specific handler object of type H; subclasses deliver connector events,
 * optionally with data, to that object.
 */
package com.solvilio.dataman.sdk;

abstract class SystemConnectorMessageHandler<H> {
    protected H messageHandler;

    SystemConnectorMessageHandler(H messageHandler) {
        this.messageHandler = messageHandler;
    }

    public abstract void sendMessageToHandler(final SystemConnectorMessageType messageType);

    public abstract void sendMessageToHandler(final SystemConnectorMessageType messageType, final Object data);
}
