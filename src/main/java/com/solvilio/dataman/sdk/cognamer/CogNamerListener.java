package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Receives CogNamer datagrams on a socket in a thread of its own and hands each packet to a
 * listener. Datagrams that are no known packet are skipped (and logged).
 */
public class CogNamerListener
{
    /**
     * Called on the listener's thread for each packet that arrives.
     */
    public interface OnCogNamerPacketArrivedListener
    {
        /**
         * @param packet the packet, of the class of its command code
         * @param sender the address of the sender
         */
        void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress sender);
    }

    /**
     * Larger than any UDP datagram, so none is cut short.
     */
    private static final int MAX_DATAGRAM = 65536;

    private final DatagramSocket mSocket;
    /**
     * Volatile so that a stop() on another thread is seen by the receive loop.
     */
    private volatile boolean mStopped;
    private volatile Logger mLogger;

    public CogNamerListener(DatagramSocket socket)
    {
        mSocket = socket;
    }

    public void start(final OnCogNamerPacketArrivedListener listener)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                receive(listener);
            }
        }, "CogNamerListener");
        // Daemon, so a thread blocked in receive does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops handing on packets and returns at once; the thread ends when the socket is closed.
     */
    public void stop()
    {
        // The loop sees this only once receive returns, either on the next datagram or when the
        // closed socket makes it throw.
        mStopped = true;
    }

    public void setLogger(Logger logger)
    {
        mLogger = logger;
    }

    private void receive(OnCogNamerPacketArrivedListener listener)
    {
        // One buffer serves every datagram. This works because CogNamerRecord.read copies each
        // value out before the next receive overwrites the buffer.
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!mStopped)
        {
            // A new DatagramPacket each time, because receive shrinks a packet's length to the
            // size of the last datagram.
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try
            {
                mSocket.receive(datagram);
            }
            catch (IOException e)
            {
                // After stop, the closed socket throws; that is expected and not logged.
                if (!mStopped)
                {
                    log("Receiving stopped", e);
                }
                // Goes back to test mStopped.
                continue;
            }

            try
            {
                CogNamerPacket packet = CogNamerPacket.parse(datagram.getData(), datagram.getOffset(), datagram.getLength());
                // Checked again because stop may come while receive blocks; a packet that arrives
                // after it is dropped.
                if (!mStopped)
                {
                    listener.onCogNamerPacketArrived(packet, (InetSocketAddress) datagram.getSocketAddress());
                }
            }
            catch (Exception e)
            {
                // Parse errors and exceptions thrown by the listener both end up here, so neither
                // ends the loop.
                log("Skipped a datagram from " + datagram.getSocketAddress(), e);
            }
        }
    }

    private void log(String message, Exception e)
    {
        // Read once into a local, so a concurrent setLogger(null) cannot slip in between the test
        // and the call.
        Logger logger = mLogger;
        if (logger != null)
        {
            logger.log("CogNamerListener.receive()", message, e);
        }
    }
}
