/*
 * Manages one byte-stream session with a device: open() connects through the subclass's
 * connectImpl, runs a line-based login in authenticate, then starts a reader thread and a
 * single-thread writer executor. The reader thread pulls up to 16 KB at a time and passes a copy
 * of each chunk to the assigned message handler as a READ message. Writes are queued on the writer
 * executor as WriterTask or CommandInfoWriterTask, so they go out in the order they were
 * submitted. close() queues a DisconnectTask behind any pending writes; that task calls
 * disconnectImpl, stops the reader and posts DISCONNECTED. lockObject guards state changes, reader
 * delivery and raw WriterTask writes, and connectionState moves through Closed, Opening, Open,
 * Closing and back to Closed.
 */
package com.solvilio.dataman.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvilio.dataman.sdk.exceptions.LoginFailedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents abstract system connector and connection. 
 * It is responsible for operations like connect, disconnect and read/write from/to stream.
 * Create a system connector object first. Then subscribe to messages from the connector by assigning a handler to it. 
 * Use the connector object in the constructor of a <code>DataManSystem</code> class to take advantage of an open connection.
 * 
 */
abstract class AbstractSystemConnector implements SystemConnector, Application.ActivityLifecycleCallbacks {
    /**
     * Upper bound on how long close() waits, after shutdown, for the writer executor to drain,
     * including the queued DisconnectTask; the wait ends early once every task has finished.
     */
    private static final int DISCONNECT_TIMEOUT_MILLIS = 4900;
    /**
     * Byte length of the buffer used for a read operation.
     */
    private static final int READ_BUFFER_SIZE_BYTES = 16384;   // 16 K
    /**
     * Timeout for each single read while waiting for the login reply; the overall login deadline
     * is only checked between reads.
     */
    private static final int READ_TIMEOUT_MILLIS = 5000;
    protected Logger logger;

    /**
     * Monitor shared by open, DisconnectTask, the reader's delivery step and WriterTask, so a
     * disconnect never interleaves with a chunk delivery or a queued raw write.
     */
    protected final Object lockObject = new Object();

    /**
     * Volatile so getState and the unsynchronized read at the start of close see the latest value
     * written by another thread.
     */
    protected volatile SystemConnectorState connectionState = SystemConnectorState.Closed;
    /**
     * The last time data was written to or read from this connection.
     */
    private Date lastOperationTime = new Date(0);
    /**
     * Tags traffic log entries; taken from the logger when one is set, otherwise incremented on
     * each open, so successive sessions can be told apart.
     */
    protected int sessionId = 0;
    /**
     * Handler that sends messages to other threads.
     */
    private SystemConnectorMessageHandler<?> messageHandler;
    /**
     * Created fresh on each successful open; its single thread runs writes and then the
     * DisconnectTask strictly in submission order.
     */
    protected ExecutorService writerExecutor;
    /**
     * Reader for the current session; DisconnectTask stops it and clears this reference.
     */
    private ReaderTask readerTask;
    /**
     * When true, reader and writer threads end operations. Set to false before connecting. Set to true before disconnecting.
     */
    protected volatile AtomicBoolean sessionClosing = new AtomicBoolean(false);

    /**
     * Gets the connection state of this connection object.
     * @return The <see cref="SystemConnectorState"/> of this system connector.
     */
    public SystemConnectorState getState() {
        return connectionState;
    }

    /**
     * Gets the date and time of the last operation this connection.
     * @return The timestamp value when the last operation has succeeded.
     */
    public Date getLastOperationTime() {
        return lastOperationTime;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger value) {
        logger = value;
    }

    public void setConnectionHandler(SystemConnectorMessageHandler<?> value) {
        this.messageHandler = value;
    }

    public void open(String username, String password) throws Exception {
        // A timeout of 0 means neither connecting nor logging in has a deadline.
        open(username, password, 0);
    }

