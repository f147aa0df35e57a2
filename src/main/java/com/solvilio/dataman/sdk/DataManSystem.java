/*
 * Drives one reader connection through an AbstractSystemConnector. connect and disconnect change
 * connectionState under the object lock, then run the blocking open or close on a short-lived
 * thread. Whatever the connector reports (connected, bytes read, disconnected) is handled on a
 * dedicated HandlerThread, where ResponseParser cuts the byte stream into DMCC frames. Command
 * replies are matched by id against pendingCommands, which sendCommand fills and which replies,
 * failed writes and disconnects drain; result frames go to EventDispatcher, whose listeners run on
 * the user Handler. After the connector opens, response framing and result types are sent before
 * Connected is reported.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks DMCC to one reader through a SystemConnector: connects, sends commands and matches their
 * replies, and hands the results the reader sends to the registered listeners.
 * Listeners run on the Handler given at creation, or on the main looper when none was given.
 */
public class DataManSystem implements AbstractSystemConnector.CommandInfoWriterTaskListener {
    private static final String VERSION = "1.0.0";
    /**
     * The reader's default user, with an empty password. Only the network reader logs in.
     */
    private static final String DEFAULT_USER = "admin";
    private static final String DEFAULT_PASSWORD = "";
    /**
     * Used by the sendCommand overloads that take no timeout.
     */
    private static final int DEFAULT_COMMAND_TIMEOUT_MILLIS = 10000;
    /**
     * Binary framing: every result carries its length, so multi-line read strings stay whole.
     */
    private static final int DMCC_RESPONSE_BINARY = 2;
    /**
     * Command text, non-binary bodies and binary payloads turned into strings use UTF-8; frame
     * headers are decoded as ASCII.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Command timeouts run here, on the wall clock.
     */
    private static final ScheduledExecutorService TIMEOUTS = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // One daemon thread, shared through the static field by every instance, so a scheduled
            // timeout never keeps the process alive.
            Thread thread = new Thread(runnable, "DataManSystem.timeouts");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AbstractSystemConnector connector;
    private final Handler handler;
    /**
     * Connector messages (reads, disconnects) run on this thread, so a caller blocked in
     * CommandInfo.get() on the user thread cannot stall the parser.
     */
    private final Handler connectorHandler;
    private final EventDispatcher eventDispatcher;
    /**
     * Keyed by command id; written by sendCommand on the caller's thread and removed on the
     * connector thread, hence a concurrent map.
     */
    private final Map<Integer, CommandInfo> pendingCommands = new ConcurrentHashMap<>();
    /**
     * Incremented once per command; sendCommand masks the value to keep ids non-negative.
     */
    private final AtomicInteger lastCommandId = new AtomicInteger();
    private final ResponseParser responseParser = new ResponseParser();
    /**
     * Read without the lock from several threads; connect and disconnect test and set it under the
     * lock, while the connector thread writes it directly.
     */
    private volatile ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Always replaced with a copy and never changed in place.
     */
    private EnumSet<ResultType> resultTypes = EnumSet.noneOf(ResultType.class);
    private Logger logger;

    DataManSystem(SystemConnector connector) {
        this(null, connector, null);
    }

    DataManSystem(SystemConnector connector, Handler handler) {
        this(null, connector, handler);
    }

