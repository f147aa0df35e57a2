package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.ConnectionState;
import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class represents a Solvilio barcode reading device. The class implements most of the
 * functionality and the interfaces of the DataMan System interface
 */
public abstract class ReaderDevice implements DataManSystem.OnConnectedListener,
                                              DataManSystem.OnDisconnectedListener,
                                              DataManSystem.OnConnectionErrorListener,
                                              ResultCollector.ResultCollectorListener {

    /**
     * List of available result parsers
     */
    public enum ResultParser {
        /**
         * Each constant carries a display name, returned by toString, and a description of which
         * symbologies the parser needs enabled on the reader. The description is empty when the
         * parser has no such requirement.
         */
        NONE("None", ""),
        AUTO("Automatically detect and parse", ""),
        AAMVA("AAMVA", ""),
        GS1("GS1", "Requires QR, 128, Data Matrix or Databar to be enabled"),
        HIBC("HIBC", "Requires Data Matrix to be enabled"),
        ISBT128("ISBT 128", "Requires 128 and Data matrix to be enabled, No FIN remote look-up"),
        IUID("IUID", "Requires Data Matrix to be enabled"),
        SCM("Structured Carrier Message (SCM)", "Used predominantly by UPS. Requires MaxiCode to be enabled.");

        /**
         * These are set once by the constructor and never reassigned in the enum.
         */
        private String name;
        private String description;

        ResultParser(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * Returns the display name, for example "ISBT 128", rather than the constant name ISBT128.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Gets the description of the parser
         * @return the description of the parser
         */
        public String getDescription() { return description; }
    }

    /**
     * List of possible availabilities of the device
     */
    public enum Availability {
        /**
         * The device was not tested for availability
         */
        UNKNOWN,
        /**
         * The device is available
         */
        AVAILABLE,
        /**
         * The device is not available
         */
        UNAVAILABLE
    }

    /**
     * Factory method for MX devices
     * @param context the Context
     * @return a reader device object
     */
    public static ReaderDevice getMXDevice(Context context) {
        // The subclass constructor is expected to call initDMS, because most methods here
        // dereference dms.
        return new MXReaderDevice(context);
    }

    /**
     * Factory method for the phone camera device
     * @param context the Context
     * @param cameraMode the camera mode of the phone camera
     * @param previewOptions the preview options of the phone camera
     * @return a reader device object
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions) {
        // All four overloads build a phone camera device. They differ only in which optional
        // arguments are passed on.
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions);
    }

    /**
     * Factory method for the phone camera device
     * @param context the Context
     * @param cameraMode the camera mode of the phone camera
     * @param previewOptions the preview options of the phone camera
     * @param container the container for layering holo graphics and images on the camera preview
     * @return a reader device object
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container);
    }

    /**
     * Factory method for the phone camera device
     * @param context the Context
     * @param cameraMode the camera mode of the phone camera
     * @param previewOptions the preview options of the phone camera
     * @param container the container for layering holo graphics and images on the camera preview
     * @param customConfig custom config string
     * @return a reader device object
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String customConfig) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container, customConfig);
    }

    /**
     * Factory method for the phone camera device
     * @param context the Context
     * @param cameraMode the camera mode of the phone camera
     * @param previewOptions the preview options of the phone camera
     * @param container the container for layering holo graphics and images on the camera preview
     * @param licenseKey license key
     * @param customConfig custom config string
     * @return a reader device object
     */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraMode, int previewOptions, ViewGroup container,
                                                    String licenseKey, String customConfig) {
        return new PhoneCameraReaderDevice(context, cameraMode, previewOptions, container, licenseKey, customConfig);
    }

    /**
     * Read result parsers
     */
    private ResultParser parserType = ResultParser.NONE;
    /**
     * Read string encodings
     */
    private ReadStringEncoding readStringEncoding = ReadResultsParser.DEFAULT_READ_STRING_ENCODING;
    /**
     * Device listener
     */
    protected ReaderDeviceListener readerDeviceListener;
    /**
     * The connection completed listener
     */
    private OnConnectionCompletedListener connectionCompletedListener;

    /**
     * Complex result collector
     */
    private ResultCollector resultCollector;

    /**
     * The handler
     */
    private Handler handler = new Handler();

    /**
     * The executor used for processing the results in a background
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * The DataManSystem instance belonging to this class
     */
    protected DataManSystem dms;

    /**
     * The type of the device
     */
    protected String deviceType;

    /**
     * Prevent sub classing from outside of this package
     */
    ReaderDevice() {
    }

    /**
     * Set the camera preview container for a phone camera device. This container will then be used
     * for layering holographics and images on the camera preview
     *
     * @param container the container for layering holo graphics and images on the camera preview
     * @throws UnsupportedOperationException If hardware does not support camera preview
     */
    public void setCameraPreviewContainer(ViewGroup container) throws UnsupportedOperationException {
        // The call goes straight to dms, so it throws a NullPointerException if initDMS has not
        // run yet.
        dms.setCameraPreviewContainer(container);
    }

    /**
    * Registers the device listener
    * @param deviceListener the device listener
    */
    public void setReaderDeviceListener(ReaderDeviceListener deviceListener) {
        readerDeviceListener = deviceListener;
    }

    /**
     * Enables/disables reading of the image
     * @param enable whether to enable the image
     */
    public void enableImage(boolean enable) {
        // Adds or removes IMAGE from the dms result types. Either way the result collector is
        // rebuilt.
        enableResultType(ResultType.IMAGE, enable);
    }

    /**
     * Enables/Disables reading of the image graphics
     * @param enable whether to enable the image graphics
     */
    public void enableImageGraphics(boolean enable) {
        enableResultType(ResultType.IMAGE_GRAPHICS, enable);
    }

    /**
     * Sets the result parser type
     * @param resultParser the result parser type
     */
    public void setParser(ResultParser resultParser)
    {
        // This value is read each time a complex result is parsed, so a change only affects
        // results that arrive afterwards.
        parserType = resultParser;
    }

    /**
     * Gets the current result parser type
     * @return type of result parser
     */
    public ResultParser getParser()
    {
        return parserType;
    }

    /**
     * Sets the result string encoding
     * @param encoding the result string encoding
     */
    public void setReadStringEncoding(ReadStringEncoding encoding) {
        // Like the parser type, this is applied when a result is parsed, not when it is received.
        readStringEncoding = encoding;
    }

    /**
     * Gets the current result string encoding
     * @return type of result string encoding
     */
    public ReadStringEncoding getReadStringEncoding() {
        return readStringEncoding;
    }

    /**
     * Returns the device class
     * @return the device class
     */
    public DataManDeviceClass getDeviceClass() {
        // Delegates to dms. onComplexResultArrived also uses it to choose how results are parsed.
        return dms.getDeviceClass();
    }

    /**
     * Returns the connection state
     * @return the connection state
     */
    public ConnectionState getConnectionState() {
        return dms.getConnectionState();
    }

    /**
     * Starts connecting, should be called after connection parameters are set
     */
    public void connect(OnConnectionCompletedListener connectionCompletedListener) {
        // The listener is kept until onConnected receives the device type or onConnectionError
        // fires. A second connect before then replaces it, so the first caller is never notified.
        this.connectionCompletedListener = connectionCompletedListener;
        // The state is captured first so the listener fires only when connectImpl changes the
        // state synchronously. Changes that happen later are reported by onConnected,
        // onDisconnected or onConnectionError.
        final ConnectionState connectionStateBefore = getConnectionState();
        connectImpl();
        if(getConnectionState() != connectionStateBefore && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Closes the communication with the device
     */
    public void disconnect() {
        // Same before/after comparison as connect, so calling disconnect on an already
        // disconnected device fires no event.
        final ConnectionState connectionStateBefore = getConnectionState();
        dms.disconnect();
        if(getConnectionState() != connectionStateBefore && readerDeviceListener != null) {
            readerDeviceListener.onConnectionStateChanged(this);
        }
    }

    /**
     * Starts scanning
     */
    public void startScanning() {
        // The DMCC command text is sent unchanged, with no response listener. Any error reply is
        // not reported to the caller.
        dms.sendCommand("TRIGGER ON");
    }

    /**
     * Stops scanning
     */
    public void stopScanning() {
        dms.sendCommand("TRIGGER OFF");
    }

    /**
     * Beep on the device
     */
    public void beep() {
        dms.sendCommand("BEEP 1 1");
    }

    /*
     * Requests the battery level of the device and reports it to the listener
     */
    public void getDeviceBatteryLevel(final OnDeviceBatteryLevelListener listener) {

        dms.sendCommand("GET BATTERY.CHARGE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if(listener != null) {
                    // The level stays 0 when the payload is null or is not an integer. For
                    // example, "85" gives 85 but "abc" gives 0. The response error is passed
                    // separately, so callers should check the throwable before trusting a 0.
                    int batteryLevel = 0;
                    try {
                        if(response.getPayLoad() != null)
                        batteryLevel = Integer.valueOf(response.getPayLoad());
                    } catch (Exception ignored) {

                    }
                    // The listener runs on whatever thread dms uses to deliver responses, not on
                    // the handler.
                    listener.onDeviceBatteryLevelReceived(ReaderDevice.this, batteryLevel, response.getError());
                }
            }
        });
    }

    /**
     * Enables or disables a symbology on the device
     *
     * @param symbology DataMan symbology type
     * @param enable whether to enable the symbology
     * @param listener listener called when symbology is enabled/disabled
     */
    public void setSymbologyEnabled(final Symbology symbology, final boolean enable, final OnSymbologyListener listener) {
        // For example, DATAMATRIX with enable true builds "SET SYMBOL.DATAMATRIX ON".
        StringBuilder command = new StringBuilder("SET ")
                                        .append(symbology.getDMCC())
                                        .append(enable ? " ON" : " OFF");

        // The weak reference keeps the pending callback from holding the device alive. self.get()
        // can therefore be null by the time the response arrives.
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        dms.sendCommand(command.toString(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                // The requested state is echoed back, not the state read from the device. Callers
                // should check the error to confirm it was applied.
                if (listener != null)
                    listener.onSymbologyEnabled(self.get(), symbology, enable, response.getError());
            }
        });
    }

    /**
     * Checks if symbology is enabled
     *
     * @param symbology DataMan symbology type
     * @param listener listener called with return value
     */
    public void isSymbologyEnabled(final Symbology symbology, final OnSymbologyListener listener) {
        // For example, QR builds "GET SYMBOL.QR".
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);

        dms.sendCommand("GET " + symbology.getDMCC(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if (listener != null) {
                    // Only an exact "ON" payload counts as enabled. Any other payload, including
                    // null, gives false.
                    final boolean enabled = "ON".equals(response.getPayLoad());
                    listener.onSymbologyEnabled(self.get(), symbology, enabled, response.getError());
                }
            }
        });
    }

    /**
     * Sets lights on the device either ON or OFF
     *
     * @param on true of the lights should be turned on, false otherwise
     * @param listener listener called when lights are enabled/disabled
     */
    public void setLightsOn(final boolean on, final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // getLightCommand is overridable, so subclasses can send a different light command here.
        dms.sendCommand(getLightCommand().setAll(on), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if (listener != null)
                    listener.onLightsOnCompleted(self.get(), on, response.getError());
            }
        });
    }

    /**
     * Checks if lights are on/off
     *
     * @param listener listener called when lights check completed
     */
    public void isLightsOn(final OnLightsListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // The same command object is reused in the callback, so the response is interpreted by the
        // implementation that built the request.
        final LightCommand lightCommand = getLightCommand();
        dms.sendCommand(lightCommand.get(), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if (listener != null) {
                    // In case of error send null and the error
                    Boolean on = (response.getError() != null) ? null : lightCommand.isOn(response);
                    listener.onLightsOnCompleted(self.get(), on, response.getError());
                }
            }
        });
    }

    /**
     * Reset the config of the code reader
     * @param listener listener called when reset config completed
     */
    public void resetConfig(final OnResetConfigListener listener) {
        final WeakReference<ReaderDevice> self = new WeakReference<>(this);
        // The listener is told only that the command finished. Local fields such as parserType and
        // the result types are not reset.
        dms.sendCommand("CONFIG.DEFAULT", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                if (listener != null) {
                    listener.onResetConfigCompleted(self.get(), response.getError());
                }
            }
        });
    }

    /**
     * Gets the DataManSystem instance of this reader device
     * @return the DataManSystem instance
     */
    public DataManSystem getDataManSystem() {
        return dms;
    }

    /**
     * Initialize the DMS object
     * @param dms the DMS object
     */
    protected void initDMS(DataManSystem dms) {
        // Listeners are registered before dms is stored and before the result types are set. This
        // means the first collector is created against a fully wired dms.
        dms.setOnConnectedListener(this);
        dms.setOnDisconnectedListener(this);
        dms.setOnConnectionErrorListener(this);
        this.dms = dms;
        // READ_XML and XML_CONTENT are the starting result types. enableImage and
        // enableImageGraphics add to or remove from this set.
        setDMSResultTypes(EnumSet.of(ResultType.READ_XML, ResultType.XML_CONTENT));
    }

    /**
     * Gets the light command for turning reader lights on/off
     * @return light command
     */
    protected LightCommand getLightCommand() {
        // The default targets a single internal-enable setting. Subclasses override this when
        // their lights are controlled differently.
        return new DefaultLightCommand();
    }

    /**
     * Adds or removes a result type on the dms
     * @param resultType the result type to add or remove
     * @param enable true to add the result type, false to remove it
     */
    private void enableResultType(ResultType resultType, boolean enable) {
        // The set returned by dms is modified in place and then applied again.
        EnumSet<ResultType> resultTypes = dms.getResultTypes();
        if(enable) {
            // Enabling a type that is already present does nothing, so the collector is not
            // rebuilt. Disabling always rebuilds, even when the type was absent.
            if(!resultTypes.contains(resultType)) {
                resultTypes.add(resultType);
                setDMSResultTypes(resultTypes);
            }
        } else {
            resultTypes.remove(resultType);
            setDMSResultTypes(resultTypes);
        }
    }

    /**
     * Configures the result collector for the new result types
     * @param resultTypes the new result types
     */
    private void setDMSResultTypes(EnumSet<ResultType> resultTypes) {
        // The old collector is released before a new one is created, so only one collector
        // forwards results to this device. All collectors share the single-thread executor, so
        // results are processed one at a time in arrival order.
        if(resultCollector != null)
            resultCollector.release();
        dms.setResultTypes(resultTypes);
        // A new collector is needed because it is built for a fixed set of result types.
        resultCollector = new ResultCollector(dms, resultTypes, executor);
        resultCollector.setResultCollectorListener(this);
    }

    /**
     * Lights command interface
     */
    protected interface LightCommand {
        /**
         * Gets a command for getting lights status (on/off)
         *
         * @return a command for getting lights status
         */
        String get();
        /**
         * Set individually which lights are on/off
         *
         * @param on array of booleans representing the lights state
         * @return set command
         */
        String set(boolean[] on);
        /**
         * Returns if the lights are on
         *
         * @param response response for the get() command
         * @return true if the lights are on
         */
        boolean isOn(DmccResponse response);
        /**
         * Returns the command for enable/disable all lights
         * @param on true if the lights should be turned on, false otherwise
         * @return set all lights command
         */
        String setAll(boolean on);
    }

    /**
     * Default implementation of the lights command
     */
    private static class DefaultLightCommand implements LightCommand {
        @Override
        public String get() {
            // The query for the light state. isOn reads its reply.
            return "GET LIGHT.INTERNAL-ENABLE";
        }

        @Override
        public String set(boolean[] on) {
            return null;
        }

        @Override
        public boolean isOn(DmccResponse response) {
            // As with symbologies, only an exact "ON" payload means the lights are on.
            return "ON".equals(response.getPayLoad());
        }

        @Override
        public String setAll(boolean on) {
            // For example, on=true builds "SET LIGHT.INTERNAL-ENABLE ON", and on=false builds "SET
            // LIGHT.INTERNAL-ENABLE OFF".
            return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
        }
    }

    /**
     * Starts the implementation specific connection procedure
     */
    protected abstract void connectImpl();

    /**
     * Starts listening for availability changes
     */
    public abstract boolean startAvailabilityListening();

    /**
     * Stops listening for availability changes
     */
    public abstract void stopAvailabilityListening();

    /**
     * Returns the availability of the device
     * @return the availability of the device
     */
    public abstract Availability getAvailability();

    /**
     * Reader device listener
     */
    public interface ReaderDeviceListener {
        /**
         * Fired when the reader provides a read result
         * @param readerDevice the reader device that fired the event
         * @param readResult result of parsing the read result
         */
        void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResult);

        /**
         * Fired when the availability of the reader changed
         * @param readerDevice the reader device that fired the event
         */
        void onAvailabilityChanged(ReaderDevice readerDevice);

        /**
         * Fired when the connection state of the reader changed
         * @param readerDevice the reader device that fired the event
         */
        void onConnectionStateChanged(ReaderDevice readerDevice);
    }

    /**
     * Listener used for async notification of the connection completed event
     */
    public interface OnConnectionCompletedListener {
        /**
         * Called when onConnectionCompleted completes
         * @param sender the reader for which connectionCompleted has been called
         * @param throwable the exception in case of an error, or null if the ConnectionCompleted succeeded
         */
        void onConnectionCompleted(ReaderDevice sender, Throwable throwable);
    }

    /**
     * Listener used for async notification of reading symbology state
     */
    public interface OnSymbologyListener {
        /**
         * Called when symbology state readings are completed
         * @param sender the reader for which symbology state readings are completed
         * @param symbology the symbology type
         * @param enabled whether the symbology is enabled or not
         * @param throwable the exception in case of an error, or null if the call succeeded
         */
        void onSymbologyEnabled(ReaderDevice sender, Symbology symbology, Boolean enabled, Throwable throwable);
    }

    /**
     * Listener used for async notification of enabling/disabling lights
     */
    public interface OnLightsListener {
        /**
         * Called when lights on state is completed
         * @param sender the reader for which lights on state is completed
         * @param on whether the lights are on
         * @param throwable the exception in case of an error, or null if the call succeeded
         */
        void onLightsOnCompleted(ReaderDevice sender, Boolean on, Throwable throwable);
    }

    /**
     * Listener used for async notification of resetting the config
     */
    public interface OnResetConfigListener {
        /**
         * Called when the reset config is completed
         * @param sender the reader for which the reset config is completed
         * @param throwable the exception in case of an error, or null if the call succeeded
         */
        void onResetConfigCompleted(ReaderDevice sender, Throwable throwable);
    }

    /**
     * Listener used for async notification of getting device battery level
     */
    public interface OnDeviceBatteryLevelListener {
        /**
         * Called when getDeviceBatteryLevelReceived state is completed
         * @param sender the reader for which getDeviceBatteryLevelReceived state is completed
         * @param batteryLevel the battery level of the device
         * @param throwable the exception in case of an error, or null if the call succeeded
         */
        void onDeviceBatteryLevelReceived(ReaderDevice sender, int batteryLevel, Throwable throwable);
    }


    /**
     * DMS received connected
     * @param dms the DataManSystem
     */
    public void onConnected(DataManSystem dms) {
        // The connection is reported as complete only after the device type reply, so deviceType
        // is already set when the listeners run. deviceType can still be null if the reply has no
        // payload.
        final WeakReference<ReaderDevice> self= new WeakReference<>(this);
        dms.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem sender, DmccResponse response) {
                deviceType = response.getPayLoad();
                if(connectionCompletedListener != null) {
                    connectionCompletedListener.onConnectionCompleted(self.get(), null);
                    // The listener is cleared so it is called at most once per connect. This also
                    // means a later error or reconnect will not reach it.
                    connectionCompletedListener = null;
                }
                // The response's error is not checked. A failed device type query still reports a
                // successful connection.
                if(readerDeviceListener != null)
                    readerDeviceListener.onConnectionStateChanged(self.get());
            }
        });
    }

    /**
     * DMS received disconnected
     * @param dms the DataManSystem
     */
    public void onDisconnected(DataManSystem dms) {
        // No state comparison is made here. Every disconnect notification from dms is forwarded.
        if(readerDeviceListener != null)
            readerDeviceListener.onConnectionStateChanged(this);
    }

    /**
     * On connection error. Notifies the pending connection listener and the device listener
     * @param dms The DataManSystem instance
     * @param exception the exception
     */
    public void onConnectionError(DataManSystem dms, Exception exception) {
        // A pending connect is completed with the exception, and the listener is then cleared so
        // onConnected cannot complete it a second time.
        if(connectionCompletedListener != null) {
            connectionCompletedListener.onConnectionCompleted(this, exception);
            connectionCompletedListener = null;
        }
        if(readerDeviceListener != null)
            readerDeviceListener.onConnectionStateChanged(this);
    }

    /**
     * Complex result arrived
     * @param complexResult the complex result
     */
    @Override
    public void onComplexResultArrived(final ComplexResult complexResult) {
        // This runs on the collector's executor thread. Parsing happens here so the handler thread
        // is not blocked.
        ReadResults readResults;
        try {
            readResults = ReadResults.parse(complexResult, parserType, readStringEncoding, getDeviceClass());
        } catch (Exception e) {
            // On exception when parsing returned string send empty read result
            readResults = new ReadResults();
        }

        if (readerDeviceListener != null) {
            final ReadResults finalReadResults = readResults;

            // Delivery goes through the handler, which is bound to the Looper of the thread that
            // created this device. That thread therefore needs a Looper, usually the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again because it may have been cleared or replaced
                    // between post and run.
                    if(readerDeviceListener != null)
                        readerDeviceListener.onReadResultReceived(ReaderDevice.this, finalReadResults);
                }
            });
        }
    }

    /**
     * Simple result dropped
     * @param simpleResult the simple result
     */
    public void onSimpleResultDropped(SimpleResult simpleResult) {
        // Dropped simple results are ignored
    }
}