    public void open(final String username, final String password, final int timeout) throws Exception {
        // Cleared before taking the lock, so the reader thread started below delivers data instead
        // of stopping at its first chunk.
        sessionClosing.set(false);
        synchronized (lockObject) {
            // A second open while one is in progress or already done returns silently, without
            // checking the credentials.
            if (connectionState == SystemConnectorState.Open || connectionState == SystemConnectorState.Opening) {
                return;
            }
            connectionState = SystemConnectorState.Opening;

            if (logger != null) {
                sessionId = logger.getNextUniqueSessionId();
            }
            else {
                sessionId++;
            }

            log("Connector.connect", String.format("Connecting, timeout = %s...", (timeout > 0 ? timeout + "ms" : "infinite")));

            // perform operation and on failure throw exception
            try {
                // connectImpl reports the time it spent, which is subtracted so connecting and
                // login share one budget: e.g. timeout 5000 with a 1200 ms connect leaves 3800 ms
                // for authenticate.
                int connectTime = connectImpl(timeout);

                // Login runs before the reader thread exists, so authenticate reads the stream
                // directly with nothing else consuming it.
                if (authenticate(username, password, (timeout != 0 ? timeout - connectTime : 0)) == false) {
                    throw new LoginFailedException();
                }

                lastOperationTime = new Date();
                // The writer and reader are created only after login succeeds, and the state
                // becomes Open only once both exist.
                writerExecutor = Executors.newSingleThreadExecutor();
                readerTask = new ReaderTask();
                (new Thread(readerTask)).start();

                connectionState = SystemConnectorState.Open;
                log("Connection.connect", "Connection succeeded.");
            } catch (Exception ex) {
                // Any failure in connecting, login or thread setup reverts to Closed, tears down
                // the transport and rethrows to the caller.
                connectionState = SystemConnectorState.Closed;
                disconnectImpl();
                log("Connector.connect", "Failed to connect.");
                throw ex;
            }
        }
    }