    DataManSystem(Context context, SystemConnector connector, Handler handler) {
        // Throws ClassCastException when the connector is not an AbstractSystemConnector.
        this.connector = (AbstractSystemConnector) connector;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.eventDispatcher = new EventDispatcher(this.handler);

        // Each instance starts its own HandlerThread; onConnectorMessage runs on its looper.
        HandlerThread connectorThread = new HandlerThread("DataManSystem");
        connectorThread.start();
        connectorHandler = new Handler(connectorThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A type that maps to null is dropped in onConnectorMessage.
                onConnectorMessage(SystemConnectorMessageType.messageTypeFromCode(msg.what), msg.obj);
            }
        };
        // The connector delivers its messages through this handler, so they are handled in order
        // on the connector thread.
        this.connector.setConnectionHandler(new AndroidSystemConnectorMessageHandler(connectorHandler));
    }

    /**
     * Each create overload forwards its arguments unchanged to DataManSystemFactory.
     */
    public static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr) {
        return DataManSystemFactory.createDataManSystemOverEthernet(ipaddr);
    }

    public static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, Handler handler) {
        return DataManSystemFactory.createDataManSystemOverEthernet(ipaddr, handler);
    }

    public static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, int port) {
        return DataManSystemFactory.createDataManSystemOverEthernet(ipaddr, port);
    }

    public static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, int port, Handler handler) {
        return DataManSystemFactory.createDataManSystemOverEthernet(ipaddr, port, handler);
    }

    public static DataManSystem createDataManSystemForMXDevice(Context context) {
        return DataManSystemFactory.createDataManSystemForMXDevice(context);
    }

    public static DataManSystem createDataManSystemForMXDevice(Context context, Handler handler) {
        return DataManSystemFactory.createDataManSystemForMXDevice(context, handler);
    }

    /**
     * The context must be the Activity that shows the preview.
     */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, Handler handler) {
        return DataManSystemFactory.createDataManSystemOverCamera(context, cameraMode, previewOptions, handler);
    }

    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions) {
        return DataManSystemFactory.createDataManSystemOverCamera(context, cameraMode, previewOptions);
    }

    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        return DataManSystemFactory.createDataManSystemOverCamera(context, cameraMode, previewOptions, container);
    }

    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup container,
                                                              String registrationKey) {
        return DataManSystemFactory.createDataManSystemOverCamera(context, cameraMode, previewOptions, container, registrationKey);
    }

    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions, ViewGroup container,
                                                              String registrationKey, String customData) {
        return DataManSystemFactory.createDataManSystemOverCamera(context, cameraMode, previewOptions, container, registrationKey, customData);
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Opens the connection off the calling thread. Success is reported to OnConnectedListener,
     * failure to OnConnectionErrorListener.
     */
    public void connect() {
        // Test-and-set under the lock, so concurrent calls start at most one open; a call made
        // while Connecting, Connected or Disconnecting returns without effect.
        synchronized (this) {
            if (connectionState != ConnectionState.Disconnected) {
                return;
            }
            connectionState = ConnectionState.Connecting;
        }

        // open blocks, so it runs on its own thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connector.open(DEFAULT_USER, DEFAULT_PASSWORD);
                } catch (Exception ex) {
                    log("DataManSystem.connect", "Failed to connect: " + ex);
                    // Going back to Disconnected lets connect be called again.
                    connectionState = ConnectionState.Disconnected;
                    eventDispatcher.raiseConnectionErrorEvent(DataManSystem.this, ex);
                    return;
                }
                // Success is handed to the connector thread, so the CONNECTED handling stays in
                // order with the reads that follow.
                connector.sendMessageToHandler(SystemConnectorMessageType.CONNECTED);
            }
        }, "DataManSystem.connect").start();
    }

    /**
     * Closes the connection off the calling thread; OnDisconnectedListener reports the end.
     */
    public void disconnect() {
        // Only Connecting or Connected go on; repeated calls while disconnecting return at once.
        synchronized (this) {
            if (connectionState == ConnectionState.Disconnected || connectionState == ConnectionState.Disconnecting) {
                return;
            }
            connectionState = ConnectionState.Disconnecting;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failing close is only logged; the state still reaches Disconnected through
                    // the posted onDisconnected.
                    connector.close();
                } catch (IOException ex) {
                    log("DataManSystem.disconnect", "Failed to disconnect: " + ex);
                }
                // A connector that was not open sends no DISCONNECTED message.
                connectorHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the same thread as a DISCONNECTED message; whichever comes
                        // second finds Disconnected and returns.
                        onDisconnected();
                    }
                });
            }
        }, "DataManSystem.disconnect").start();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Decided by connector class alone: anything that is neither camera nor Ethernet counts as MX.
     */
    public DataManDeviceClass getDeviceClass() {
        if (connector instanceof CameraConnector) {
            return DataManDeviceClass.PHONE_CAMERA;
        }
        if (connector instanceof EthernetConnector) {
            return DataManDeviceClass.NETWORK;
        }
        return DataManDeviceClass.MX;
    }

    /**
     * Call before connect.
     *
     * @throws UnsupportedOperationException when the reader is not the phone camera
     */
    public void setCameraPreviewContainer(ViewGroup container) throws UnsupportedOperationException {
        if (!(connector instanceof CameraConnector)) {
            throw new UnsupportedOperationException("Camera preview is only supported by the phone camera");
        }
        ((CameraConnector) connector).setCameraContainer(container);
    }

    /**
     * Returns a copy; change it and hand it back through setResultTypes.
     */
    public EnumSet<ResultType> getResultTypes() {
        // EnumSet.copyOf on an EnumSet also works for an empty set; later changes by the caller do
        // not touch this object.
        return EnumSet.copyOf(resultTypes);
    }

    /**
     * The reader is told at once when connected, otherwise on connect.
     */
    public void setResultTypes(EnumSet<ResultType> resultTypes) {
        // Copied, so the caller's set stays independent; a null argument throws
        // NullPointerException from copyOf.
        this.resultTypes = EnumSet.copyOf(resultTypes);
        // While Connecting, the CONNECTED handler sends the types instead.
        if (connectionState == ConnectionState.Connected) {
            sendResultTypes();
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        // The connector gets the same logger.
        connector.setLogger(logger);
    }

    public AsyncResult<DmccResponse> sendCommand(String command) {
        return sendCommand(command, null);
    }

    public AsyncResult<DmccResponse> sendCommand(String command, OnResponseReceivedListener listener) {
        return sendCommand(command, null, DEFAULT_COMMAND_TIMEOUT_MILLIS, false, listener);
    }

    /**
     * @param data binary data sent right after the command, e.g. the picture of IMAGE.LOAD
     * @param timeout milliseconds until the command fails with a TimeoutException
     * @param expectBinaryResponse true when the reply announces a size and carries raw bytes
     */
    public AsyncResult<DmccResponse> sendCommand(String command, byte[] data, int timeout, boolean expectBinaryResponse,
                                                 OnResponseReceivedListener listener) {
        // After Integer.MAX_VALUE the counter wraps to negative; masking maps Integer.MIN_VALUE to
        // 0, so ids stay at 0 or above, and the parser treats -1 as no id.
        int id = lastCommandId.incrementAndGet() & Integer.MAX_VALUE;
        CommandInfo commandInfo = new CommandInfo(this, id, command, data, timeout, expectBinaryResponse, listener);
        // A command on a connector that is not Open fails at once, without entering
        // pendingCommands or being scheduled.
        if (connector.getState() != SystemConnectorState.Open) {
            commandInfo.setError(new IOException("Not connected"));
            return commandInfo;
        }

        // Registered before writing, so a quick reply parsed on the connector thread finds it.
        pendingCommands.put(id, commandInfo);
        // The CommandInfo itself is the task run on the shared timer after timeout milliseconds.
        TIMEOUTS.schedule(commandInfo, timeout, TimeUnit.MILLISECONDS);
        // Passing this makes onCommandInfoHandled run once the connector has dealt with the write.
        connector.writeCommandInfo(commandInfo, null, CHARSET, false, this);
        return commandInfo;
    }

    @Override
    public void onCommandInfoHandled(CommandInfo commandInfo) {
        // A command that could not be written has already failed.
        if (commandInfo.getException() != null) {
            // A command that failed to write is dropped so it does not wait in the map until
            // disconnect.
            pendingCommands.remove(commandInfo.getId());
        }
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<Integer, CommandInfo> getPendingCommands() {
        return pendingCommands;
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        eventDispatcher.setOnConnectedListener(listener);
    }

    public void setOnDisconnectedListener(OnDisconnectedListener listener) {
        eventDispatcher.setOnDisconnectedListener(listener);
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        eventDispatcher.setOnConnectionErrorListener(listener);
    }

    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
        eventDispatcher.setOnReadStringArrivedListener(listener);
    }

    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
        eventDispatcher.setOnXmlResultArrivedListener(listener);
    }

    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) {
        eventDispatcher.setOnXmlStatisticsArrivedListener(listener);
    }

    public void setOnImageDataArrivedListener(OnImageDataArrivedListener listener) {
        eventDispatcher.setOnImageDataArrivedListener(listener);
    }

    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) {
        eventDispatcher.setOnImageGraphicsArrivedListener(listener);
    }

    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) {
        eventDispatcher.setOnTrainingResultArrivedListener(listener);
    }

    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) {
        eventDispatcher.setOnCodeQualityDataArrivedListener(listener);
    }

    private void onConnectorMessage(SystemConnectorMessageType type, Object data) {
        if (type == null) {
            return;
        }
        switch (type) {
            case CONNECTED:
                // Result framing and result types are set before Connected is reported, so the
                // first results already arrive framed.
                sendCommand("SET COM.DMCC-RESPONSE " + DMCC_RESPONSE_BINARY);
                sendResultTypes();
                // The two commands above are queued without waiting for their replies; the state
                // changes just before listeners hear of the connection.
                connectionState = ConnectionState.Connected;
                eventDispatcher.raiseConnectedEvent(this);
                break;
            case READ:
                // The parser keeps any partial frame until later reads complete it.
                responseParser.parse((byte[]) data);
                break;
            case DISCONNECTED:
                onDisconnected();
                break;
            default:
                // Any other message type is only logged.
                log("DataManSystem.onConnectorMessage", type + ": " + data);
                break;
        }
    }

    private void onDisconnected() {
        // Makes the handling run once per connection, since both disconnect and a DISCONNECTED
        // message call it.
        if (connectionState == ConnectionState.Disconnected) {
            return;
        }
        connectionState = ConnectionState.Disconnected;
        // A half-received frame is dropped so that a new connection starts with an empty buffer.
        responseParser.reset();
        // Iterating a ConcurrentHashMap key set while removing is allowed; remove returns null
        // when a reply took the command first, hence the check.
        for (Integer id : pendingCommands.keySet()) {
            CommandInfo commandInfo = pendingCommands.remove(id);
            if (commandInfo != null) {
                commandInfo.setError(new IOException("Disconnected"));
            }
        }
        // Listeners are told only after every pending command has failed.
        eventDispatcher.raiseDisconnectedEvent(this);
    }

    private void sendResultTypes() {
        int mask = 0;
        for (ResultType resultType : resultTypes) {
            // The result types are combined as bit flags; an empty set sends 0.
            mask |= resultType.getValue();
        }
        sendCommand("SET DATA.RESULT-TYPE " + mask);
    }

    private void log(String tag, String message) {
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, message);
        }
    }

    /**
     * A frame is "||" [A] [":" [command id] [":" [result id] [":" length]]] "[" status "]" body.
     * A frame with A is a command reply; one without is a result. The body is the given length of
     * bytes, or else a line; results of a binary kind and replies to commands that expect binary
     * data carry a size line followed by that many raw bytes. Frames may span reads.
     */
    private class ResponseParser {
        /**
         * Bytes received but not yet parsed into a complete frame.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        void reset() {
            pending.reset();
        }

        void parse(byte[] data) {
            pending.write(data, 0, data.length);
            // For example, a read of "||[1]ab" without a newline gives 0 from parseFrame, and all
            // 7 bytes are kept until the newline arrives.
            byte[] buffer = pending.toByteArray();
            int start = 0;
            int consumed;
            while (start < buffer.length && (consumed = parseFrame(buffer, start)) > 0) {
                start += consumed;
            }
            pending.reset();
            // Keeps only the unparsed tail for the next read.
            pending.write(buffer, start, buffer.length - start);
        }

        /**
         * @return the bytes used from offset, or 0 when the frame is not complete yet
         */
        private int parseFrame(byte[] buffer, int offset) {
            // A lone '|' at the end of the buffer passes this check and waits for more bytes.
            if (buffer[offset] != '|' || (offset + 1 < buffer.length && buffer[offset + 1] != '|')) {
                // Off-protocol byte.
                return 1;
            }
            // With no ']' yet, the header is incomplete.
            int statusEnd = indexOf(buffer, offset, ']');
            if (statusEnd < 0) {
                return 0;
            }
            String header = new String(buffer, offset + 2, statusEnd - offset - 2, StandardCharsets.US_ASCII);
            int statusStart = header.indexOf('[');
            if (statusStart < 0) {
                // A header without '[' is skipped through the ']'.
                return statusEnd + 1 - offset;
            }
            // The -1 limit keeps empty fields: a header of ":12:3" gives "", "12", "3", where the
            // empty first field marks a result with command id 12 and result id 3.
            String[] fields = header.substring(0, statusStart).split(":", -1);
            // A missing or non-numeric status gives -1, which fromValue maps to
            // INVALID_STATUS_CODE.
            DmccResponseStatusCode status = DmccResponseStatusCode.fromValue(parseInt(header.substring(statusStart + 1), -1));
            boolean isReply = !fields[0].isEmpty();
            // Missing or non-numeric fields become -1.
            int commandId = fields.length > 1 ? parseInt(fields[1], -1) : -1;
            int resultId = fields.length > 2 ? parseInt(fields[2], -1) : -1;
            int length = fields.length > 3 ? parseInt(fields[3], -1) : -1;

            // Only replies are looked up; a reply with no known id gets no CommandInfo and is read
            // as text.
            CommandInfo commandInfo = isReply && commandId >= 0 ? pendingCommands.get(commandId) : null;
            // Replies take the binary flag of their command; results take it from their status
            // kind.
            boolean binary = isReply ? commandInfo != null && commandInfo.getExpectBinaryResponse() : isBinaryResult(status);

            int bodyStart = statusEnd + 1;
            int bodyEnd;
            // With a length field the body is exactly that many bytes; otherwise it runs up to and
            // including the next newline.
            if (length >= 0) {
                bodyEnd = bodyStart + length;
                if (bodyEnd > buffer.length) {
                    return 0;
                }
            } else {
                int lineEnd = indexOf(buffer, bodyStart, '\n');
                if (lineEnd < 0) {
                    return 0;
                }
                bodyEnd = lineEnd + 1;
            }
            // A trailing CRLF or LF is removed, from length-framed bodies too.
            String body = trimLine(new String(buffer, bodyStart, bodyEnd - bodyStart, CHARSET));
            byte[] bytes;
            if (binary) {
                // The body is the size line; an unparsable size gives 0 and an empty payload. For
                // a body of "3" followed by "abc", the three bytes are copied and bodyEnd moves on
                // by 3.
                int size = parseInt(body, 0);
                if (bodyEnd + size > buffer.length) {
                    return 0;
                }
                bytes = new byte[size];
                System.arraycopy(buffer, bodyEnd, bytes, 0, size);
                bodyEnd += size;
                // The raw bytes are also decoded as text for listeners that take strings.
                body = new String(bytes, CHARSET);
            } else {
                // For text frames the bytes are the trimmed body encoded again.
                bytes = body.getBytes(CHARSET);
            }

            if (isReply) {
                // Binary replies carry only bytes and no string.
                onReply(commandId, status, binary ? null : body, bytes);
            } else {
                onResult(resultId, status, body, bytes);
            }
            // The whole frame, from "||" to the end of its payload.
            return bodyEnd - offset;
        }

        private void onReply(int commandId, DmccResponseStatusCode status, String payload, byte[] bytes) {
            // remove rather than get, so a second reply with the same id is dropped.
            CommandInfo commandInfo = commandId >= 0 ? pendingCommands.remove(commandId) : null;
            if (commandInfo == null) {
                // No id, or the command timed out already.
                return;
            }
            boolean ok = status == DmccResponseStatusCode.NO_ERROR;
            // Any status other than NO_ERROR completes with no payload or bytes, but keeps the
            // status; commandId fills both id fields.
            commandInfo.setComplete(new DmccResponse(commandId, commandId, status, ok ? payload : null, ok ? bytes : null));
        }

        private void onResult(int resultId, DmccResponseStatusCode status, String body, byte[] bytes) {
            // NO_ERROR, error codes and unknown statuses on a result frame are logged and dropped.
            switch (status) {
                case READ_STRING:
                    eventDispatcher.raiseReadStringArrivedEvent(DataManSystem.this, resultId, body);
                    break;
                case XML_RESULT:
                    eventDispatcher.raiseXmlResultArrivedEvent(DataManSystem.this, resultId, body);
                    break;
                case XML_STATISTICS:
                    // Statistics are passed on without a result id.
                    eventDispatcher.raiseXmlStatisticsArrivedEvent(DataManSystem.this, body);
                    break;
                case IMAGE:
                    eventDispatcher.raiseImageArrivedEvent(DataManSystem.this, resultId,
                            new DmccResponse(-1, resultId, status, null, bytes));
                    break;
                case IMAGE_GRAPHICS:
                    eventDispatcher.raiseImageGraphicsArrivedEvent(DataManSystem.this, resultId, body);
                    break;
                default:
                    log("DataManSystem.onResult", "Result with status " + status + " ignored");
                    break;
            }
        }

        private boolean isBinaryResult(DmccResponseStatusCode status) {
            // These four kinds carry a size line and then raw bytes; READ_STRING is a plain or
            // length-framed body.
            return status == DmccResponseStatusCode.XML_RESULT || status == DmccResponseStatusCode.XML_STATISTICS
                    || status == DmccResponseStatusCode.IMAGE || status == DmccResponseStatusCode.IMAGE_GRAPHICS;
        }

        /**
         * Compares bytes with an ASCII character, which is enough for the frame delimiters.
         */
        private int indexOf(byte[] buffer, int from, char c) {
            for (int i = from; i < buffer.length; i++) {
                if (buffer[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        private String trimLine(String line) {
            return line.endsWith("\r\n") ? line.substring(0, line.length() - 2)
                    : line.endsWith("\n") ? line.substring(0, line.length() - 1) : line;
        }

        private int parseInt(String s, int fallback) {
            try {
                // The value is trimmed first, so " 12 " parses as 12.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem sender, DmccResponse response);
    }

    public interface OnConnectedListener {
        void onConnected(DataManSystem dataManSystem);
    }

    public interface OnConnectionErrorListener {
        void onConnectionError(DataManSystem dataManSystem, Exception ex);
    }

    public interface OnDisconnectedListener {
        void onDisconnected(DataManSystem dataManSystem);
    }

    public interface OnBinaryDataTransferProgressListener {
        void onBinaryDataTransferProgress(DataManSystem dataManSystem, TransferDirection direction, int totalDataSize, int bytesTransferred);
    }

    public interface OnOffProtocolByteReceivedListener {
        void onOffProtocolByteReceived(DataManSystem dataManSystem, byte offProtocolByte);
    }

    public interface OnReadStringArrivedListener {
        void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString);
    }

    public interface OnXmlResultArrivedListener {
        void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult);
    }

    public interface OnXmlStatisticsArrivedListener {
        void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics);
    }

    public interface OnImageArrivedListener {
        void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap image);
    }

    public interface OnImageDataArrivedListener {
        void onImageDataArrived(DataManSystem dataManSystem, int resultId, byte[] imageData);
    }

    public interface OnImageGraphicsArrivedListener {
        void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics);
    }

    public interface OnTrainingResultArrivedListener {
        void onTrainingResultArrived(DataManSystem dataManSystem, String trainingResult);
    }

    public interface OnCodeQualityDataArrivedListener {
        void onCodeQualityDataArrived(DataManSystem dataManSystem, String codeQualityData);
    }

    public interface OnStatusEventArrivedListener {
        void onStatusEventArrived(DataManSystem dataManSystem, String statusEventData);
    }

    public interface OnSystemWentOnlineListener {
        void onSystemWentOnline(DataManSystem dataManSystem);
    }

    public interface OnSystemWentOfflineListener {
        void onSystemWentOffline(DataManSystem dataManSystem);
    }

    public interface OnHeartbeatResponseMissedListener {
        void onHeartbeatResponseMissed(DataManSystem dataManSystem);
    }
}
