/*
 * Opens a TCP connection to a stored address and port and runs the connector's connect,
 * disconnect, write and read hooks over the socket's streams. connectImpl must run first, because
 * writeImpl and readImpl use the socket and streams it stores. disconnectImpl releases them and
 * sets them back to null. readImpl applies the caller's timeout for a single read and maps
 * timeouts and errors to 0 or -1.
 */
package com.solvilio.dataman.sdk;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Communicates with the industrial reader over Ethernet.
 */
class EthernetConnector extends AbstractSystemConnector {
	private InetAddress mAddress;
    private int mPort;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	EthernetConnector(InetAddress address) {
		// Uses port 23 when no port is given.
		this(address, 23);
	}

	EthernetConnector(InetAddress address, int port) {
		mAddress = address;
		mPort = port;
	}
	
	InetAddress getAddress() {
		return mAddress;
	}

    int getPort() {
        return mPort;
    }
	
	@Override
	protected int connectImpl(int timeoutMs) throws Exception {
		long startTimestamp = System.currentTimeMillis();

        mSocket = new Socket();
		mSocket.connect(new InetSocketAddress(mAddress, mPort), timeoutMs);
        mInputStream = mSocket.getInputStream();
        mOutputStream = mSocket.getOutputStream();

		// Returns the wall-clock time spent connecting; for example, a start at 1000 ms and an end
		// at 1250 ms gives 250.
		int elapsedTimeMs = (int)(System.currentTimeMillis() - startTimestamp);
		
		log("EthernetConnector.connectImpl", String.format("TCP connection opened to %s:%d", mAddress.toString(), mPort));
		
		return elapsedTimeMs;
	}
	
	@Override
	protected void disconnectImpl() throws Exception {
		// Each resource is closed and nulled only if present, so a second call, or a call after a
		// failed connect, skips whatever is already gone.
		if (mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
		}
		if (mOutputStream != null) {
            mOutputStream.close();
            mOutputStream = null;
		}
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
	}
	
	@Override
	protected void writeImpl(byte[] data, int offset, int length) throws Exception {
		mOutputStream.write(data, offset, length);
	}
	
	@Override
	protected int readImpl(byte[] data, int offset, int length, int timeoutMs) {
		log("EthernetConnector.readImpl", "Reading with timeout" + timeoutMs + "...");

        try {
            // A timeout of 0 makes the read block until data arrives or the socket fails.
            mSocket.setSoTimeout(timeoutMs);
            return mInputStream.read(data, offset, length);
        } catch (InterruptedIOException e) {
			if (connectionState != SystemConnectorState.Closed) {
				log("EthernetConnector.readImpl", "Operation timed out.");
				return 0;
			}
			return -1;
        } catch (Exception e) {
			if (connectionState != SystemConnectorState.Closed)
				log("EthernetConnector.readImpl", "Exception occured: " + e.getMessage());
			return -1;
		} finally {
            try {
                // Restores the blocking default so that this read's timeout does not carry into
                // later reads.
                mSocket.setSoTimeout(0);
            } catch (Exception e) {
                // ignore any exception while unsetting the socket's timeout
            }
        }
	}
}
