/*
 * Passes connector messages to an Android Handler: the message type's code becomes Message.what
 * and any payload becomes Message.obj, so they are handled on the Handler's thread.
 */
package com.solvilio.dataman.sdk;

import android.os.Handler;
import android.os.Message;

public class AndroidSystemConnectorMessageHandler extends SystemConnectorMessageHandler<Handler> {

    public AndroidSystemConnectorMessageHandler(Handler value) {
        super(value);
    }

    /**
     * Sends an empty message to handler.
     */
    @Override
    public void sendMessageToHandler(SystemConnectorMessageType message) {
        // With a null Handler the message is dropped.
        if (messageHandler != null)
            Message.obtain(messageHandler, message.getCode()).sendToTarget();
    }

    /**
     * Sends message to handler.
     */
    @Override
    public void sendMessageToHandler(SystemConnectorMessageType message, Object obj) {
        if (messageHandler != null)
            Message.obtain(messageHandler, message.getCode(), obj).sendToTarget();
    }
}