    public void close() throws IOException {
        // State is sampled before taking the lock; it decides whether a device disconnect has to
        // be queued.
        SystemConnectorState oldState = connectionState;

        synchronized (lockObject) {
            connectionState = SystemConnectorState.Closing;

            log("Connector.disconnect", "Disconnecting...");
        }

        // An open or opening session is torn down on the writer thread, so writes already queued
        // go out before disconnectImpl runs.
        if (oldState == SystemConnectorState.Open || oldState == SystemConnectorState.Opening) {
            //Wait for writter thread to shutdown
            if (writerExecutor != null && writerExecutor.isShutdown() == false) {
                try {
                    // DisconnectTask acts only if the state is still Closing when it runs, so if a
                    // new open starts first the task does nothing.
                    writerExecutor.execute(new DisconnectTask());
                }
                catch (RejectedExecutionException ignored) {
                    //ignore exception that task is already aborted
                }

                // shutdown lets queued tasks finish; close then blocks up to
                // DISCONNECT_TIMEOUT_MILLIS and returns whether or not they completed.
                writerExecutor.shutdown();
                try {
                    writerExecutor.awaitTermination(DISCONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                    //ignore exception that task is already aborted
                }
            }
        }
        else {
            //No operation is progress therefor there is not need to perform device disconnection
            connectionState = SystemConnectorState.Closed;
        }

        log("Connector.disconnect", "Disconnection succeeded.");
    }

    public int read(byte[] buffer, int offset, int count) {
        return read(buffer, offset, count, 0);
    }

    public int read(byte[] buffer, int offset, int count, int timeout) {
        // Callers treat -1 as end of stream and 0 as nothing received; only a positive count
        // updates lastOperationTime and the traffic log.
        int bytesRead = readImpl(buffer, offset, count, timeout);
        if(bytesRead > 0) {
            lastOperationTime = new Date();
            logTraffic(true, buffer, offset, bytesRead);
        }
        return bytesRead;
    }

    public void writeBytesOnExecutor(byte[] bytes) {
        if (writerExecutor != null && writerExecutor.isShutdown() == false) {
            try {
                // The bytes are queued, not sent here; a refused submission is reported to the
                // handler as WRITE_ERROR, and with no running executor the bytes are dropped
                // silently.
                writerExecutor.execute(new WriterTask(bytes, 0, bytes.length));
            } catch (Exception ex) {
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
            }
        }
    }

    /**
     * Same drop and error rules as writeBytesOnExecutor, plus a log line when the submission
     * fails.
     */
    protected void runOnWriterExecutor(Runnable command) {
        if (writerExecutor != null && writerExecutor.isShutdown() == false) {
            try {
                writerExecutor.execute(command);
            } catch (Exception ex) {
                String info = "runOnWriterExecutor " + ex.toString();
                log("Connector.runOnWriterExecutor", info);
                sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
            }
        }
    }

    void writeCommandInfo(CommandInfo commandInfo, String extraHeaderData, Charset charset, boolean writeBinaryDataInChunks,
                          CommandInfoWriterTaskListener commandInfoWriterTaskExecutorListener) {
        // The task holds the listener only weakly, so the caller must keep its own strong
        // reference for the callback to arrive.
        CommandInfoWriterTask commandInfoWriterTask = new CommandInfoWriterTask(commandInfo, extraHeaderData,
                                charset, writeBinaryDataInChunks, commandInfoWriterTaskExecutorListener);

        runOnWriterExecutor(commandInfoWriterTask);
    }

    /**
     * Writes a string to the stream.
     */
    protected void writeString(String str) throws Exception {
        // Characters outside US-ASCII are replaced by the charset's replacement byte, per
        // String.getBytes.
        byte[] bytes = str.getBytes(StandardCharsets.US_ASCII);
        writeBytes(bytes, 0, bytes.length);
    }

    /**
     * Writes a byte array to the DataMan stream.
     */
    protected void writeBytes(byte[] bytes, int offset, int count) throws Exception {
        try {
            // Logged before the write, so an attempt that then fails still shows up as outbound
            // traffic.
            logTraffic(false, bytes, offset, count);
            writeImpl(bytes, offset, count);
        } catch (Exception ex) {
            log("Connector.write", "Exception occured: " + ex.getMessage());
            throw ex;
        }
    }

    public void sendMessageToHandler(SystemConnectorMessageType message) {
        sendMessageToHandler(message, null);
    }

    public void sendMessageToHandler(SystemConnectorMessageType message, Object obj) {
        // With no handler the message is dropped; a null obj selects the overload that carries no
        // payload.
        if (messageHandler != null) {
            if (obj != null) {
                messageHandler.sendMessageToHandler(message, obj);
            } else {
                messageHandler.sendMessageToHandler(message);
            }
        }
    }

    protected abstract int readImpl(byte[] buffer, int offset, int count, int timeout);

    protected abstract void writeImpl(byte[] bytes, int offset, int count) throws Exception;

    /**
     * Begins an opening operation of connection.
     * 
     * @param timeout
     *            The number of milliseconds to wait for connection operation or
     *            0 to wait indefinitely.
     */
    protected abstract int connectImpl(int timeout) throws Exception;

    protected void log(String tag, String message) {
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, message);
        }
    }

    protected void logTraffic(boolean inbound, byte[] data, int offset, int count) {
        if (logger != null && logger.isEnabled()) {
            // Entries carry sessionId, so the traffic from different sessions stays apart in one
            // log.
            logger.logTraffic(sessionId, inbound, data, offset, count);
        }
    }

    /**
     * Disconnects from the device.
     */
    protected abstract void disconnectImpl() throws Exception;

    /**
     * Waits for connection operation pending in the writter thread and performs disconnection operation. 
     */
    protected class DisconnectTask implements Runnable {
        /**
         * Runs on the writer thread, after every write that was queued before close.
         */
        public void run() {
            synchronized (lockObject) {
                // Skips if the state moved on after close queued this task, e.g. a new open set it
                // to Opening.
                if (connectionState != SystemConnectorState.Closing) {
                    return;
                }

                log("Connection.disconnect", "Disconnecting...");

                // A failing disconnectImpl is only logged; the reader is still stopped, the state
                // still becomes Closed and DISCONNECTED is still sent.
                try {
                    // disconnect
                    disconnectImpl();
                } catch (Exception ex) {
                    String errorMsg = "Exception occurred: " + ex.getMessage();
                    log("Connection.disconnect", errorMsg);
                }

                //Stop reading thread
                if ((readerTask != null) && (readerTask.isRunning())) {
                    // forceStop only clears the loop flag; the reader thread exits after its
                    // current read returns.
                    readerTask.forceStop();
                    readerTask = null;
                }

                // set connected flag
                connectionState = SystemConnectorState.Closed;

                // send disconnected message
                sendMessageToHandler(SystemConnectorMessageType.DISCONNECTED);
            }

            log("Connection.disconnect", "Disconnection succeeded.");
        }
    }

    /**
     * Authenticates through Telnet.
     */
    protected boolean authenticate(String username, String password, int timeout) throws IOException {
        // Sends the username, the password and a SET DATA.RESULT-TYPE 0 command, each ending in
        // CRLF, then scans the reply line by line: a line containing "Login failed" returns false,
        // a line containing "Login succeeded" returns true once one more newline arrives, and any
        // other line is discarded. A timeout of 0 means no deadline, and -1 from read ends the
        // wait with false.
        int bytesRead;
        byte[] buffer = new byte[1024];
        StringBuilder line = new StringBuilder();

        // write data
        try {
            writeString(username + "\r\n");
        } catch (Exception e) {
            throw new IOException("Failed to write to stream", e);
        }

        try {
            writeString(password + "\r\n");
            writeString("||;1>SET DATA.RESULT-TYPE 0\r\n");
        } catch (Exception e) {
            throw new IOException("Failed to write to stream", e);
        }

        //The timeout period is considered expired as soon as the current time is no longer before target time, i.e. (target > now) == false
        Date endTime = new Date(new Date().getTime() + timeout);
        // With timeout 3000 the loop stops starting new reads 3000 ms after the writes, though a
        // read already in progress can run up to READ_TIMEOUT_MILLIS beyond that.
        while (timeout == 0 || endTime.getTime() - (new Date()).getTime() > 0) {
            bytesRead = read(buffer, 0, 1024, READ_TIMEOUT_MILLIS);

            if (bytesRead == 0) continue;
            if (bytesRead == -1) break;

            for (int i = 0; i < bytesRead; i++) {
                // Each byte is widened to a char one to one, which reads ASCII text correctly.
                line.append((char)buffer[i]);

                if (buffer[i] == '\n') {
                    // login failed
                    if (line.toString().contains("Login failed"))
                        return false;

                    // login succeeded
                    if (line.toString().contains("Login succeeded")) {
                        // Success needs one more newline after the success line; if it is already
                        // in this buffer, e.g. "Login succeeded\r\nx\r\n", return without another
                        // read.
                        for (int rIndex = i + 1; rIndex < bytesRead; rIndex++)
                            if (buffer[rIndex] == '\n') { 
                                //we already have the 2nd line, no need to wait for it
                                return true;
                            }

                        // Otherwise keep reading until any newline arrives; end of stream at this
                        // point counts as failure.
                        while (timeout == 0 || endTime.getTime() - (new Date()).getTime() > 0) {
                            bytesRead = read(buffer, 0, 1024, READ_TIMEOUT_MILLIS);
                            if (bytesRead == 0) continue;
                            if (bytesRead == -1) return false;

                            for (int j = 0; j < bytesRead; j++) {
                                if (buffer[j] == '\n') {
                                    return true;
            }
                            }
                        }
                        continue;
                    }
                    // ignore line (contains welcome message)
                    line.setLength(0);
                }
            }

        }

        // Reached when the deadline passes or the stream ends without a success line.
        return false;
    }

    /**
     * Starts reading thread.
     * Set sessionClosing to false before start.
     * Set sessionClosing to true before finish.
     */
    private class ReaderTask implements Runnable {
        /**
         * Set to false to exit while process
         */
        private volatile boolean running = false;

        public boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            log("ReaderThread.run", "Starting main loop...");

            int bytesRead;
            byte[] buffer = new byte[READ_BUFFER_SIZE_BYTES];

            // The loop ends on forceStop, on thread interruption, when a chunk arrives after
            // closing has been flagged, or at end of stream.
            while (running && !Thread.interrupted()) {
                bytesRead = read(buffer, 0, READ_BUFFER_SIZE_BYTES);
                if (bytesRead != -1) {
                    if (bytesRead != 0) {
                        synchronized (lockObject) {
                            // The closing check and the delivery share lockObject with
                            // DisconnectTask, so a chunk is never delivered while a disconnect is
                            // in progress.
                            if (sessionClosing.get() == false) {
                                // Copies only the bytes read, because the buffer is reused by the
                                // next read; e.g. a 200-byte read yields a 200-byte array.
                                byte[] newArr = Arrays.copyOf(buffer, bytesRead);
                                sendMessageToHandler(SystemConnectorMessageType.READ, newArr);
                            }
                            else {
                                running = false;
                            }
                        }
                    } else
                            log("ReaderThread.run", "0 bytes read");
                } else {
                    log("ReaderThread.run", "Stream closed");
                    // End of stream calls close(), which queues the device disconnect on the
                    // writer thread; an IOException from close is only printed.
                    running = false;
                    try {
                        close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        void forceStop() {
            running = false;
        }
    }

    /**
     * Formats one command from a CommandInfo and writes it, plus any binary payload, on the writer
     * thread, then reports the outcome to the listener if it is still reachable.
     */
    private class CommandInfoWriterTask implements Runnable {
        private final CommandInfo commandInfo;
        private final String extraHeaderData;
        private final Charset charset;
        private final boolean writeBinaryDataInChunks;
        private final WeakReference<CommandInfoWriterTaskListener> listenerReference;

        private CommandInfoWriterTask(CommandInfo commandInfo, String extraHeaderData, Charset charset,
                                      boolean writeBinaryDataInChunks, CommandInfoWriterTaskListener commandInfoWriterTaskExecutorListener) {
            this.commandInfo = commandInfo;
            this.extraHeaderData = extraHeaderData;
            this.charset = charset;
            this.writeBinaryDataInChunks = writeBinaryDataInChunks;
            this.listenerReference = new WeakReference<>(commandInfoWriterTaskExecutorListener);
        }

        @Override
        public void run() {
            // A write failure marks the command as failed through setError instead of propagating,
            // so the writer thread keeps running later tasks.
            try {
                writeCommand();
            } catch (Exception ex) {
                log("WriterTask.run", String.format(Locale.getDefault(), "Command \"%s\" [#%d] could not be sent.",
                        commandInfo.getCommand(), commandInfo.getId()));
                commandInfo.setError(ex);
            }

            // The listener is called after a success or a failure alike, and skipped if it has
            // already been garbage-collected.
            CommandInfoWriterTaskListener commandInfoWriterTaskListener = listenerReference.get();
            if (commandInfoWriterTaskListener != null) {
                commandInfoWriterTaskListener.onCommandInfoHandled(commandInfo);
            }
        }

        private void writeCommand() throws Exception {
            String newExtraHeaderData = "";
            // Extra header data is prefixed with ';' only when it is non-empty.
            if (extraHeaderData != null && !extraHeaderData.isEmpty()) {
                newExtraHeaderData = ";" + extraHeaderData;
            }

            // E.g. id 7, extra "x" and command "GET A" give "||0:7;1;x>GET A\r\n"; with no extra
            // data the result is "||0:7;1>GET A\r\n".
            String cmdStr = String.format("||0:%s;1%s>%s\r\n", commandInfo.getId(), newExtraHeaderData, commandInfo.getCommand());

            log("WriterTask.writeCommand", String.format(Locale.getDefault(), "Sending command [#%d] to wire: ",
                    commandInfo.getId()) + cmdStr.replace("\r\n",""));

            writeCommandString(cmdStr);
            // The binary payload follows straight after the command line, with no separator.
            writeBinaryData(commandInfo.getBinaryData());
        }

        private void writeCommandString(String cmdStr) throws IOException {
            // Encoded with the caller-supplied charset, unlike writeString, which always uses
            // US-ASCII.
            byte[] bytes = cmdStr.getBytes(charset);
            try {
                writeBytes(bytes, 0, bytes.length);

            } catch (Exception e) {
                throw new IOException("Command write has failed");
            }
        }

        private void writeBinaryData(byte[] binaryData) throws IOException {
            if(binaryData != null) {
                if (writeBinaryDataInChunks) {
                    // Send binary data in chunks
                    byte[] buffer = new byte[4096];
                    // Sent in pieces of up to 4096 bytes; e.g. a 10000-byte payload goes out as
                    // 4096, 4096 and 1808.
                    try (ByteArrayInputStream bas = new ByteArrayInputStream(binaryData)) {
                        int bytesToWriteCount;
                        // ByteArrayInputStream.read returns -1 once the array is used up, which
                        // ends the loop.
                        while ((bytesToWriteCount = bas.read(buffer)) > 0) {
                            writeBytes(buffer, 0, bytesToWriteCount);
                        }
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                } else {
                    try {
                        // The whole payload goes out in a single writeBytes call.
                        writeBytes(binaryData, 0, binaryData.length);
                    } catch (Exception e) {
                        throw new IOException("Command binary data write has failed", e);
                    }
                }
            }
        }
    }

    /**
     * Receive command info after handled
     */
    interface CommandInfoWriterTaskListener {
        /**
         * Called on the writer thread after each command write attempt, whether it succeeded or
         * failed.
         */
        void onCommandInfoHandled(CommandInfo commandInfo);
    }

    /**
     * Writes data to stream.
     */
    private class WriterTask implements Runnable {
        private final byte[] data;
        private final int offset;
        private final int length;

        WriterTask(byte[] data, int offset, int length) {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        public void run() {
            synchronized (lockObject) {
                // Raw writes are skipped once the session is flagged as closing; a failed write
                // goes to the handler as WRITE_ERROR.
                if (sessionClosing.get() == false) {
                    try {
                        writeBytes(data, offset, length);
                    } catch (Exception ex) {
                        sendMessageToHandler(SystemConnectorMessageType.WRITE_ERROR, ex);
                    }
                }
            }
        }
    }

    /**
     * Every lifecycle callback does nothing at this level.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override
    public void onActivityStarted(Activity activity) { }
    @Override
    public void onActivityResumed(Activity activity) { }
    @Override
    public void onActivityPaused(Activity activity) { }
    @Override
    public void onActivityStopped(Activity activity) { }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) { }
}
