/*
 * Turns the device camera into a command-driven barcode reader behind the connector interface:
 * text commands arriving in writeImpl are parsed by handleCommand, and every reply, frame header,
 * result and image is appended to readBuffer, which readImpl drains for the caller. connectImpl
 * checks the camera permission, registers the decoder and prepares PartialView, the soft trigger
 * and the volume-key trigger; attachScanner then opens the preview either in a full-screen dialog
 * or in the container given to setCameraContainer. foundBarcode and foundImageBarcode take decoded
 * codes, filter them per symbology group, count good and bad reads, and emit read strings, XML,
 * statistics, images and SVG as param_resultTypeArray selects. Writers and the reader meet at
 * readBuffer and readLock, and disconnectImpl sets readBufferPos to -1 so that a waiting readImpl
 * returns -1.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.solvilio.cmbsdk.R;
import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;
import com.solvilio.dataman.sdk.exceptions.UnsupportedCameraModeException;
import com.solvilio.mobile.barcode.sdk.SolvilioCameraManagerFactory;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.SolvilioCameraManager;
import com.manateeworks.mwoverlay.MWOverlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connector which uses camera of the phone to scan barcode.
 */
class CameraConnector extends AbstractSystemConnector {
    /**
     * Log tag for the bitmap rotation and cropping failures.
     */
    private final String TAG = CameraConnector.class.getCanonicalName();

    /**
     * Scanner phases. foundBarcode sets state to PREVIEW when more codes are needed or continuous
     * mode goes on. attachScanner sets startingState to STOPPED when the preview opens without
     * decoding and to PREVIEW when decoding starts at once, and closeScanner sets it back to
     * STOPPED.
     */
    public enum State {STOPPED, PREVIEW, DECODING}

    /**
     * Answer to GET DEVICE.TYPE; SET DEVICE.TYPE is refused with INVALID_COMMAND.
     */
    private final String DEVICE_TYPE = "MX-Mobile";
    /**
     * Per-instance, so the placeholder registration in the constructor runs once for each
     * connector; registerCamera registers again with the real key on every connect.
     */
    private boolean didRegisterSDK = false;
    /**
     * Latest image/SVG entry built by foundBarcode or foundImageBarcode, just before it is
     * appended to graphicalResults.
     */
    private GraphicalResult graphicalResultTMP;
    /**
     * Codes gathered towards one complete read. foundBarcode appends each accepted code, and its
     * multi-code re-read check searches this list backwards; resetMulticodeTempParameters empties
     * it after every report.
     */
    private ArrayList<ScanResult> scanResults;
    /**
     * One entry per accepted batch while image or SVG output is on. Each entry keeps the id its
     * batch had, so images are reported with per-batch ids.
     */
    private ArrayList<GraphicalResult> graphicalResults;
    /**
     * Running id of reported results. A batch of n codes advances it by n, and all codes of that
     * batch share the new value; a finished set of more than one code takes one more id for the
     * combined report. Example: at 4, a batch of 2 makes it 6, and completing the set makes it 7.
     */
    private int resultId = 0;
    /**
     * Counters for the statistics XML: bad reads come from cancelScanner and failed image scans,
     * good reads count calls that accepted at least one code, and missed triggers count every
     * toggleDecoder(false).
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;
    private Dialog fullScreenScanner;
    private ImageButton btnSoftTrigger;
    /**
     * isPreviewAttached tracks an open preview, isScanning active decoding. cancelScanner acts
     * only while one of them is true. That is what stops a second report when closeScanner, having
     * cleared both, dismisses the dialog and the dialog's dismiss listener calls cancelScanner.
     */
    private boolean isPreviewAttached = false;
    private boolean isScanning = false;
    Context mContext;
    MWOverlay mwOverlay;
    SolvilioCameraManager solvilioCameraManager;
    /**
     * Null selects full-screen scanning: attachScanner then builds its own container inside a
     * dialog, and the dialog's dismiss listener sets this back to null.
     */
    private ViewGroup previewContainer = null;
    /**
     * Charset for frame headers and read strings written to readBuffer; characters outside ASCII
     * become '?' when encoded.
     */
    private final String encoding = "US-ASCII";
    PartialView partialView = null;
    CommandBridge commandBridge = null;
    /**
     * Pending IMAGE.LOAD state: the byte count the next non-command write must have (-1 when none
     * is pending), the command id to answer with, and the status to report when the LOAD arguments
     * could not be parsed. writeImpl consumes and clears all three.
     */
    private int expectedDataValue = -1;
    private int expectedDataCommandID = -1;
    private DmccResponseStatusCode expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;

    private String cmbMW_regKey = null;
    private String cmbMW_regCustomData = null;
    /**
     * Processor count at creation time. SET DECODER.THREADS-USED accepts 1 up to this value into
     * param_maxThreads, and GET DECODER.MAX-THREADS reports it.
     */
    int MAX_THREADS = Runtime.getRuntime().availableProcessors();
    int param_maxThreads = MAX_THREADS;
    /**
     * Outgoing byte queue read by readImpl. Replies, frame headers, results and images are
     * appended to it, and feedBuffer hands out bytes from readBufferPos, resetting the queue once
     * everything has been taken.
     */
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * Used only for wait and notify. Writers notify it around their appends, and readImpl waits on
     * it with a timeout, so a notify that comes before the bytes reach the buffer costs one more
     * poll rather than a lost wake-up.
     */
    private final Object readLock = new Object();
    /**
     * Guards the worker thread's write into the single-slot list in returnLastImage.
     */
    private final Object imageLockObj = new Object();
    /**
     * These display and trigger flags are overwritten by loadPreviewOptions on every connect, so
     * their initial values only hold before the first connect.
     */
    boolean param_showPreview = true;
    boolean param_showPreviewAlways = true;
    boolean param_showZoom = true;
    boolean param_showFlash = true;
    boolean param_useHWTrigger = true;
    boolean param_useSWTrigger = true;
    boolean param_useHighRes = false;
    boolean param_useHighFramerate = false;
    boolean param_showClose = false;
    boolean param_startWithFlash = false;
    /**
     * Milliseconds before a started scan times out; a value of 0 or less arms no timeout.
     */
    int param_timeout = 60 * 1000;
    int param_effortLevel = 2;
    private int param_previewOptions = 0;
    /**
     * Camera mode from the constructor. Mode 1 keeps the light on and hides the flash button, mode
     * 2 is refused by connectImpl, mode 3 also selects the front camera, and only modes 0 and 3
     * let LIGHT.INTERNAL-ENABLE switch the light.
     */
    int param_cameraMode = 0;
    /**
     * Result framing used in returnResult: 0 sends bare text with no frame, 2 a frame that carries
     * the body length, and any other value the legacy frame without a length.
     */
    int param_dmcc_response = 0;
    /**
     * Above 0, result frames carry "::" and the result id right after the leading "||".
     */
    int param_dmcc_header = 1;
    int param_resultType = CommonData.DMCC_RESULT_TYPE_RESULT;
    /**
     * Output switches read by foundBarcode, foundImageBarcode, cancelScanner and returnResult.
     * Index 7 is treated like index 0: either one turns on the read-string output.
     */
    boolean[] param_resultTypeArray = {true, false, false, false, false, false, false, false, false,
            false, false};//DMCC, XML, Statistics, Image, SVG
    /**
     * -1 until updateZoomLevels first asks the camera manager; the answer is then cached.
     */
    int maxZoom = -1;
    /**
     * Zoom percentages requested by SET CAMERA.ZOOM-PERCENT. firstZoom and secondZoom hold the
     * same values after updateZoomLevels has clamped them to maxZoom.
     */
    int param_ZoomLevel1 = 0;
    int param_ZoomLevel2 = 0;
    /**
     * Zoom step set by SET CAMERA.ZOOM within the CommonData bounds and read back by GET
     * CAMERA.ZOOM.
     */
    int zoomLevel = CommonData.DEFAULT_CAMERA_ZOOM;
    int firstZoom = 150;
    int secondZoom = 300;
    /**
     * Decode feedback: foundBarcode plays numberOfBeeps tones of pitch 0, 1 or 2 (other pitches
     * are silent), and vibrates when vibrateOnDecode is set and the trigger type is not
     * continuous.
     */
    int numberOfBeeps = 1;
    int beepPitch = 1;
    boolean vibrateOnDecode = true;
    int param_focusTime = 3 * 1000; // 3 seconds
    boolean param_lightInternalEnable = false;
    /**
     * Preview resolution stored after the preview starts. It is in portrait order when the display
     * is at rotation 0, or a 1280x720 / 720x1280 default when the camera reports none.
     */
    Point cameraResolution = null;
    /**
     * Visible camera area as {left, right, top, bottom}: width is [1]-[0] and height is [3]-[2].
     * It is filled from PartialView after the preview starts and by SET DECODER.ROI-PERCENT; the
     * live-image crop and the live SVG path read it.
     */
    int[] cameraFOV = null;
    /**
     * ROI units. With usePercentageROI, DECODER.ROI-PERCENT takes percentages; otherwise it takes
     * pixels, which useResolutionMultiples further limits to multiples of 8 horizontally and 4
     * vertically.
     */
    private boolean useResolutionMultiples = false;
    boolean usePercentageROI = true;
    /**
     * Percent values that returnSVGResult reads as left, top, width and height, so the full ROI
     * spans 2% to 98% on both axes.
     */
    final Rect RECT_FULL = new Rect(2, 2, 96, 96);
    Rect param_RECT_ROI = new Rect();
    /**
     * Current ROI in percent, starting as a copy of RECT_FULL; returnSVGResult draws it as the
     * blue ROI polygon.
     */
    Rect param_RECT_ROI_p = new Rect(new Rect(RECT_FULL.left, RECT_FULL.top, RECT_FULL.right, RECT_FULL.bottom));

    /**
     * Target decoding state. The left and top positions are the centre of the centering window,
     * and width and height are its size, all in percent, as set by SET DECODER.CENTERING-WINDOW.
     * param_displayTargetEnabled is read only by returnSVGResult in this class.
     */
    boolean param_targetDecodingEnabled = false;
    float param_targetDecodingLeftPosition = 50;
    float param_targetDecodingTopPosition = 50;
    float param_targetDecodingWidth = 10;
    float param_targetDecodingHeight = 10;
    boolean param_displayTargetEnabled = false;
    boolean param_targetDecodingUseCentering = true;
    int param_triggerType = 2; // 5 - continuous
    int param_duplicates_timeout = 1000;
    int param_imageFormat = CommonData.DEFAULT_IMAGE_FORMAT; // 0 - bmp, 1 - jpg, 2 - png
    int param_jpegQuality = CommonData.DEFAULT_JPEG_QUALITY; // 0 - best compression, 100 - best quality
    int param_imageSize = CommonData.DEFAULT_IMAGE_SIZE; // 0 - full size, 1 - half size, 2 - quarter size
    /**
     * Created on the first beep and released in disconnectImpl; the next beep after that creates a
     * new one.
     */
    private ToneGenerator toneG = null;
    /**
     * new Handler() binds to the looper of the constructing thread. The connector must therefore
     * be created on a looper thread, and timeoutRunnable runs there.
     */
    final Handler timeoutHandler = new Handler();
    /**
     * Fires after param_timeout. With a soft trigger it only stops decoding and leaves the preview
     * open for the next press; otherwise cancelScanner closes the scanner and reports the partial
     * or failed read.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (param_useSWTrigger) {
                toggleDecoder(false);
                if (btnSoftTrigger != null) {
                    btnSoftTrigger.setSelected(false);
                }
            } else
                cancelScanner();
        }
    };

    /**
     * When set, getRotatedBitmap turns every angle 180 degrees less.
     */
    boolean cameraOrientation270 = false;

    State state = State.STOPPED;
    State startingState = State.STOPPED;
    private RelativeLayout softTrigger = null;

    /**
     * Multi-code rules. param_numberOfCodes codes make one complete read, and each symbology group
     * adds at most its param_max_* count. param_allowPartial lets a cancel or timeout report the
     * codes gathered so far, and param_allowReRead is how many recent results a repeated text must
     * lie within to be dropped.
     */
    int param_numberOfCodes = 1;
    boolean param_allowPartial = false;
    int param_allowReRead = 0;
    int param_max_DM = 1;
    int param_max_QR_Maxi_Aztec = 1;
    int param_max_1D_Stacked_Postal = 1;
    int param_max_DotCode = 1;
    /**
     * Codes accepted so far in the current read, in total and per symbology group; all of them are
     * reset by resetMulticodeTempParameters.
     */
    private int barcodesFoundTMP = 0;
    private int OneD_Stacked_Postal_Counter = 0;
    private int DM_TMP_Counter = 0;
    private int QR_Maxi_Aztec_TMP_Counter = 0;
    private int DotCode_TMP_Counter = 0;
    /**
     * Volume-key trigger: the listener, whether it is installed, and the activity content view
     * that holds it.
     */
    private View.OnKeyListener hwTriggerListener;
    private boolean hwTriggerListenerAdded = false;
    private ViewGroup hwTriggerListenerView = null;

    /**
     * Index of the next unread byte in readBuffer. -1 marks a disconnected connector and makes
     * readImpl return -1; connectImpl sets it back to 0.
     */
    private int readBufferPos = 0;
    /**
     * True until setCameraContainer gets a non-null container; attachScanner uses it to choose
     * between the full-screen dialog and the embedded preview.
     */
    boolean scanInFullScreen;

    /**
     * Sets up the overlay style, the camera manager and the command bridge. Permissions,
     * registration and views are handled later, in connectImpl.
     */
    CameraConnector(Context context, int cameraMode, int previewOptions) {

        // registerCamera registers again with the real license key during connect.
        if (!didRegisterSDK) {
            BarcodeScanner.MWBregisterSDK("", context.getApplicationContext());
            didRegisterSDK = true;
        }

        mContext = context;
        mwOverlay = new MWOverlay(mContext);
        // USE_FRONT_CAMERA is static, so it is shared by every instance; it is set before the
        // camera manager is obtained from the factory.
        SolvilioCameraManager.USE_FRONT_CAMERA = (cameraMode == 3);
        solvilioCameraManager = SolvilioCameraManagerFactory.getCameraManager(mContext);
        // The overlay style fields are static, so these values apply to every overlay. Legacy mode
        // gets thin, opaque white viewport lines; other modes get a yellow viewport line of width
        // 3, with the viewport and the blinking line hidden.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = 0xffffffff;
            MWOverlay.blinkingLineWidth = 1.0f;
            MWOverlay.viewportLineWidth = 1.0f;
            MWOverlay.viewportLineAlpha = 1.0f;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);//default yellow
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3.0f;
            MWOverlay.blinkingLineAlpha = 0.0f;
        }
        param_previewOptions = previewOptions;
        param_cameraMode = cameraMode;

        // handleCommand asks commandBridge first, and handles a command here only when the bridge
        // answers EXTERNAL_IMPLEMENTATION.
        commandBridge = new CommandBridge(this);
        scanInFullScreen = true;
    }

    /**
     * An explicitly set key takes precedence over the manifest entry; it has to be set before
     * connect for registerCamera to use it.
     */
    void setRegistrationKey(String key) {
        cmbMW_regKey = key;
    }

    /**
     * With custom data set, registerCamera uses MWBregisterSDKCustom; status -100 is then reported
     * as a warning that the data exceeded 50 characters.
     */
    void setRegistrationCustomData(String key) {
        cmbMW_regCustomData = key;
    }

    /**
     * Registers the decoder on each connect. An explicitly set key wins; otherwise the manifest
     * meta-data entry named below is read, and a missing entry or a failed lookup only logs an
     * error. The status code is only logged, so connectImpl continues whatever the outcome.
     */
    private void registerCamera() {   // call from connect

        int rc;

        boolean gotKey = true;
        if (cmbMW_regKey == null) {
            try {
                ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null && appInfo.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    cmbMW_regKey = appInfo.metaData.getString("MX_MOBILE_LICENSE");
                } else {
                    gotKey = false;
                }

            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
                gotKey = false;
            }
        }
        if (gotKey) {
            // Stores the SDK version under "cmbVer" in the default shared preferences before
            // registering.
            PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).edit().putString("cmbVer", DataManSystem.getVersion()).apply();

            if (cmbMW_regCustomData == null) {
                rc = BarcodeScanner.MWBregisterSDK(cmbMW_regKey, mContext.getApplicationContext()); // pass your Application Context, Activiy or Service here
            } else {
                rc = BarcodeScanner.MWBregisterSDKCustom(cmbMW_regKey, cmbMW_regCustomData, mContext.getApplicationContext()); // same as above
            }

            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + registerStatusStringFromRegistrationResult(rc));
        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }
    }

    /**
     * Passing null selects full-screen scanning. An existing PartialView has its views reset and
     * is pointed at a non-null container. Before the first connect there is no PartialView, and
     * connectImpl passes the container when it creates one.
     */
    void setCameraContainer(ViewGroup container) {  // call before connect
        previewContainer = container;
        scanInFullScreen = previewContainer == null; // if previewContainer is already set, allow partial scanner
        if (partialView != null)
            partialView.resetScannerViews();
        if (partialView != null && container != null) {
            partialView.setPreviewContainer(previewContainer);
        }
    }

    /**
     * Checks the permission and camera mode, resets the read queue, builds PartialView and the
     * triggers, registers the decoder, and returns the elapsed time in milliseconds. Because of
     * the casts to Activity, the context given to the constructor must be an Activity.
     */
    @Override
    protected int connectImpl(int secondsTimeout) throws Exception {
        long before = System.currentTimeMillis();

        int permissionCheckResult;

        // In both branches the CAMERA permission must be granted, or CameraPermissionException is
        // thrown before any state changes. For older targets PermissionChecker also checks app
        // ops, through which a manifest permission can be revoked.
        if(mContext.getApplicationInfo().targetSdkVersion >= 23){
            permissionCheckResult = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }else {
            permissionCheckResult = PermissionChecker.checkSelfPermission(mContext, Manifest.permission.CAMERA);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }

        if (param_cameraMode == 2) {

            throw new UnsupportedCameraModeException("Active Aimer camera mode is not supported for Android platform");
        }

        // Starts from an empty queue with readBufferPos at 0, which also clears the -1 left by a
        // previous disconnect.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }


        // Built once per connect cycle and dropped by disconnectImpl. Registering for activity
        // lifecycle callbacks is what delivers onActivityPaused.
        if (partialView == null) {
            partialView = new PartialView(previewContainer, ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)), mContext.getResources().getDisplayMetrics(), this);
            ((Activity) mContext).getApplication().registerActivityLifecycleCallbacks(this);
        }

        registerCamera();

        // Must come before the trigger setup below, which reads the flags it sets.
        loadPreviewOptions();
        if (param_useSWTrigger) {
            // Inflated on the first connect that needs it and reused afterwards. A click flips
            // decoding according to the button's selected state, which toggleDecoder keeps in
            // step.
            if (softTrigger == null) {
                softTrigger = (RelativeLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.btn_soft_trigger, null);
                btnSoftTrigger = softTrigger.findViewById(R.id.btnTrigger);
                btnSoftTrigger.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleDecoder(!btnSoftTrigger.isSelected());
                    }
                });
            }
            if (partialView != null) {
                partialView.setSoftTrigger(softTrigger);
            }
        }
        if (param_useHWTrigger) {
            enableHWTrigger();
        }

        // Discards anything written to the queue while setup ran.
        synchronized (readBuffer) {
            readBuffer.reset();
        }

        long after = System.currentTimeMillis();

        int connectTime = (int) (after - before);

        return connectTime;
    }

    /**
     * When the host activity pauses, the scanner is closed and the camera driver released on the
     * UI thread. partialView is kept, so a later trigger can reopen the preview without
     * reconnecting.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (partialView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    if (partialView != null)
                        partialView.resetScannerViews();
                    solvilioCameraManager.closeDriver();
                }
            });
        }

    }

    private void loadPreviewOptions() {
        // A nonzero value is read as bit flags. Nine zeros are put in front before reversing, so
        // indexes up to 8 exist for any value. Example: 12 is binary 1100 and becomes
        // "0011000000000", so zoom and flash stay shown (a set bit hides them), both triggers are
        // on, and the preview is off.
        if (param_previewOptions != 0) {

            // reversed so that index 0 is the lowest bit
            String options = new StringBuilder("000000000" + Integer.toBinaryString(param_previewOptions)).reverse().toString();

            param_showZoom = (options.charAt(0) == '0');
            param_showFlash = (options.charAt(1) == '0');
            param_useHWTrigger = (options.charAt(2) == '1');
            param_useSWTrigger = (options.charAt(3) == '1');
            param_showPreview = (options.charAt(4) == '1');
            param_showPreviewAlways = (options.charAt(4) == '1');
            param_useHighRes = (options.charAt(6) == '1');
            param_useHighFramerate = (options.charAt(7) == '1');
            param_showClose = (options.charAt(8) == '1');
        } else {
            // use defaults
            param_showPreview = true;
            // With the defaults both triggers stay off, so scanning starts only through commands
            // such as TRIGGER ON.
            param_showPreviewAlways = false;
            param_showZoom = true;
            param_showFlash = true;
            param_useHWTrigger = false;
            param_useSWTrigger = false;
            param_startWithFlash = false;
            param_useHighRes = false;
            param_useHighFramerate = false;
            param_showClose = false;
        }
        // Mode 1 keeps the light on, so no flash button is shown.
        if (param_cameraMode == 1) {
            param_showFlash = false;
        }
    }

    @Override
    protected void disconnectImpl() throws Exception {
        // Order matters. The queue is emptied and any waiting reader is woken first, then the UI
        // teardown is queued on the UI thread. Only at the end is readBufferPos set to -1 and the
        // reader woken again, so readImpl returns -1 instead of waiting on.
        synchronized (readBuffer) {
            readBufferPos = 0;
            readBuffer.reset();
        }
        synchronized (readLock) {
            readLock.notify();
        }
        // Runs on the UI thread and sets partialView to null, so the next connect builds a new one
        // and registers the lifecycle callbacks again.
        if (partialView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeScanner();
                    if (partialView != null)
                        partialView.resetScannerViews();
                    ((Activity) mContext).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    solvilioCameraManager.closeDriver();
                    partialView = null;
                }
            });
        }
        if (param_useHWTrigger) {
            disableHWTrigger();
        }

        // The light and the timeout are switched off here directly, as well as by the queued
        // closeScanner, which runs later.
        toggleFlash(false);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {

        }

        try {
            if (btnSoftTrigger != null) {

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception e) {

        }
        isScanning = false;
        isPreviewAttached = false;
        // Released here; a later beep creates a new generator.
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
        // Marks the connector as closed for readImpl; connectImpl resets it to 0.
        synchronized (readBuffer) {
            readBufferPos = -1;
        }
        synchronized (readLock) {
            readLock.notify();
        }

    }

    /**
     * Tells whether decoding should start with the light on; toggleDecoder and both attach paths
     * use it.
     */
    private Boolean isInternalLightEnabled() {
        if (param_cameraMode == 2) {
            // Active Aimer - no internal flash
            return false;
        }
        if (param_cameraMode == 1) {
            // always on
            return true;
        } else {
            // use property
            return param_startWithFlash;
        }
    }

    /**
     * Opens the scanner; callers post it to the UI thread because it builds views and a dialog.
     * With preview true (LIVEIMG.MODE) or a soft trigger, only the preview opens and decoding
     * waits for the trigger; otherwise decoding starts at once and the timeout is armed. If a
     * preview is already attached, only decoding is switched on.
     */
    private void attachScanner(boolean preview) {
        if (param_useSWTrigger || preview) {

            startingState = State.STOPPED;

        } else {
            startingState = State.PREVIEW;

            isScanning = true;
            if (param_timeout > 0)
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);


        }
        if (!isPreviewAttached) {

            // Full-screen mode: a new container is placed in a full-screen dialog, and the scanner
            // starts in onShow, once the container belongs to a shown window.
            if (scanInFullScreen) {
                previewContainer = new RelativeLayout(mContext);
                previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                fullScreenScanner = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(fullScreenScanner.getWindow().getAttributes());
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                fullScreenScanner.addContentView(previewContainer, previewContainer.getLayoutParams());
                // Runs whenever the dialog closes, including from the back key. When closeScanner
                // dismissed it, both flags are already false and cancelScanner does nothing; when
                // the user dismissed it, cancelScanner reports the partial or failed read. The
                // container and dialog references are dropped afterwards.
                fullScreenScanner.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(null);
                            previewContainer.setFocusableInTouchMode(false);
                        }

                        cancelScanner();

                        previewContainer = null;
                        fullScreenScanner = null;

                    }
                });
                fullScreenScanner.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (partialView != null) {
                            partialView.setPreviewContainer(previewContainer);
                        }
                        if (partialView != null && param_useSWTrigger) {
                            partialView.setSoftTrigger(softTrigger);
                        }

                        if (partialView != null) {
                            partialView.startPartialScanner();
                        }
                        // While the dialog is shown it holds the key focus, so the volume-key
                        // listener is also put on the dialog's container, and that container takes
                        // focus.
                        if (hwTriggerListenerView != null) {
                            previewContainer.setOnKeyListener(hwTriggerListener);
                            previewContainer.setFocusableInTouchMode(true);
                            previewContainer.requestFocus();
                        }

                        // With a soft trigger, decoding has not started yet, so the progress bar,
                        // light and resolution are left until the trigger is pressed.
                        if (!param_useSWTrigger) {
                            if (partialView != null) {
                                partialView.resetProgressBar(param_timeout);
                            }
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Waits 100 ms when the camera is not yet initialized, and
                                    // posts without delay otherwise.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (previewContainer != null) {
                                                Display display = previewContainer.getDisplay();

                                                if (partialView != null) {
                                                    toggleFlash(isInternalLightEnabled());
                                                }

                                                // Example: a reported 1920x1080 at display rotation
                                                // 0 is stored as 1080x1920.
                                                cameraResolution = solvilioCameraManager.getCurrentResolution();
                                                if (cameraResolution == null) {
                                                    //If camera resolution is unknown, a default resolution is used based on device's orientation.
                                                    cameraResolution = display == null || display.getRotation() != Surface.ROTATION_0 ? new Point(1280, 720) : new Point(720, 1280);
                                                } else {
                                                    //When resolution is returned in landscape format, but device is in its native portrait mode (rotation = 0), need to switch cameraResolution.x and cameraResolution.y
                                                    if (display != null && display.getRotation() == Surface.ROTATION_0) {
                                                        cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                                    }
                                                }

                                                if (partialView != null) {
                                                    cameraFOV = partialView.getCameraFOV();
                                                }


                                            }
                                        }
                                    }, solvilioCameraManager.cameraInitialized ? 0 : 100);
                                }
                            });
                        }
                        // The close button cancels rather than closes, so a partial or failed read
                        // is reported.
                        if (partialView != null && partialView.closeButton != null) {
                            partialView.closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cancelScanner();
                                }
                            });
                        }

                    }
                });
                // The full-size attributes are applied just before show.
                fullScreenScanner.getWindow().setAttributes(params);
                fullScreenScanner.show();

            } else {
                // Embedded mode: the preview starts at once in the caller's container.
                if (partialView != null) {
                    partialView.startPartialScanner();
                }
                if (partialView != null && !param_useSWTrigger) {
                    partialView.resetProgressBar(param_timeout);
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The light, resolution and field of view are set only when
                                // decoding started now, that is, without a soft trigger.
                                if (partialView != null && previewContainer != null && !param_useSWTrigger) {
                                    toggleFlash(isInternalLightEnabled());
                                    cameraResolution = solvilioCameraManager.getCurrentResolution();
                                    Display display = previewContainer.getDisplay();
                                    if (cameraResolution == null) {
                                        //If camera resolution is unknown, a default resolution is used based on device's orientation.
                                        cameraResolution = (display == null || display.getRotation() != Surface.ROTATION_0) ? new Point(1280, 720) : new Point(720, 1280);
                                    } else {
                                        //When resolution is returned in landscape format, but device is in its native portrait mode (rotation = 0), need to switch cameraResolution.x and cameraResolution.y
                                        if (display != null && display.getRotation() == Surface.ROTATION_0) {
                                            cameraResolution = new Point(cameraResolution.y, cameraResolution.x);
                                        }
                                    }

                                    if (partialView != null) {
                                        cameraFOV = partialView.getCameraFOV();
                                    }


                                }
                                if (partialView != null && partialView.closeButton != null) {
                                    partialView.closeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            cancelScanner();
                                        }
                                    });
                                }
                            }
                        }, solvilioCameraManager.cameraInitialized ? 0 : 100);
                    }
                });

            }
        } else {
            // The preview is already open, for example after LIVEIMG.MODE 1, so only decoding is
            // started.
            toggleDecoder(true);
        }
        isPreviewAttached = true;

    }

    /**
     * Queued twice: first onto the UI thread, then 1 ms later through a Handler there, so it runs
     * after the messages already waiting in the UI queue. Nothing happens once partialView is
     * null.
     */
    private void toggleFlash(final boolean on) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (partialView != null) {
                            partialView.turnFlash_ON_OFF(on);
                        }
                    }
                }, 1);
            }
        });

    }

    /**
     * Starts or stops decoding without closing the preview. When turning on, the light follows
     * isInternalLightEnabled. A pending timeout is cancelled first so toggling does not stack
     * timeouts. Turning off counts as a missed trigger, whether the user or the soft-trigger
     * timeout did it.
     */
    private void toggleDecoder(boolean on) {

        toggleFlash(on && isInternalLightEnabled());

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {

        }
        if (on) {
            isScanning = true;
            // A timeout of 0 or less leaves decoding on until it is toggled off; the progress bar
            // still receives the raw value.
            if (param_timeout > 0)
                timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
            if (partialView != null) {
                partialView.resetProgressBar(param_timeout);
            }
        } else {
            isScanning = false;
            triggersMissed++;
            if (partialView != null) {
                partialView.resetProgressBar(0);
            }
        }
        // Keeps the soft-trigger button's selected state in step with decoding; the button's click
        // handler reads that state to decide the next toggle.
        if (btnSoftTrigger != null) {
            btnSoftTrigger.setSelected(on);
        }
        if (partialView != null) {
            partialView.turnDecoder_ON_OFF(on);
        }

    }

    /**
     * Stops decoding and closes the preview without reporting anything. Both flags are cleared
     * first, so when dismissing the dialog fires its listener and that calls cancelScanner, no
     * second report is made.
     */
    void closeScanner() {

        isScanning = false;
        isPreviewAttached = false;
        toggleFlash(false);
        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {

        }

        try {
            if (btnSoftTrigger != null) {

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnSoftTrigger.setSelected(false);
                    }
                });
            }
        } catch (Exception e) {

        }
        // Without a PartialView there is no preview to close and no dialog to dismiss.
        if (partialView != null) {
            startingState = State.STOPPED;

            partialView.closeScanner();

            if (fullScreenScanner != null) {
                fullScreenScanner.dismiss();
            }
        }

    }


    /**
     * Ends an unfinished scan and reports its outcome. With more than one code wanted, partial
     * results allowed and at least one code gathered, the gathered codes are reported like a
     * complete read; otherwise a bad read is counted and empty outputs are sent. Does nothing when
     * no preview is attached and nothing is scanning.
     */
    void cancelScanner() {
        if (isPreviewAttached || isScanning) {
            closeScanner();

            if (param_numberOfCodes > 1 && param_allowPartial && scanResults != null && scanResults.size() > 0) {
                // More than one gathered code takes one more id for the combined report, as in a
                // complete read.
                if (scanResults.size() > 1)
                    resultId++;
                if (param_resultTypeArray[1]) {
                    returnXMLResult(scanResults, resultId);
                }
                if (param_resultTypeArray[2]) {
                    returnXMLStatistics(resultId);
                }
                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                    // Codes are joined with CRLF and no trailing CRLF: codes A and B give A, CRLF,
                    // B.
                    String text = "";
                    for (int i = 0; i < scanResults.size(); i++) {
                        text += scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
                    }
                    returnResult(DmccResponseStatusCode.READ_STRING, text, null, resultId);
                }

                // Each stored batch image and SVG is sent with its own batch id.
                if (graphicalResults != null)
                    if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                        for (GraphicalResult graphicalResult :
                                graphicalResults) {
                            if (param_resultTypeArray[3])
                                returnResult(DmccResponseStatusCode.IMAGE, "", graphicalResult.getImageData(), graphicalResult.getID());
                            if (param_resultTypeArray[4]) {
                                try {
                                    returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, graphicalResult.getImageGraphicsData(), graphicalResult.getImageGraphicsData().getBytes("US-ASCII"), graphicalResult.getID());
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            } else {
                // Failed read: one bad read is counted, and one fresh id is taken for the empty
                // reports.
                badReads++;
                resultId++;
                if (param_resultTypeArray[1]) {
                    returnXMLResult(null, resultId);
                }

                if (param_resultTypeArray[2]) {
                    returnXMLStatistics(resultId);
                }
                if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                    returnResult(DmccResponseStatusCode.READ_STRING, "", null, resultId);
                }
                if (param_resultTypeArray[3])
                    returnResult(DmccResponseStatusCode.IMAGE, "", returnLastImage(null, false), resultId);
                if (param_resultTypeArray[4]) {
                    // With no results the SVG holds only the ROI and target marks, or is an empty
                    // svg element when there is no preview container.
                    String svg = returnSVGResult(null, resultId, false);
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), resultId);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clears the gathered codes and group counters so the next scan starts over.
            resetMulticodeTempParameters();
        }

    }

    /**
     * Rotates with a Matrix; Bitmap.createBitmap sizes the result to the rotated bounds, so a 90
     * degree turn of 1280x720 gives 720x1280. An empty source or a failed rotation yields a new
     * 1x1 bitmap instead of an exception.
     */
    private Bitmap getRotatedBitmap(Bitmap sourceBitmap, float angle) {
        // With the 270 flag, 90 becomes -90 and 0 becomes -180.
        if (cameraOrientation270) {
            angle -= 180.0F;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        int bmWidth = sourceBitmap.getWidth();
        int bmHeight = sourceBitmap.getHeight();
        if (bmWidth > 0 && bmHeight > 0) {
            try {
                return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "Result bitmap rotation failed: " + ex.getMessage());
            }
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Crops to the cameraFOV area. Example: FOV {100, 620, 0, 1280} on a 720x1280 bitmap gives the
     * 520x1280 strip starting at x 100. A crop reaching past the bitmap yields a blank bitmap of
     * the crop size, and an empty crop a 1x1 bitmap.
     */
    private Bitmap getMiddlePortionOfBitmap(Bitmap sourceBitmap) {
        int xOffset = cameraFOV[0];
        int yOffset = cameraFOV[2];
        int width = cameraFOV[1] - cameraFOV[0];
        int height = cameraFOV[3] - cameraFOV[2];
        if (width > 0 && height > 0) {
            boolean RoiOutsideImageBoundariesWidth = (xOffset + width) > sourceBitmap.getWidth();
            boolean RoiOutsideImageBoundariesHeight = (yOffset + height) > sourceBitmap.getHeight();
            try {
                if (!RoiOutsideImageBoundariesWidth && !RoiOutsideImageBoundariesHeight) {
                    return Bitmap.createBitmap(sourceBitmap, xOffset, yOffset, width, height);
                } else
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "Cropping result bitmap failed: " + ex.getMessage());
            }

        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Answers LIVEIMG.SEND on the UI thread. The last preview frame is turned upright for its
     * display rotation, cropped to cameraFOV, and encoded with the requested size, format and
     * quality. Without a frame, a 1x1 placeholder is sent unscaled.
     */
    private void returnLiveImage(final int commandID, final int imageSize, final int imageFormat, final int imageQuality) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap theLastFrameBitmap = partialView != null ? partialView.getLastFrame() : null;

                if (theLastFrameBitmap != null && partialView != null) {

                    Bitmap rotatedBitmap;
                    // Rotation 90 needs no turn (or -180 with the 270 flag); 180 is turned by 270
                    // degrees, 270 by 180, and rotation 0 by 90.
                    switch (partialView.theLastFrameOrientation) {
                        case Surface.ROTATION_90:
                            Bitmap transformed = cameraOrientation270 ? getRotatedBitmap(theLastFrameBitmap, 0.0F) : theLastFrameBitmap;
                            rotatedBitmap = getMiddlePortionOfBitmap(transformed);
                            break;
                        case Surface.ROTATION_180:
                            transformed = getRotatedBitmap(theLastFrameBitmap, 270.0F);
                            rotatedBitmap = getMiddlePortionOfBitmap(transformed);
                            break;
                        case Surface.ROTATION_270:
                            transformed = getRotatedBitmap(theLastFrameBitmap, 180.0F);
                            rotatedBitmap = getMiddlePortionOfBitmap(transformed);
                            break;
                        default:
                            transformed = getRotatedBitmap(theLastFrameBitmap, 90.0F);
                            rotatedBitmap = getMiddlePortionOfBitmap(transformed);
                            break;
                    }
                    processLiveImageConfig(commandID, rotatedBitmap, imageFormat, imageQuality, imageSize);
                } else {
                    Bitmap placeholderImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    processLiveImageConfig(commandID, placeholderImage, imageFormat, imageQuality, 0);
                }
            }
        });
    }

    /**
     * Encodes the bitmap and queues it, with a length header, as the reply to commandID. Format 0
     * is BMP, 1 is JPEG at the given quality and 2 is PNG (quality ignored); any other format
     * sends no reply. The bitmap is recycled after encoding, so callers must not use it
     * afterwards.
     */
    private void processLiveImageConfig(int commandID, Bitmap image, int format, int quality, int imageSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // An imageSize of n divides each side by 2 to the n; see downscaleImage.
        if(imageSize > 0) {
            image = downscaleImage(image, imageSize);
        }


        switch (format) {
            case 0:
                byte[] bmpImageData = BitmapGenerator.generateBitmap(image, true);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, bmpImageData);
                image.recycle();
                break;
            case 1:
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, baos.toByteArray());
                image.recycle();
                break;
            case 2:
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                completeCommandWithData(commandID, DmccResponseStatusCode.NO_ERROR, baos.toByteArray());
                image.recycle();
                break;
            default:
                break;
        }
    }

    /**
     * Encodes the last frame for image output, waiting on a worker thread. With a result, the last
     * decoded frame is used, otherwise the last live frame; imageScanning skips rotation and
     * cropping. Returns a placeholder image if the worker has not finished within five seconds.
     */
    private byte[] returnLastImage(final BarcodeScanner.MWResult result, final boolean imageScanning) {
        final ArrayList<byte[]> image = new ArrayList<>();
        // Single slot shared with the worker. Null means not done yet, and the polling loop below
        // waits on that.
        image.add(null);
        Thread convertToBMP = new Thread(new Runnable() {
            @Override
            public void run() {

                Bitmap imageBitmap = null;
                if (partialView != null) {
                    if (result != null)
                        imageBitmap = partialView.getLastDecodedFrame();
                    else
                        imageBitmap = partialView.getLastFrame();
                }

                if (imageBitmap != null && partialView != null) {

                    Bitmap theLastFrameBitmap;
                    // Images from IMAGE.LOAD are encoded as they are, without rotation or
                    // cropping.
                    if (imageScanning) {
                        theLastFrameBitmap = imageBitmap;
                    } else {
                        switch (partialView.theLastFrameOrientation) {
                            case Surface.ROTATION_90:
                                Bitmap transformed = cameraOrientation270 ? getRotatedBitmap(imageBitmap, 0.0F) : imageBitmap;
                                theLastFrameBitmap = getMiddlePortionOfBitmap(transformed);
                                break;
                            case Surface.ROTATION_180:
                                transformed = getRotatedBitmap(imageBitmap, 270.0F);
                                theLastFrameBitmap = getMiddlePortionOfBitmap(transformed);
                                break;
                            case Surface.ROTATION_270:
                                transformed = getRotatedBitmap(imageBitmap, 180.0F);
                                theLastFrameBitmap = getMiddlePortionOfBitmap(transformed);
                                break;
                            default:
                                transformed = getRotatedBitmap(imageBitmap, 90.0F);
                                theLastFrameBitmap = getMiddlePortionOfBitmap(transformed);
                                break;
                        }
                    }
                    synchronized (imageLockObj) {
                        image.set(0, processImageConfig(theLastFrameBitmap, param_imageFormat, param_jpegQuality, param_imageSize));
                    }
                } else {
                    Bitmap placeholderImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    synchronized (imageLockObj) {
                        image.set(0, processImageConfig(placeholderImage, param_imageFormat, param_jpegQuality, 0));
                    }
                }
            }
        });
        convertToBMP.start();
        int timeout = 0;
        // Polls every 10 ms. After 500 polls, which is 5000 ms, a 1x1 placeholder is encoded and
        // returned instead.
        while (image.get(0) == null) {
            try {
                Thread.sleep(10);
                timeout = timeout + 10;
                if (timeout == 5 * 1000) {
                    Bitmap placeholderImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    image.set(0, processImageConfig(placeholderImage, param_imageFormat, param_jpegQuality, 0));
                    break;
                }

            } catch (InterruptedException e) {
                // An interrupt is only printed, and polling continues.
                e.printStackTrace();
            }
        }

        return image.get(0);
    }


    /**
     * Scales each side by 2 to the power -downscaleBy, without filtering. Example: 1280x720 with 2
     * gives 320x180; 0 keeps the size.
     */
    private Bitmap downscaleImage(Bitmap bitmap, int downscaleBy){
        double factor = Math.pow(2, -downscaleBy);
        int newScaledWidth = (int) (bitmap.getWidth() * factor);
        int newScaledHeight = (int) (bitmap.getHeight() * factor);
        return Bitmap.createScaledBitmap(bitmap, newScaledWidth, newScaledHeight, false);
    }

    /**
     * Same encoding as processLiveImageConfig, but the bytes are returned; an unknown format
     * returns null. Bitmaps one pixel wide or high are never scaled.
     */
    private byte[] processImageConfig(Bitmap image, int format, int quality, int imageSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The guard keeps the 1x1 placeholders from shrinking to 0 pixels, which
        // createScaledBitmap would refuse with an exception.
        if(imageSize > 0 && image.getWidth() > 1 && image.getHeight() > 1) {
            image = downscaleImage(image, imageSize);
        }

        switch (format) {
            case 0:
                byte[] bmpImageData = BitmapGenerator.generateBitmap(image, true);
                image.recycle();
                return bmpImageData;
            case 1:
                image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                image.recycle();
                return baos.toByteArray();
            case 2:
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                image.recycle();
                return baos.toByteArray();
            default:
                break;
        }
        return null;
    }

    /**
     * Takes one batch of decoded codes from live scanning. It trims the batch to the remaining
     * code budget and, in multi-code mode, drops codes over their group's cap or read again within
     * the re-read window. It then marks locations, beeps, vibrates and stores the codes; once
     * param_numberOfCodes codes are gathered, it emits all enabled outputs and resets.
     */
    void foundBarcode(final ArrayList<BarcodeScanner.MWResult> results, int imageID) {

        if (scanResults == null)
            scanResults = new ArrayList<ScanResult>();
        if (graphicalResults == null)
            graphicalResults = new ArrayList<GraphicalResult>();
        // Drops codes from the end until the batch fits. Example: with 3 codes wanted and 2
        // already found, a batch of 2 loses its last code.
        while ((barcodesFoundTMP + results.size()) > param_numberOfCodes) {
            results.remove(results.size() - 1);
        }

        if (param_numberOfCodes > 1) {
            // Walks backwards so that a removal does not shift the indexes still to be visited.
            for (int i_del = results.size() - 1; i_del >= 0; i_del--) {
                if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    if (DM_TMP_Counter < param_max_DM) {
                        boolean readAlreadyFound = false;
                        // Re-read check: it finds the newest stored code of the same group with
                        // the same text, and drops the new code if that stored code lies within
                        // the last param_allowReRead results. Example: with a window of 2 and 5
                        // stored results, a match at index 3 is 2 back and drops the code, while a
                        // match at index 2 is 3 back and keeps it. Because of the break, only the
                        // newest match counts.
                        if (param_allowReRead > 0) {

                            for (int i = scanResults.size() - 1; i >= 0; i--) {
                                if (scanResults.get(i).getSymbologyGroup() == CommonData.SymbologyGroup.DATA_MATRIX) {
                                    if (scanResults.get(i).getResult().text.equals(results.get(i_del).text)) {
                                        if ((scanResults.size() - i) <= param_allowReRead) {
                                            readAlreadyFound = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (readAlreadyFound) {
                            results.remove(i_del);
                        } else {
                            DM_TMP_Counter++;
                        }
                    } else {
                        // The group's cap is already reached.
                        results.remove(i_del);
                    }
                } else if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.DOT_CODE) {
                    // Same rules as Data Matrix, with the DotCode counter and cap.
                    if (DotCode_TMP_Counter < param_max_DotCode) {
                        boolean readAlreadyFound = false;
                        if (param_allowReRead > 0) {
                            for (int i = scanResults.size() - 1; i >= 0; i--) {
                                if (scanResults.get(i).getSymbologyGroup() == CommonData.SymbologyGroup.DOT_CODE) {
                                    if (scanResults.get(i).getResult().text.equals(results.get(i_del).text)) {
                                        if ((scanResults.size() - i) <= param_allowReRead) {
                                            readAlreadyFound = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (readAlreadyFound) {
                            results.remove(i_del);
                        } else {
                            DotCode_TMP_Counter++;
                        }
                    } else
                        results.remove(i_del);
                } else if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    // Same rules, for the QR, MaxiCode and Aztec group.
                    if (QR_Maxi_Aztec_TMP_Counter < param_max_QR_Maxi_Aztec) {
                        boolean readAlreadyFound = false;
                        if (param_allowReRead > 0) {
                            for (int i = scanResults.size() - 1; i >= 0; i--) {
                                if (scanResults.get(i).getSymbologyGroup() == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                                    if (scanResults.get(i).getResult().text.equals(results.get(i_del).text)) {
                                        if ((scanResults.size() - i) <= param_allowReRead) {
                                            readAlreadyFound = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (readAlreadyFound) {
                            results.remove(i_del);
                        } else {
                            QR_Maxi_Aztec_TMP_Counter++;
                        }
                    } else
                        results.remove(i_del);
                } else {
                    // Every other type falls into the 1D, stacked and postal group, under the same
                    // rules.
                    if (OneD_Stacked_Postal_Counter < param_max_1D_Stacked_Postal) {
                        boolean readAlreadyFound = false;
                        if (param_allowReRead > 0) {
                            for (int i = scanResults.size() - 1; i >= 0; i--) {
                                if (scanResults.get(i).getSymbologyGroup() == CommonData.SymbologyGroup.ONED_STACKED_POSTAL) {
                                    if (scanResults.get(i).getResult().text.equals(results.get(i_del).text)) {
                                        if ((scanResults.size() - i) <= param_allowReRead) {
                                            readAlreadyFound = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (readAlreadyFound) {
                            results.remove(i_del);
                        } else {
                            OneD_Stacked_Postal_Counter++;
                        }
                    } else {
                        results.remove(i_del);
                    }
                }
            }

        }


        // Every code was filtered out, so nothing is stored or reported for this batch.
        if (results.size() == 0) {
            state = State.PREVIEW;
            return;
        }
        // Several codes are ordered by a comparator that depends on the frame's display rotation,
        // before ids and outputs are assigned.
        if (results.size() > 1 && partialView != null) {
            Collections.sort(results, new ResultOrderComparator(partialView.theLastFrameOrientation));
        }
        // Four corner points per code, flattened in code order, for the overlay.
        PointF[] locations = new PointF[results.size() * 4];
        for (int i = 0; i < results.size(); i++) {
            locations[i * 4] = results.get(i).locationPoints.p1;
            locations[i * 4 + 1] = results.get(i).locationPoints.p2;
            locations[i * 4 + 2] = results.get(i).locationPoints.p3;
            locations[i * 4 + 3] = results.get(i).locationPoints.p4;
        }


        // Locations are drawn only once the camera reports a resolution; the first code's image
        // size scales all of them.
        if (results.size() > 0 && solvilioCameraManager.getCurrentResolution() != null) {
            if (partialView != null) {
                mwOverlay.showLocations(locations, results.get(0).imageWidth, results.get(0).imageHeight);
            }
        }
        // A failure creating or playing the tone generator is swallowed, so the result is still
        // handled.
        try {
            if (toneG == null) {
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }

            for (int i = 0; i < numberOfBeeps; i++) {
                switch (beepPitch) {
                    case 0:
                        toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                        break;
                    case 1:
                        toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                        break;
                    case 2:
                        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }

        // No vibration in continuous mode (trigger type 5).
        if (vibrateOnDecode && param_triggerType != 5) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(200);
            }

        }
        barcodesFoundTMP += results.size();
        if (barcodesFoundTMP == param_numberOfCodes) {
            // One-shot modes close shortly afterwards, through a Handler of the calling thread,
            // which therefore needs a looper. Continuous mode keeps scanning and rearms the
            // timeout and the progress bar.
            if (param_triggerType != 5) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeScanner();

                    }
                }, 10);
            } else {
                try {

                    timeoutHandler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {

                }
                if (param_timeout > 0)
                    timeoutHandler.postDelayed(timeoutRunnable, param_timeout);
                if (partialView != null) {
                    partialView.resetProgressBar(param_timeout);
                }
            }
        }
        // Counts once per accepted batch, not per code: two codes in one call add one good read.
        goodReads++;

        // All codes of the batch share the new id; for example, at 4, two codes both get 6.
        resultId += results.size();

        for (int i = 0; i < results.size(); i++) {
            ScanResult scanResult_temp = new ScanResult(resultId, results.get(i), imageID);
            scanResult_temp.setSymbologyGroup(foundSymbologyGroupByMWType(results.get(i).type));
            scanResults.add(scanResult_temp);

        }


        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            graphicalResultTMP = new GraphicalResult();
            graphicalResultTMP.setID(resultId);
            // A result is passed, so the image comes from the last decoded frame; it is stored
            // with the batch id.
            graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(results.size() - 1), false) : null);
            graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId, false) : "");
            graphicalResults.add(graphicalResultTMP);

        }
        // The set is complete: every enabled output is sent, then the counters and lists are
        // reset.
        if (barcodesFoundTMP == param_numberOfCodes) {


            // A set of more than one code takes one more id for the combined report, and the XML
            // result derives the per-code ids from it.
            if (scanResults.size() > 1) {
                resultId++;
            }
            if (param_resultTypeArray[1]) {
                returnXMLResult(scanResults, resultId);
            }
            if (param_resultTypeArray[2]) {
                returnXMLStatistics(resultId);
            }

            if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
                String text = "";
                for (int i = 0; i < scanResults.size(); i++) {
                    text += scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
                }

                returnResult(DmccResponseStatusCode.READ_STRING, text, null, resultId);
            }

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                for (GraphicalResult graphicalResult :
                        graphicalResults) {
                    if (param_resultTypeArray[3])
                        returnResult(DmccResponseStatusCode.IMAGE, "", graphicalResult.getImageData(), graphicalResult.getID());
                    if (param_resultTypeArray[4]) {
                        try {
                            returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, graphicalResult.getImageGraphicsData(), graphicalResult.getImageGraphicsData().getBytes("US-ASCII"), graphicalResult.getID());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            resetMulticodeTempParameters();

            // Continuous mode keeps decoding for the next set; in the other modes, closeScanner
            // was already posted above.
            if (param_triggerType == 5) {
                state = State.PREVIEW;
            }
        } else
            state = State.PREVIEW;

    }

    /**
     * Maps a decoder type to the group that carries a per-group cap. By symbologyTypeToStringName,
     * 1 is Data Matrix, 19 DotCode, 13 and 28 QR, 14 Aztec and 29 MaxiCode. Every other value, 0
     * included, falls into the 1D, stacked and postal group.
     */
    private CommonData.SymbologyGroup foundSymbologyGroupByMWType(int mwType) {
        switch (mwType) {
            case 1:
                return CommonData.SymbologyGroup.DATA_MATRIX;
            case 19:
                return CommonData.SymbologyGroup.DOT_CODE;
            case 13:
            case 14:
            case 28:
            case 29:
                return CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE;
            default:
                return CommonData.SymbologyGroup.ONED_STACKED_POSTAL;
        }
    }

    /**
     * Starts a new read: the totals, group counters and both lists are cleared, and the lists are
     * created if still null.
     */
    private void resetMulticodeTempParameters() {
        barcodesFoundTMP = 0;
        OneD_Stacked_Postal_Counter = 0;
        DM_TMP_Counter = 0;
        QR_Maxi_Aztec_TMP_Counter = 0;
        DotCode_TMP_Counter = 0;
        if (scanResults == null)
            scanResults = new ArrayList<ScanResult>();
        else
            scanResults.clear();
        if (graphicalResults == null)
            graphicalResults = new ArrayList<GraphicalResult>();
        else
            graphicalResults.clear();
    }

    /**
     * Handles the codes from a loaded image in one pass. Unlike foundBarcode, nothing carries over
     * from earlier calls and every call ends in a report. The report is a good read when codes
     * remain and either exactly param_numberOfCodes are left or partial reads are allowed;
     * otherwise it is a bad read.
     */
    void foundImageBarcode(final ArrayList<BarcodeScanner.MWResult> results, int imageID) {

        // Any codes gathered by live scanning are discarded here.
        resetMulticodeTempParameters();

        while (results.size() > param_numberOfCodes) {
            results.remove(results.size() - 1);
        }

        // In multi-code mode the group counts are taken first. Codes are then dropped from the end
        // while their group is over its cap, or while their text repeats an earlier code of the
        // batch within the re-read window.
        if (param_numberOfCodes > 1) {
            for (BarcodeScanner.MWResult result : results) {
                if (foundSymbologyGroupByMWType(result.type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    DM_TMP_Counter++;
                } else if (foundSymbologyGroupByMWType(result.type) == CommonData.SymbologyGroup.DOT_CODE) {
                    DotCode_TMP_Counter++;
                } else if (foundSymbologyGroupByMWType(result.type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    QR_Maxi_Aztec_TMP_Counter++;
                } else {
                    OneD_Stacked_Postal_Counter++;
                }
            }

            // Stops before index 0, so the first code is always kept.
            for (int i_del = results.size() - 1; i_del > 0; i_del--) {
                if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                    boolean readAlreadyFound = false;
                    // Example with a Data Matrix cap of 1 and two Data Matrix codes: the count is
                    // 2, so the second code is dropped and the count falls to 1, after which no
                    // more are removed.
                    if (DM_TMP_Counter <= param_max_DM && param_allowReRead > 0) {
                        for (int i = i_del - 1; i >= 0; i--) {
                            if (foundSymbologyGroupByMWType(results.get(i).type) == CommonData.SymbologyGroup.DATA_MATRIX) {
                                if (results.get(i).text.equals(results.get(i_del).text)) {
                                    if ((i_del - i) <= param_allowReRead) {
                                        readAlreadyFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (readAlreadyFound || DM_TMP_Counter > param_max_DM) {
                        results.remove(i_del);
                        --DM_TMP_Counter;
                    }
                } else if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.DOT_CODE) {
                    boolean readAlreadyFound = false;
                    if (DotCode_TMP_Counter <= param_max_DotCode && param_allowReRead > 0) {
                        for (int i = i_del - 1; i >= 0; i--) {
                            if (foundSymbologyGroupByMWType(results.get(i).type) == CommonData.SymbologyGroup.DOT_CODE) {
                                if (results.get(i).text.equals(results.get(i_del).text)) {
                                    if ((i_del - i) <= param_allowReRead) {
                                        readAlreadyFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (readAlreadyFound || DotCode_TMP_Counter > param_max_DotCode) {
                        results.remove(i_del);
                        --DotCode_TMP_Counter;
                    }
                } else if (foundSymbologyGroupByMWType(results.get(i_del).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                    boolean readAlreadyFound = false;
                    if (QR_Maxi_Aztec_TMP_Counter <= param_max_QR_Maxi_Aztec && param_allowReRead > 0) {
                        for (int i = i_del - 1; i >= 0; i--) {
                            if (foundSymbologyGroupByMWType(results.get(i).type) == CommonData.SymbologyGroup.QR_MAXI_AZTEC_CODE) {
                                if (results.get(i).text.equals(results.get(i_del).text)) {
                                    if ((i_del - i) <= param_allowReRead) {
                                        readAlreadyFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (readAlreadyFound || QR_Maxi_Aztec_TMP_Counter > param_max_QR_Maxi_Aztec) {
                        results.remove(i_del);
                        --QR_Maxi_Aztec_TMP_Counter;
                    }
                } else {
                    boolean readAlreadyFound = false;
                    if (OneD_Stacked_Postal_Counter <= param_max_1D_Stacked_Postal && param_allowReRead > 0) {
                        for (int i = i_del - 1; i >= 0; i--) {
                            if (foundSymbologyGroupByMWType(results.get(i).type) == CommonData.SymbologyGroup.ONED_STACKED_POSTAL) {
                                if (results.get(i).text.equals(results.get(i_del).text)) {
                                    if ((i_del - i) <= param_allowReRead) {
                                        readAlreadyFound = true;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (readAlreadyFound || OneD_Stacked_Postal_Counter > param_max_1D_Stacked_Postal) {
                        results.remove(i_del);
                        --OneD_Stacked_Postal_Counter;
                    }
                }
            }

        }
        // Example: with 3 codes wanted and 2 left after filtering, this is a bad read unless
        // param_allowPartial is set.
        if ((results.size() > 0) && (results.size() == param_numberOfCodes || param_allowPartial)) {
            goodReads++;
            resultId += results.size();
            for (int i = 0; i < results.size(); i++) {

                ScanResult scanResult_temp = new ScanResult(resultId, results.get(i), imageID);
                scanResults.add(scanResult_temp);

            }

            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);

                // imageScanning is true, so the decoded frame is encoded without rotation or
                // cropping.
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(results.get(0), true) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(results, resultId, true) : "");
                graphicalResults.add(graphicalResultTMP);
            }
            if (scanResults.size() > 1) {
                resultId++;
            }
        } else {
            // Bad read: a fresh id is taken, and a placeholder image or empty SVG is stored when
            // graphical output is on.
            badReads++;
            resultId++;
            if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
                graphicalResultTMP = new GraphicalResult();
                graphicalResultTMP.setID(resultId);
                graphicalResultTMP.setImageData(param_resultTypeArray[3] ? returnLastImage(null, true) : null);
                graphicalResultTMP.setImageGraphicsData(param_resultTypeArray[4] ? returnSVGResult(null, resultId, true) : "");
                graphicalResults.add(graphicalResultTMP);
            }
        }
        // Reports go out for good and bad reads alike. On a bad read the XML status says BAD READ
        // and the read string is empty.
        if (param_resultTypeArray[1]) {
            returnXMLResult(scanResults, resultId);
        }
        if (param_resultTypeArray[2]) {
            returnXMLStatistics(resultId);
        }
        if (param_resultTypeArray[0] || param_resultTypeArray[7]) {
            String text = "";
            for (int i = 0; i < scanResults.size(); i++) {
                text += scanResults.get(i).getResult().text + (i < scanResults.size() - 1 ? "\r\n" : "");
            }

            returnResult(DmccResponseStatusCode.READ_STRING, text, null, resultId);
        }

        if (param_resultTypeArray[3] || param_resultTypeArray[4]) {
            for (GraphicalResult graphicalResult :
                    graphicalResults) {
                if (param_resultTypeArray[3])
                    returnResult(DmccResponseStatusCode.IMAGE, "", graphicalResult.getImageData(), graphicalResult.getID());
                if (param_resultTypeArray[4]) {
                    try {
                        returnResult(DmccResponseStatusCode.IMAGE_GRAPHICS, graphicalResult.getImageGraphicsData(), graphicalResult.getImageGraphicsData().getBytes("US-ASCII"), graphicalResult.getID());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        resetMulticodeTempParameters();

    }

    /**
     * Builds the XML result by string concatenation and sends it as XML_RESULT, with its US-ASCII
     * bytes. With several codes, each gets a nested result block. The outer general section holds
     * the status and all code bytes joined by CRLF in base64, plus, for a single code, its
     * encoding, GS1 flag, symbology and decode time. Statistics follow inside the result element.
     */
    private void returnXMLResult(ArrayList<ScanResult> multiScanResults, int ID) {

        String xmlReply = "";
        // With the declaration text as the key, the helper writes the XML declaration followed by
        // CRLF.
        xmlReply = XMLaddKeyAndValue(xmlReply, "?xml version=\"1.0\"?", "\r\n");

        // image_id is -1 when several codes are combined; otherwise it is the result's own id.
        xmlReply = XMLaddKeyAndValue(xmlReply, "result id=\"" + ID + "\" image_id=\"" + (multiScanResults != null && multiScanResults.size() > 1 ? -1 : ID) + "\" version=\"1\"", "\r\n");


        if (multiScanResults != null && multiScanResults.size() > 1) {
            for (int i = 0; i < multiScanResults.size(); i++) {
                // Nested ids count down from ID: with ID 8 and three codes they are 7, 6 and 5.
                // image_id carries the id stored with each code.
                xmlReply = XMLaddKeyAndValue(xmlReply, "result id=\"" + (ID - i - 1) + "\" image_id=\"" + multiScanResults.get(i).getID() + "\"", "\r\n");
                xmlReply = XMLaddKeyAndValue(xmlReply, "general", "\r\n");

                xmlReply = XMLaddKeyAndValue(xmlReply, "status", "GOOD READ");
                xmlReply = XMLcloseKey(xmlReply, "status");

                xmlReply = XMLaddKeyAndValue(xmlReply, "readStringEncoding", multiScanResults.get(i).getResult().textEncoding);
                xmlReply = XMLcloseKey(xmlReply, "readStringEncoding");

                // Android Base64.DEFAULT wraps lines every 76 characters and ends with a newline.
                xmlReply = XMLaddKeyAndValue(xmlReply, "full_string encoding=\"base64\"", Base64.encodeToString(multiScanResults.get(i).getResult().bytes, Base64.DEFAULT));
                xmlReply = XMLcloseKey(xmlReply, "full_string");


                xmlReply = XMLaddKeyAndValue(xmlReply, "isGS1", multiScanResults.get(i).getResult().isGS1 ? "1" : "0");
                xmlReply = XMLcloseKey(xmlReply, "isGS1");

                xmlReply = XMLaddKeyAndValue(xmlReply, "symbology", symbologyTypeToStringName(multiScanResults.get(i).getResult().type));
                xmlReply = XMLcloseKey(xmlReply, "symbology");

                xmlReply = XMLaddKeyAndValue(xmlReply, "decode_time", String.valueOf(multiScanResults.get(i).getDecodeTimeMillis()));
                xmlReply = XMLcloseKey(xmlReply, "decode_time");

                xmlReply = XMLcloseKey(xmlReply, "general");

                xmlReply = XMLcloseKey(xmlReply, "result");
            }
        }

        // overall general section
        xmlReply = XMLaddKeyAndValue(xmlReply, "general", "\r\n");

        // The status is GOOD READ when any code is stored, and BAD READ for null or empty input.
        xmlReply = XMLaddKeyAndValue(xmlReply, "status", multiScanResults != null && multiScanResults.size() > 0 ? "GOOD READ" : "BAD READ");
        xmlReply = XMLcloseKey(xmlReply, "status");

        if (multiScanResults != null && multiScanResults.size() > 0) {

            if (multiScanResults.size() == 1) {
                xmlReply = XMLaddKeyAndValue(xmlReply, "readStringEncoding", multiScanResults.get(0).getResult().textEncoding);
                xmlReply = XMLcloseKey(xmlReply, "readStringEncoding");
            }

            // The raw bytes of all codes joined by CRLF: "AB" and "C" become A, B, CR, LF, C
            // before base64 encoding.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < multiScanResults.size(); i++) {
                    byteArrayOutputStream.write(multiScanResults.get(i).getResult().bytes);
                    if (i < multiScanResults.size() - 1) {
                        byteArrayOutputStream.write(new String("\r\n").getBytes("UTF-8"));
                    }
                }
                xmlReply = XMLaddKeyAndValue(xmlReply, "full_string encoding=\"base64\"", byteArrayOutputStream.size() > 0 ? Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT) : "");
            } catch (IOException e) {
                xmlReply = XMLaddKeyAndValue(xmlReply, "full_string encoding=\"base64\"", "");
                e.printStackTrace();
            } finally {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            xmlReply = XMLaddKeyAndValue(xmlReply, "full_string encoding=\"base64\"", "");
        }

        xmlReply = XMLcloseKey(xmlReply, "full_string");

        if (multiScanResults != null && multiScanResults.size() == 1) {
            xmlReply = XMLaddKeyAndValue(xmlReply, "isGS1", multiScanResults.get(0).getResult().isGS1 ? "1" : "0");
            xmlReply = XMLcloseKey(xmlReply, "isGS1");

            xmlReply = XMLaddKeyAndValue(xmlReply, "symbology", symbologyTypeToStringName(multiScanResults.get(0).getResult().type));
            xmlReply = XMLcloseKey(xmlReply, "symbology");

            xmlReply = XMLaddKeyAndValue(xmlReply, "decode_time", String.valueOf(multiScanResults.get(0).getDecodeTimeMillis()));
            xmlReply = XMLcloseKey(xmlReply, "decode_time");
        }
        xmlReply = XMLcloseKey(xmlReply, "general");

        // The statistics block goes inside the result element.
        xmlReply = addXMLStatisticsToXMLResult(xmlReply);

        xmlReply = XMLcloseKey(xmlReply, "result");

        try {
            // Any characters outside ASCII become '?' in these bytes.
            byte[] bytes = xmlReply.getBytes("US-ASCII");
            returnResult(DmccResponseStatusCode.XML_RESULT, xmlReply, bytes, ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an SVG overlay for image output: the ROI rectangle and target marks for live scans,
     * then, for each code, its outline, its text, and a line with symbology and pixels per module.
     * Points are brought into the SVG's frame: for loaded images they are scaled and cropped to
     * the preview, and for live frames shifted or rotated into the camera field of view.
     */
    private String returnSVGResult(ArrayList<BarcodeScanner.MWResult> multiScanResult, int resultId, boolean scanningImage) {
        int imageHeight;
        int imageWidth;

        // The size comes from the preview container when there is one, else from the first code's
        // image size. With neither, a bare svg element without a size is returned.
        if (previewContainer == null) {

            if (multiScanResult != null && multiScanResult.size() > 0) {
                imageHeight = multiScanResult.get(0).imageHeight;
                imageWidth = multiScanResult.get(0).imageWidth;
            } else {
                //Can't scale SVG, no results and no preview

                String emptyResponse = "<svg id=\"" + resultId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                        "<g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + resultId + "\">" +
                        "</g>" +
                        "</svg>";

                return emptyResponse;
            }
        } else {
            // Measured size of the preview, which is 0 before layout.
            imageHeight = previewContainer.getMeasuredHeight();
            imageWidth = previewContainer.getMeasuredWidth();
        }
        // Four points per code; an entry is null when the decoder gave no location.
        PointF[] multi_A_PointFs = new PointF[(multiScanResult != null ? multiScanResult.size() : 0) * 4];

        // Colours without alpha: 0xFF00FF00 gives "#00FF00".
        String hex = String.format("#%06X", (0xFFFFFF & MWOverlay.locationLineColor));
        String hexTR = String.format("#%06X", (0xFFFFFF & MWOverlay.targetRectLineColor));

        if (multiScanResult != null && multiScanResult.size() > 0) {
            if (scanningImage) {
                // A loaded image is fitted to fill the preview: it is scaled to cover the preview
                // and the overhang is split evenly. Example: a 1000x500 image in a 600x600 preview
                // is scaled by 600/500 = 1.2 to 1200x600, cropX is (1200-600)/2 = 300, and the
                // point (500, 250) maps to (300, 300), the centre.
                float imageRatio = (float) multiScanResult.get(0).imageWidth / (float) multiScanResult.get(0).imageHeight;
                float scaledRatio = (float) imageWidth / (float) imageHeight;
                float scaleImage = (float) imageWidth / (float) multiScanResult.get(0).imageWidth;
                float cropY = 0;
                float cropX = 0;
                if (scaledRatio > imageRatio) {

                    cropY = ((multiScanResult.get(0).imageHeight * scaleImage) - imageHeight) / 2;
                    scaleImage = (float) imageWidth / (float) multiScanResult.get(0).imageWidth;
                } else if (scaledRatio < imageRatio) {
                    scaleImage = (float) imageHeight / (float) multiScanResult.get(0).imageHeight;
                    cropY = 0;
                    cropX = ((multiScanResult.get(0).imageWidth * scaleImage) - imageWidth) / 2;
                }
                for (int i = 0; i < multiScanResult.size(); i++) {
                    multi_A_PointFs[i * 4] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p1.x * scaleImage - cropX, multiScanResult.get(i).locationPoints.p1.y * scaleImage - cropY) : null;
                    multi_A_PointFs[i * 4 + 1] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p2.x * scaleImage - cropX, multiScanResult.get(i).locationPoints.p2.y * scaleImage - cropY) : null;
                    multi_A_PointFs[i * 4 + 2] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p3.x * scaleImage - cropX, multiScanResult.get(i).locationPoints.p3.y * scaleImage - cropY) : null;
                    multi_A_PointFs[i * 4 + 3] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p4.x * scaleImage - cropX, multiScanResult.get(i).locationPoints.p4.y * scaleImage - cropY) : null;
                }


            } else {
                // Live frame: the SVG takes the size of the camera field of view.
                imageWidth = cameraFOV[1] - cameraFOV[0];
                imageHeight = cameraFOV[3] - cameraFOV[2];
                if (partialView != null) {
                    switch (partialView.theLastFrameOrientation) {
                        // At rotation 90 and 270 the points only move by the field-of-view origin.
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            for (int i = 0; i < multiScanResult.size(); i++) {
                                multi_A_PointFs[i * 4] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p1.x - cameraFOV[0], multiScanResult.get(i).locationPoints.p1.y - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 1] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p2.x - cameraFOV[0], multiScanResult.get(i).locationPoints.p2.y - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 2] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p3.x - cameraFOV[0], multiScanResult.get(i).locationPoints.p3.y - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 3] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).locationPoints.p4.x - cameraFOV[0], multiScanResult.get(i).locationPoints.p4.y - cameraFOV[2]) : null;
                            }
                            break;
                        case Surface.ROTATION_180:
                            break;
                        // At rotation 0 each point is turned by 90 degrees: x becomes image height
                        // minus y, and y becomes x, each minus the field-of-view origin. The
                        // corners shift by one so that p4 comes first. Example: with image height
                        // 720, origin (40, 0) and p4 at (100, 200), the first point becomes (480,
                        // 100).
                        default:
                            for (int i = 0; i < multiScanResult.size(); i++) {

                                multi_A_PointFs[i * 4] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).imageHeight - multiScanResult.get(i).locationPoints.p4.y - cameraFOV[0], multiScanResult.get(i).locationPoints.p4.x - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 1] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).imageHeight - multiScanResult.get(i).locationPoints.p1.y - cameraFOV[0], multiScanResult.get(i).locationPoints.p1.x - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 2] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).imageHeight - multiScanResult.get(i).locationPoints.p2.y - cameraFOV[0], multiScanResult.get(i).locationPoints.p2.x - cameraFOV[2]) : null;
                                multi_A_PointFs[i * 4 + 3] = multiScanResult.get(i).locationPoints != null ? new PointF(multiScanResult.get(i).imageHeight - multiScanResult.get(i).locationPoints.p3.y - cameraFOV[0], multiScanResult.get(i).locationPoints.p3.x - cameraFOV[2]) : null;
                            }
                            break;
                    }
                }
            }
        }


        // The declared size and the viewBox match, so one unit is one pixel of the chosen size.
        String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                "<svg id=\"" + resultId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + imageWidth + "px\" height=\"" + imageHeight + "px\" viewBox=\"0 0 " + imageWidth + " " + imageHeight + "\" fill=\"none\">\r\n";

        if(!scanningImage) {

            // The ROI rect is read as left, top, width and height in percent. Example: a width of
            // 1000 and the full ROI (2, 2, 96, 96) give x from 20 to 980.
            float x = param_RECT_ROI_p.right / 100f;
            float w = imageWidth * x;

            x = param_RECT_ROI_p.bottom / 100f;
            float h = imageHeight * x;

            x = param_RECT_ROI_p.left / 100f;
            float x1 = imageWidth * x;

            x = param_RECT_ROI_p.top / 100f;
            float y1 = imageHeight * x;

            float x2 = x1 + w;
            float y2 = y1 + h;

            svg += "<g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + resultId + "\">\n" +
                    "<polygon class=\"ROI\" fill=\"none\" points=\"" + x1 + "," + y1 + " " + x2 + "," + y1 + " " + x2 + "," + y2 + " " + x1 + "," + y2 + "\" />\r\n" +
                    "</g>\r\n";
        }

        // Target window, drawn only for live scans with both target decoding and target display
        // on. Without centering, a 1 percent box at the centre is used instead of the stored
        // window.
        if (param_targetDecodingEnabled && param_displayTargetEnabled == true && !scanningImage) {
            float param_targetDecodingLeftTemp = 50;
            float param_targetDecodingTopTemp = 50;
            float param_targetDecodingWidthTemp = 1;
            float param_targetDecodingHeightTemp = 1;
            if (param_targetDecodingUseCentering) {
                param_targetDecodingLeftTemp = param_targetDecodingLeftPosition;
                param_targetDecodingTopTemp = param_targetDecodingTopPosition;
                param_targetDecodingWidthTemp = param_targetDecodingWidth;
                param_targetDecodingHeightTemp = param_targetDecodingHeight;
            }

            float param_targetDecodingLeft, param_targetDecodingTop;
            // Left and top are computed from the window's centre and size, then clipped to 0..100.
            // Example: centre 95 and width 20 give left 85, which would end at 105, so the width
            // becomes 15; centre 5 and width 20 give left -5, so the width becomes 15 and left
            // becomes 0.
            param_targetDecodingLeft = param_targetDecodingLeftTemp - (param_targetDecodingWidthTemp / 2.0f);
            param_targetDecodingTop = param_targetDecodingTopTemp - (param_targetDecodingHeightTemp / 2.0f);
            if (param_targetDecodingLeft >= 0) {
                if (param_targetDecodingLeft + param_targetDecodingWidthTemp > 100)
                    param_targetDecodingWidthTemp = 100 - param_targetDecodingLeft;
            } else {
                param_targetDecodingWidthTemp += param_targetDecodingLeft;
            }
            if (param_targetDecodingTop >= 0) {
                if (param_targetDecodingTop + param_targetDecodingHeightTemp > 100)
                    param_targetDecodingHeightTemp = 100 - param_targetDecodingTop;
            } else {
                param_targetDecodingHeightTemp += param_targetDecodingTop;
            }

            // Percent to pixels. Example on 1000x800 with centre 50,50 and size 10,10: left 450,
            // top 360, width 100, height 80.
            param_targetDecodingLeft = Math.max(0.0f, param_targetDecodingLeft) / 100;
            param_targetDecodingLeft *= imageWidth;

            param_targetDecodingTop = Math.max(0, param_targetDecodingTop) / 100;
            param_targetDecodingTop *= imageHeight;

            param_targetDecodingHeightTemp /= 100;
            param_targetDecodingHeightTemp *= imageHeight;

            param_targetDecodingWidthTemp /= 100;
            param_targetDecodingWidthTemp *= imageWidth;

            svg = svg + "<g xml:space=\"preserve\" stroke=\"" + hexTR + "\" id=\"" + resultId + "\">\n";
            // The centering window is drawn as two brackets: full-height sides at the left and
            // right edges, with top and bottom stubs a third of the width long from each corner.
            if (param_targetDecodingUseCentering) {
                float X1 = param_targetDecodingLeft;
                float Y1 = param_targetDecodingTop;
                float X2 = param_targetDecodingLeft + param_targetDecodingWidthTemp / 3;
                float Y2 = param_targetDecodingTop;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft;
                Y1 = param_targetDecodingTop;
                X2 = param_targetDecodingLeft;
                Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft + param_targetDecodingWidthTemp / 3;
                Y1 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                X2 = param_targetDecodingLeft;
                Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft + param_targetDecodingWidthTemp;
                Y1 = param_targetDecodingTop;
                X2 = param_targetDecodingLeft + (param_targetDecodingWidthTemp / 3 * 2);
                Y2 = param_targetDecodingTop;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft + param_targetDecodingWidthTemp;
                Y1 = param_targetDecodingTop;
                X2 = param_targetDecodingLeft + param_targetDecodingWidthTemp;
                Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft + param_targetDecodingWidthTemp;
                Y1 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                X2 = param_targetDecodingLeft + (param_targetDecodingWidthTemp / 3 * 2);
                Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\r\n";
                svg += "</g>\r\n";
            } else {
                // Without centering, a crosshair is drawn through the middle of the box.
                float X1 = param_targetDecodingLeft;
                float Y1 = param_targetDecodingTop + param_targetDecodingHeightTemp / 2;
                float X2 = param_targetDecodingLeft + param_targetDecodingWidthTemp;
                float Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp / 2;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\n";
                X1 = param_targetDecodingLeft + param_targetDecodingWidthTemp / 2;
                Y1 = param_targetDecodingTop;
                X2 = param_targetDecodingLeft + param_targetDecodingWidthTemp / 2;
                Y2 = param_targetDecodingTop + param_targetDecodingHeightTemp;
                svg += "<line x1=\"" + X1 + "\" y1=\"" + Y1 + "\" x2=\"" + X2 + "\" y2=\"" + Y2 + "\" stroke-width=\"4\"/>\r\n";
                svg += "</g>\r\n";
            }

        }

        if (multiScanResult != null && multiScanResult.size() > 0) {
            for (int i = 0; i < multiScanResult.size(); i++) {

                int lowPoint_x, highPoint_y, lowPoint_y;
                int A, B, C, D;
                A = i * 4;
                B = i * 4 + 1;
                C = i * 4 + 2;
                D = i * 4 + 3;
                // Label placement uses the smallest x and the largest y of the outline. The label
                // goes 60 below the lowest point, with the symbology line there and the text 30
                // above it.
                lowPoint_x = (int) multi_A_PointFs[A].x;
                highPoint_y = (int) multi_A_PointFs[A].y;
                lowPoint_y = (int) multi_A_PointFs[A].y;
                if ((int) multi_A_PointFs[B].x < lowPoint_x) {
                    lowPoint_x = (int) multi_A_PointFs[B].x;
                }
                if ((int) multi_A_PointFs[C].x < lowPoint_x) {
                    lowPoint_x = (int) multi_A_PointFs[C].x;
                }
                if ((int) multi_A_PointFs[D].x < lowPoint_x) {
                    lowPoint_x = (int) multi_A_PointFs[D].x;
                }

                if ((int) multi_A_PointFs[B].y > highPoint_y)
                    highPoint_y = (int) multi_A_PointFs[B].y;
                if ((int) multi_A_PointFs[C].y > highPoint_y)
                    highPoint_y = (int) multi_A_PointFs[C].y;
                if ((int) multi_A_PointFs[D].y > highPoint_y)
                    highPoint_y = (int) multi_A_PointFs[D].y;

                Point resultLocationText = new Point(lowPoint_x, highPoint_y + 60);
                // If the label would pass the bottom edge, it moves above the outline, next to
                // corner D or corner A, whichever is further left. Example: with a top y of 700,
                // which is over 60, the offset is 30, so the symbology line sits at 670 and the
                // text at 640. With a top y of 30 or less, the offset is -30 and the label is
                // pushed down to stay inside the top edge.
                if (resultLocationText.y + 30 > imageHeight) {
                    if ((int) multi_A_PointFs[B].y < lowPoint_y)
                        lowPoint_y = (int) multi_A_PointFs[B].y;
                    if ((int) multi_A_PointFs[C].y < lowPoint_y)
                        lowPoint_y = (int) multi_A_PointFs[C].y;
                    if ((int) multi_A_PointFs[D].y < lowPoint_y)
                        lowPoint_y = (int) multi_A_PointFs[D].y;

                    int offset = 0;
                    if (lowPoint_y > 60)
                        offset = 30;
                    else if (lowPoint_y <= 30)
                        offset = -30;
                    if ((int) multi_A_PointFs[D].x < (int) multi_A_PointFs[A].x)
                        resultLocationText = new Point((int) multi_A_PointFs[D].x, lowPoint_y - offset);
                    else
                        resultLocationText = new Point((int) multi_A_PointFs[A].x, lowPoint_y - offset);
                }


                // Font size shrinks with text length: up to 10 characters 24, up to 20 characters
                // 22, up to 30 characters 20; longer text gets 18 and is cut to 29 characters plus
                // "...".
                int textSize = 24;
                String resultString = multiScanResult.get(i).text.replaceAll("\n"," ").replaceAll("\r"," ");
                int txtLen = resultString.length();
                if (txtLen > 10)
                    textSize = 22;
                if (txtLen > 20)
                    textSize = 20;
                if (txtLen > 30) {
                    textSize = 18;
                    resultString = resultString.substring(0, 29) + "...";
                }

                float PPM_AVG = 0;
                String PPM_string = "";
                // PPM is added only when the decoder gave both a module count and a module size.
                // For the square-module types that symbologyTypeToStringName names Data Matrix,
                // QR, Aztec, DotCode and MaxiCode, the X and Y module sizes are averaged;
                // otherwise the X size is used. The default locale formats the value, so 3.5 may
                // print as 3,50.
                if (multiScanResult.get(i).modulesCountX > 0.01 && multiScanResult.get(i).moduleSizeX > 0.01)
                {
                    // 2D symbologies with square modules
                    boolean isSquareModules = (multiScanResult.get(i).type == 1
                            || multiScanResult.get(i).type == 14
                            || multiScanResult.get(i).type == 13
                            || multiScanResult.get(i).type == 19
                            || multiScanResult.get(i).type == 28
                            || multiScanResult.get(i).type == 29);
                    PPM_AVG = isSquareModules ?
                            (multiScanResult.get(i).moduleSizeX + multiScanResult.get(i).moduleSizeY) / 2.0f :
                            multiScanResult.get(i).moduleSizeX;
                    PPM_string = ", " + String.format(Locale.getDefault(),"%.2f PPM", PPM_AVG);
                }

                // With several codes, each group gets the id resultId minus its index.
                if (multiScanResult.size() > 1) {
                    svg = XMLaddKeyAndValue(svg, "g xml:space=\"preserve\" stroke=\"" + hex + "\" id=\"" + (resultId - i) + "\"", "\r\n");
                } else {
                    svg = XMLaddKeyAndValue(svg, "g xml:space=\"preserve\" stroke=\"" + hex + "\" id=\"" + resultId + "\"", "\r\n");

                }

                svg += String.format(Locale.getDefault(), "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n",
                        (int) multi_A_PointFs[A].x, (int) multi_A_PointFs[A].y,
                        (int) multi_A_PointFs[B].x, (int) multi_A_PointFs[B].y,
                        (int) multi_A_PointFs[C].x, (int) multi_A_PointFs[C].y,
                        (int) multi_A_PointFs[D].x, (int) multi_A_PointFs[D].y);

                // Only the decoded text is escaped; the symbology name is written as it is.
                svg += "<text x=\"" + (resultLocationText.x) + "\" y=\"" + (resultLocationText.y - 30) + "\" font-family=\"monospace\" font-size=\"" + textSize + "\">" +
                        xmlEscapedString(resultString) +
                        "</text>\r\n";

                svg += "<text x=\"" + (resultLocationText.x) + "\" y=\"" + (resultLocationText.y) + "\" font-family=\"monospace\" font-size=\"" + textSize + "\">" +
                        symbologyTypeToStringName(multiScanResult.get(i).type) + PPM_string +
                        "</text>\r\n";

                svg = XMLcloseKey(svg, "g");
            }
        }
        svg = XMLcloseKey(svg, "svg");
        return svg;
    }

    /**
     * & must be replaced first. Done later, it would also hit the entities made by the other
     * replacements, and "<" would end up as "&amp;lt;".
     */
    private String xmlEscapedString(String input) {
        // None of the replacement strings contains $ or a backslash, so replaceAll inserts them
        // literally.
        return input.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&#39;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
    }

    /**
     * Sends just the statistics block, wrapped in a status element, as XML_STATISTICS.
     */
    private void returnXMLStatistics(int ID) {

        String xmlReply = "";
        xmlReply = XMLaddKeyAndValue(xmlReply, "?xml version=\"1.0\"?", "\r\n");

        xmlReply = XMLaddKeyAndValue(xmlReply, "status version = \"2\"", "\r\n");

        xmlReply = addXMLStatisticsToXMLResult(xmlReply);


        xmlReply = XMLcloseKey(xmlReply, "status");

        try {
            byte[] bytes = xmlReply.getBytes("US-ASCII");
            returnResult(DmccResponseStatusCode.XML_STATISTICS, xmlReply, bytes, ID);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the statistics block. Good reads, bad reads and missed triggers come from the
     * counters; the other figures are fixed at 0.
     */
    private String addXMLStatisticsToXMLResult(String xmlInput) {
        String xmlReply = xmlInput;
        xmlReply = XMLaddKeyAndValue(xmlReply, "statistics", "\r\n");

        xmlReply = XMLaddKeyAndValue(xmlReply, "read_stats", "\r\n");

        xmlReply = XMLaddKeyAndValue(xmlReply, "good_reads", String.valueOf(goodReads));
        xmlReply = XMLcloseKey(xmlReply, "good_reads");

        xmlReply = XMLaddKeyAndValue(xmlReply, "bad_reads", String.valueOf(badReads));
        xmlReply = XMLcloseKey(xmlReply, "bad_reads");

        xmlReply += "<passed_validations>0</passed_validations>\r\n" +
                "<failed_validations>0</failed_validations>\r\n" +
                "<triggers_missed>" + triggersMissed + "</triggers_missed>\r\n" +
                "<trigger_overruns>0</trigger_overruns>\r\n" +
                "<buffer_overflows>0</buffer_overflows>\r\n" +
                "<item_count>0</item_count>\r\n";

        xmlReply = XMLcloseKey(xmlReply, "read_stats");
        xmlReply = XMLcloseKey(xmlReply, "statistics");

        return xmlReply;
    }

    /**
     * Opens an element and appends its content without escaping: ("", "status", "GOOD READ") gives
     * <status>GOOD READ.
     */
    private String XMLaddKeyAndValue(String xmlInput, String key, String value) {
        return xmlInput + ("<" + key + ">" + value);
    }

    /**
     * Closes an element and adds a newline: "status" appends </status> and LF.
     */
    private String XMLcloseKey(String xmlInput, String key) {
        return xmlInput + ("</" + key + ">\n");
    }

    /**
     * Builds a command reply. With commandID 12 and message "ON", the reply is "||0:12[", the
     * status value, "]ON" and CRLF; with a negative id the ":12" part is left out. The bytes use
     * the platform default charset.
     */
    private byte[] completeCommand(int commandID, DmccResponseStatusCode statusCode, String message) {
        message += "\r\n";
        String responseString;

        if (commandID >= 0) {
            responseString = "||0" + ":" + commandID + "[" + statusCode.getValue() + "]" + message;
        } else {
            responseString = "||0[" + statusCode.getValue() + "]" + message;
        }
        return responseString.getBytes();
    }

    /**
     * Queues a reply that carries binary data: the header ends with the data length and CRLF, and
     * the data follows. Example: 5000 bytes for command 12 give "||0:12[", the status value,
     * "]5000", CRLF and then the 5000 bytes.
     */
    private void completeCommandWithData(int commandID, DmccResponseStatusCode statusCode, byte[] data) {

        String response = "||0" + ":" + commandID + "[" + statusCode.getValue() + "]" + data.length + "\r\n";
        if (response != null) {
            byte[] bytes = response.getBytes(Charset.forName(encoding));
            synchronized (readLock) {

                readLock.notify();
            }
            synchronized (readBuffer) {

                try {
                    readBuffer.write(bytes);
                } catch (Exception e1) {

                    e1.printStackTrace();
                }
            }
        }


        synchronized (readLock) {
            readLock.notify();
        }


        synchronized (readBuffer) {

            try {
                readBuffer.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Queues one output item for the reader. When bytes are given (images, SVG, XML), a header
     * with the byte count is written, then the bytes; without bytes (read strings), the text
     * itself forms the body. param_dmcc_response chooses bare, binary or legacy framing, and
     * param_dmcc_header adds "::" and the id.
     */
    private void returnResult(final DmccResponseStatusCode statusCode, String xmlOutput, final byte[] imageDataBytes, final int ID) {


        String responseString = null;
        String body = xmlOutput + "\r\n";
        if (imageDataBytes != null) {
            int len = imageDataBytes.length;
            String idPart = "";
            if (param_dmcc_header > 0)
                idPart = "::" + String.valueOf(ID);
            switch (param_dmcc_response) {
                case 0:
                    //DMCC off
                    break;
                // Binary frame: "||::id:", the length of the length line, the status, then the
                // length line. Example: 1234 bytes for id 7 give "||::7:6[", the status value,
                // "]1234" and CRLF, since "1234" plus CRLF is 6 bytes.
                case 2:
                    // binary
                    responseString = "||" + (param_dmcc_header > 0 ? "::" + String.valueOf(ID) : "::") + ":" + (String.valueOf(len) + "\r\n").getBytes().length + "[" + String.valueOf(statusCode.getValue()) + "]" + String.valueOf(len) + "\r\n";
                    break;
                // Legacy frame, for example "||::7[", the status value, "]1234" and CRLF; without
                // a header it starts with "||[".
                default:
                    // legacy
                    responseString = "||" + idPart + "[" + String.valueOf(statusCode.getValue()) + "]" + String.valueOf(len) + "\r\n";
                    break;
            }

            // With DMCC off, no header is written and the bytes follow on their own.
            if (responseString != null) {

                byte[] bytes = responseString.getBytes(Charset.forName(encoding));
                synchronized (readLock) {

                    readLock.notify();
                }
                synchronized (readLock) {

                    readLock.notify();
                }
                try {
                    readBuffer.write(bytes);
                } catch (Exception e1) {

                    e1.printStackTrace();
                }

            }

            synchronized (readLock) {

                readLock.notify();
            }
            synchronized (readLock) {

                readLock.notify();
            }

            try {
                readBuffer.write(imageDataBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {


            // The read string goes out only when index 0 or index 7 is on.
            if (param_resultTypeArray[0] || param_resultTypeArray[7])
                body = xmlOutput + "\r\n";
            else
                body = "";
            String idPart = "";
            if (param_dmcc_header > 0)
                idPart = "::" + String.valueOf(ID);
            // The length counts the body, including its CRLF, in US-ASCII bytes.
            int len = body.getBytes(Charset.forName(encoding)).length;

            // Example with body "ABC", its CRLF, and id 7: off sends the body bare; binary sends
            // "||::7:5[", the status, "]ABC" and CRLF; legacy sends "||::7[", the status, "]ABC"
            // and CRLF.
            switch (param_dmcc_response) {
                case 0:
                    //DMCC off
                    responseString = body;

                    break;
                case 2:
                    // binary
                    responseString = "||" + (param_dmcc_header > 0 ? "::" + String.valueOf(ID) : "::") + ":" + (String.valueOf(len)) + "[" + String.valueOf(statusCode.getValue()) + "]" + body;
                    break;
                default:
                    // legacy
                    responseString = "||" + idPart + "[" + String.valueOf(statusCode.getValue()) + "]" + body;
                    break;
            }
            byte[] bytes = responseString.getBytes(Charset.forName(encoding));
            synchronized (readLock) {

                readLock.notify();
            }
            try {
                readBuffer.write(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Installs a volume-key trigger on the activity's content view, on the UI thread. The view is
     * made focusable and takes focus so that it receives key events.
     */
    private void enableHWTrigger() {
        if (!hwTriggerListenerAdded) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hwTriggerListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int i, KeyEvent keyEvent) {
                            // Both volume keys are consumed, on key down as well, so the volume
                            // does not change. Only key up acts, so each press toggles once.
                            if ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)||(keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                    // Opens the scanner and starts scanning when idle; otherwise
                                    // cancels and reports.
                                    if (!isScanning) {
                                        attachScanner(false);
                                    } else
                                        cancelScanner();
                                }
                                return true;
                            }
                            return false;
                        }
                    };
                    try {
                        // Falls back to the lookup through the decor view if the direct lookup
                        // throws.
                        hwTriggerListenerView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
                    } catch (Exception ex) {
                        hwTriggerListenerView = (ViewGroup) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content);
                    }

                    if (hwTriggerListenerView != null) {

                        hwTriggerListenerView.setOnKeyListener(hwTriggerListener);
                        hwTriggerListenerView.setFocusableInTouchMode(true);
                        hwTriggerListenerView.requestFocus();

                        // Set only when a view was found, so a later call tries again.
                        hwTriggerListenerAdded = true;
                    }
                }
            });
        }
    }

    private void disableHWTrigger() {
        if (hwTriggerListenerAdded) {
            hwTriggerListenerView.setOnKeyListener(null);
            hwTriggerListener = null;
            hwTriggerListenerView.setFocusableInTouchMode(false);
            hwTriggerListenerView = null;
            hwTriggerListenerAdded = false;
        }
    }

    /**
     * Hands the raw image bytes from IMAGE.LOAD to PartialView for decoding.
     */
    private void scanImage(byte[] pixelData) {
        if (partialView != null) {
            partialView.scanImage(pixelData, pixelData.length);
        }
    }

    /**
     * Copies the requested zoom percentages and clamps them to the camera's maximum, which is
     * asked for once and then cached. Example: a maximum of 200 with levels 150 and 300 gives 150
     * and 200; a maximum of -1 leaves them unclamped.
     */
    void updateZoomLevels() {
        firstZoom = param_ZoomLevel1;
        secondZoom = param_ZoomLevel2;
        if (maxZoom == -1) {
            maxZoom = solvilioCameraManager.getMaxZoom();
        }
        if (maxZoom != -1) {
            if (maxZoom < secondZoom) {
                secondZoom = maxZoom;
            }
            if (maxZoom < firstZoom) {
                firstZoom = maxZoom;
            }
        }
    }

    /**
     * Parses one CRLF-terminated DMCC command and queues its reply. SET and GET go to
     * commandBridge first and are handled here only when the bridge answers
     * EXTERNAL_IMPLEMENTATION. BEEP, the default commands, TRIGGER, IMAGE.LOAD and LIVEIMG.SEND
     * are handled here directly; IMAGE.LOAD and a valid LIVEIMG.SEND return early because their
     * replies are sent later.
     */
    private void handleCommand(String cmd) {
        byte[] response = new byte[1];

        if (cmd.startsWith("||")) {
            int commandID;
            String commandType, command, arguments;

            // Case-insensitive. After "||" and optional digits come an optional ":" with the
            // command id (group 1), an optional ";" with digits, then ">", an optional GET or SET
            // (group 3), the command (group 4), and the rest (group 5) up to the final CRLF, which
            // must be present. Example: "||:5>get camera.zoom" plus CRLF gives id 5, GET,
            // CAMERA.ZOOM and no arguments.
            Pattern pattern = Pattern.compile("(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n");
            Matcher matcher = pattern.matcher(cmd);
            if (matcher.matches()) {

                try {
                    // A missing id parses as -1, and completeCommand then leaves the id out.
                    commandID = Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                    commandID = -1;
                }

                commandType = matcher.group(3);
                if (commandType != null) commandType = commandType.toUpperCase();

                command = matcher.group(4);
                if (command != null) command = command.toUpperCase();

                arguments = matcher.group(5);

                String[] args = null;
                // A quoted argument stays one item, quotes included; otherwise the arguments split
                // on spaces and tabs, so "10 80 10 80" gives four. Blank input leaves args null,
                // which the GET handlers require.
                if (arguments != null && !"".equals(arguments.trim())) {
                    arguments = arguments.trim();
                    if (arguments.startsWith("\"") && arguments.endsWith("\"")) {
                        args = new String[]{arguments};
                    } else {
                        args = arguments.split("[ \\t]+");
                    }
                }

                if ("SET".equals(commandType)) {

                    // SET COMMANDS
                    String rc = commandBridge.run(commandType, command != null ? command : "", args);
                    // Only commands the bridge hands back with EXTERNAL_IMPLEMENTATION are handled
                    // in this chain; its other answers map to statuses below.
                    if (CommonData.EXTERNAL_IMPLEMENTATION.equals(rc)) {

                        if ("CAMERA.ZOOM".equals(command)) {
                            if ((args != null) && (args.length == 1)) {
                                int level = Integer.parseInt(args[0]);
                                if (level >= CommonData.CAMERA_ZOOM_MIN && level <= CommonData.CAMERA_ZOOM_MAX) {
                                    zoomLevel = level;
                                    // The camera zoom itself is updated on the UI thread.
                                    if (partialView != null) {
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (partialView != null) {
                                                    partialView.updateZoom(isPreviewAttached);
                                                }

                                            }

                                        });
                                    }
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    // out of range
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("CAMERA.ZOOM-PERCENT".equals(command)) {
                            if ((args != null) && (args.length == 2)) {
                                int level1 = Integer.parseInt(args[0]);
                                int level2 = Integer.parseInt(args[1]);
                                if (level1 >= CommonData.CAMERA_ZOOM_PERCENT_MIN && level1 <= CommonData.CAMERA_ZOOM_PERCENT_MAX && level2 >= CommonData.CAMERA_ZOOM_PERCENT_MIN && level2 <= CommonData.CAMERA_ZOOM_PERCENT_MAX) {
                                    param_ZoomLevel1 = level1;
                                    param_ZoomLevel2 = level2;

                                    // Clamps the new levels to the camera maximum before the
                                    // preview is updated.
                                    updateZoomLevels();
                                    if (partialView != null) {
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            public void run() {

                                                if (partialView != null) {
                                                    partialView.updateZoom(isPreviewAttached);
                                                }

                                            }

                                        });
                                    }
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    // out of range
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIVEIMG.MODE".equals(command)) {
                            if ((args != null) && (args.length == 1)) {
                                // 0 closes the scanner; any other value opens the preview without
                                // decoding.
                                if ("0".equals(args[0])) {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            closeScanner();
                                        }
                                    });

                                } else {
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            attachScanner(true);
                                        }
                                    });
                                }
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DEVICE.TYPE".equals(command)) {
                            response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        } else if ("DECODER.THREADS-USED".equals(command)) {
                            if ((args != null) && (args.length == 1)) {
                                int threads = Integer.parseInt(args[0]);
                                // Example: on 8 processors, values 1 to 8 are accepted.
                                if (threads >= 1 && threads <= MAX_THREADS) {
                                    param_maxThreads = threads;
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                } else {
                                    // out of range
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("VIBRATION.GOOD".equals(command)) {
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {

                                vibrateOnDecode = "ON".equalsIgnoreCase(args[0]);
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }

                        } else if ("DECODER.ROI-PERCENT".equals(command)) {
                            // Example in percent mode: "10 80 10 80" means left 10, width 80, top
                            // 10, height 80, and passes; "50 60 0 100" fails because a width of 60
                            // starting at 50 goes past 100.
                            if ((args != null) && (args.length == 4)) {
                                boolean valid = true;
                                int[] ROIrect = new int[4];
                                try {
                                    ROIrect[0] = Integer.parseInt(args[0]);
                                    ROIrect[1] = Integer.parseInt(args[1]);
                                    ROIrect[2] = Integer.parseInt(args[2]);
                                    ROIrect[3] = Integer.parseInt(args[3]);

                                } catch (NumberFormatException ex) {
                                    valid = false;
                                }

                                if (valid && partialView != null) {
                                    cameraFOV = partialView.getCameraFOV();
                                    // Percent mode reads the arguments as left, width, top,
                                    // height: left and top must be below 95, and width and height
                                    // at least 5 without going past 100. Pixel mode reads them as
                                    // left, right, top, bottom inside cameraFOV, with right and
                                    // bottom at least 64 past left and top.
                                    int minLeft = usePercentageROI ? 0 : cameraFOV[0];
                                    int minTop = usePercentageROI ? 0 : cameraFOV[2];
                                    int maxRight = usePercentageROI ? 95 : ROIrect[1];
                                    int maxBottom = usePercentageROI ? 95 : ROIrect[3];
                                    int minRight = usePercentageROI ? 5 : ROIrect[0] + 64;
                                    int minBottom = usePercentageROI ? 5 : ROIrect[2] + 64;
                                    int maxRightWidth = usePercentageROI ? 100 - ROIrect[0] : cameraFOV[1];
                                    int maxBottomHeight = usePercentageROI ? 100 - ROIrect[2] : cameraFOV[3];
                                    // Percent values are not held to resolution multiples.
                                    if (usePercentageROI) useResolutionMultiples = false;
                                    valid = ROIrect[0] >= minLeft && ROIrect[0] < maxRight && ROIrect[1] >= minRight && ROIrect[1] <= maxRightWidth && ROIrect[2] >= minTop && ROIrect[2] < maxBottom && ROIrect[3] >= minBottom && ROIrect[3] <= maxBottomHeight;
                                    if (valid) {
                                        // Pixel values must then be multiples of 8 horizontally
                                        // and 4 vertically; for example, 0 640 0 640 passes.
                                        if (useResolutionMultiples) {
                                            valid = ROIrect[0] % 8 == 0 && ROIrect[1] % 8 == 0 && ROIrect[2] % 4 == 0 && ROIrect[3] % 4 == 0;
                                            if (valid) {
                                                partialView.setDecoderROI(ROIrect, usePercentageROI, true);
                                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                            } else {
                                                // values are not resolution multiples
                                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                            }
                                        }
                                        if (!useResolutionMultiples) {
                                            partialView.setDecoderROI(ROIrect, usePercentageROI, true);
                                            response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                        }
                                    } else {
                                        // out of range
                                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    }
                                } else {
                                    // invalid ROI values
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.TARGET-DECODING".equals(command)) {
                            // ON lets PartialView set the target rectangle; OFF passes a
                            // zero-sized target rect to the decoder.
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {
                                if ("ON".equalsIgnoreCase(args[0])) {
                                    param_targetDecodingEnabled = true;
                                    if (partialView != null) {
                                        partialView.setAutoRect();
                                    }

                                } else {
                                    param_targetDecodingEnabled = false;
                                    BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
                                }

                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.CENTERING-WINDOW".equals(command)) {
                            if ((args != null) && (args.length == 4)) {
                                boolean valid = true;
                                int[] ROIrect = new int[4];
                                try {
                                    ROIrect[0] = Integer.parseInt(args[0]);
                                    ROIrect[1] = Integer.parseInt(args[1]);
                                    ROIrect[2] = Integer.parseInt(args[2]);
                                    ROIrect[3] = Integer.parseInt(args[3]);

                                } catch (NumberFormatException ex) {
                                    valid = false;
                                }

                                if (valid) {
                                    // Centre x and y must be 0 to 100, and width and height 1 to
                                    // 100; returnSVGResult later clips the window to the image.
                                    valid = ROIrect[0] >= 0 && ROIrect[0] <= 100 && ROIrect[1] >= 0 && ROIrect[1] <= 100 && ROIrect[2] >= 1 && ROIrect[2] <= 100 && ROIrect[3] >= 1 && ROIrect[3] <= 100;
                                    if (valid) {
                                        param_targetDecodingLeftPosition = ROIrect[0];
                                        param_targetDecodingTopPosition = ROIrect[1];
                                        param_targetDecodingWidth = ROIrect[2];
                                        param_targetDecodingHeight = ROIrect[3];
                                        // A changed window is applied right away only while target
                                        // decoding is on.
                                        if (param_targetDecodingEnabled)
                                            if (partialView != null) {
                                                partialView.setAutoRect();
                                            }

                                        response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                    } else {
                                        // out of range
                                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                    }
                                } else {
                                    // invalid ROI values
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.DISPLAY-TARGET".equals(command)) {
                            // In this class the flag only affects the target drawn by
                            // returnSVGResult.
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {
                                param_displayTargetEnabled = "ON".equalsIgnoreCase(args[0]);
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.USE-CENTERING".equals(command)) {
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {
                                if ("ON".equalsIgnoreCase(args[0])) {
                                    param_targetDecodingUseCentering = true;
                                } else {
                                    param_targetDecodingUseCentering = false;
                                }
                                if (param_targetDecodingEnabled) {
                                    if (partialView != null) {
                                        partialView.setAutoRect();
                                    }

                                }

                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIGHT.INTERNAL-ENABLE".equals(command)) {
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {
                                boolean lightOn = "ON".equalsIgnoreCase(args[0]);
                                // Only modes 0 and 3 switch the light, but other modes still
                                // answer NO_ERROR. With the preview open the light changes now;
                                // otherwise the value is kept for the next start.
                                if (param_cameraMode == 0 || param_cameraMode == 3) {
                                    if (isPreviewAttached) {
                                        toggleFlash(lightOn);
                                    } else {
                                        param_startWithFlash = lightOn;
                                    }
                                }

                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {

                            // Unknown SET command for this connector.
                            response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else if (CommonData.INVALID_COMMAND.equals(rc)) {
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else if (CommonData.INVALID_PARAM_OR_MISSING_FEATURE.equals(rc)) {
                        // invalid parameter
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else if (CommonData.PARAMETER_REJECTED.equals(rc)) {
                        response = completeCommand(commandID, DmccResponseStatusCode.PARAMETER_REJECTED, "");
                    } else {
                        response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, rc);
                    }
                } else if ("GET".equals(commandType)) {
                    // GET COMMANDS
                    String rc = commandBridge.run(commandType, command != null ? command : "", args);
                    if (CommonData.EXTERNAL_IMPLEMENTATION.equals(rc)) {

                        // GET commands here take no arguments; any argument gives
                        // INVALID_PARAM_OR_MISSING_FEATURE.
                        if ("DEVICE.TYPE".equals(command)) {
                            if (args == null)
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, DEVICE_TYPE);
                            else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else if ("CAMERA.ZOOM".equals(command)) {
                            if (args == null)
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, String.valueOf(zoomLevel));
                            else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else if ("CAMERA.ZOOM-PERCENT".equals(command)) {
                            if (args == null)
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, String.valueOf(firstZoom) + " " + String.valueOf(secondZoom));
                            else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else if ("BATTERY.CHARGE".equals(command)) {
                            if (args == null) {
                                IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                // ACTION_BATTERY_CHANGED is sticky, so registering with a null
                                // receiver just returns the last battery intent.
                                Intent batteryStatus = mContext.registerReceiver(null, iFilter);

                                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                                // Level over scale as a truncated percent: 45 of 50 gives 90.
                                float batteryPct = (float) (level / (float) scale * 100.0);
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, String.valueOf((int) batteryPct));
                            } else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else if ("DECODER.MAX-THREADS".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "" + MAX_THREADS);
                            } else {
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.THREADS-USED".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "" + param_maxThreads);
                            } else {
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("VIBRATION.GOOD".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, vibrateOnDecode ? "ON" : "OFF");
                            } else {
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.ROI-PERCENT".equals(command)) {
                            if (args == null) {
                                // Arrays.toString gives "[10, 80, 10, 80]", and the regex removes
                                // the brackets and commas, leaving "10 80 10 80".
                                if (partialView != null)
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR,
                                            Arrays.toString(partialView.getDecoderROI(usePercentageROI)).replaceAll("[,\\]\\[]", ""));
                                else
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                            } else {
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.TARGET-DECODING".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, param_targetDecodingEnabled ? "ON" : "OFF");

                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.CENTERING-WINDOW".equals(command)) {
                            // Stored as floats and reported rounded.
                            if (args == null)
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR,
                                        Math.round(param_targetDecodingLeftPosition) + " " +
                                                Math.round(param_targetDecodingTopPosition) + " " +
                                                Math.round(param_targetDecodingWidth) + " " +
                                                Math.round(param_targetDecodingHeight));
                            else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else if ("DECODER.DISPLAY-TARGET".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, param_displayTargetEnabled ? "ON" : "OFF");

                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("DECODER.USE-CENTERING".equals(command)) {
                            if (args == null) {
                                response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, param_targetDecodingUseCentering ? "ON" : "OFF");

                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else if ("LIGHT.INTERNAL-ENABLE".equals(command)) {
                            // Modes other than 0 and 3 always answer ON.
                            if (args == null) {
                                if (param_cameraMode == 0 || param_cameraMode == 3) {
                                    // while the preview is attached the current flash status is reported, otherwise the pending setting
                                    String isOn = param_lightInternalEnable ? "ON" : "OFF";
                                    String toBe = param_startWithFlash ? "ON" : "OFF";
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, isPreviewAttached ? isOn : toBe);
                                } else
                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "ON");
                            } else
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        } else {

                            response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                        }
                    } else if (CommonData.INVALID_COMMAND.equals(rc)) {
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else if (CommonData.INVALID_PARAM_OR_MISSING_FEATURE.equals(rc)) {
                        // invalid parameter
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else {
                        response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, rc);
                    }


                } else if ("BEEP".equals(command)) {
                    // BEEP COMMAND
                    if ((args != null) && (args.length == 2)) {
                        // BEEP takes a count and a pitch: 0 to 3 beeps at pitch 0 to 2. The reply
                        // is built before the tones start, and the decode beep settings are not
                        // changed.
                        int beepCount = Integer.valueOf(args[0]);
                        int pitch = Integer.valueOf(args[1]);
                        if (beepCount >= 0 && beepCount <= 3 && pitch >= 0 && pitch <= 2) {
                            response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                            if (toneG == null) {
                                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                            }

                            for (int i = 0; i < beepCount; i++) {

                                switch (pitch) {
                                    case 0:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 90);
                                        break;
                                    case 1:
                                        toneG.startTone(ToneGenerator.TONE_DTMF_D, 90);
                                        break;
                                    case 2:
                                        toneG.startTone(ToneGenerator.TONE_CDMA_MED_SS, 90);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        }
                    } else {
                        // invalid number of arguments
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }

                } else if ("CONFIG.DEFAULT".equals(command) || "DEVICE.DEFAULT".equals(command)) {
                    // DEVICE.DEFAULT aka CONFIG.DEFAULT
                    if (args == null) {
                        // CONFIG.DEFAULT calls resetSDK(false), and DEVICE.DEFAULT calls
                        // resetSDK(true).
                        if ("CONFIG.DEFAULT".equals(command))
                            commandBridge.resetSDK(false);
                        else
                            commandBridge.resetSDK(true);
                        response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                    } else {
                        // invalid number of arguments
                        response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else {
                    // SOME OTHER COMMANDS
                    String device = "";
                    // A dotted command is split into device and command, so "IMAGE.LOAD" gives
                    // IMAGE and LOAD; an undotted command keeps the device empty.
                    if (command != null && command.contains(".")) {
                        String parts[] = command.split("\\.");
                        if (parts.length > 0) device = parts[0];
                        if (parts.length > 1) command = parts[1];
                        else command = "";
                    }
                    if (device.equals("")) {
                        // TRIGGER ON opens the scanner and starts scanning; OFF cancels and
                        // reports. Both reply NO_ERROR before the UI work runs.
                        if ("TRIGGER".equals(command)) {
                            if ((args != null) && (args.length == 1) && ("ON".equalsIgnoreCase(args[0]) || "OFF".equalsIgnoreCase(args[0]))) {
                                if ("ON".equalsIgnoreCase(args[0])) {

                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            attachScanner(false);
                                        }

                                    });
                                } else {

                                    response = completeCommand(commandID, DmccResponseStatusCode.NO_ERROR, "");
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        public void run() {
                                            cancelScanner();
                                        }

                                    });
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }

                        } else
                            // invalid command
                            response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");
                    } else if (device.equals("IMAGE")) {
                        if ("LOAD".equals(command)) {
                            // No reply is sent yet: writeImpl answers once the image bytes arrive.
                            // A bad byte count is remembered and reported then.
                            expectedDataCommandID = commandID;
                            // the image data is expected in the next write, with the given byte count

                            if ((args != null) && (args.length == 1)) {
                                try {
                                    expectedDataValue = Integer.parseInt(args[0]);
                                    expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;
                                } catch (Exception e) {
                                    expectedDataCommandResponse = DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE;
                                }
                            } else
                                expectedDataCommandResponse = DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE;
                            return;
                        }
                    } else if (device.equals("LIVEIMG")) {
                        if ("SEND".equals(command)) {
                            if ((args != null) && (args.length == 3)) {
                                int mode = Integer.parseInt(args[0]);
                                int format = Integer.parseInt(args[1]);
                                int quality = Integer.parseInt(args[2]);
                                // Mode 0 to 3 is the downscale power, passed on as the image size;
                                // format is 0 (BMP) or 1 (JPEG), and quality is 0 to 100. The
                                // reply comes later, from returnLiveImage.
                                if (mode >= 0 && mode <= 3 && format >= 0 && format <= 1 && quality >= 0 && quality <= 100) {
                                    returnLiveImage(commandID, mode, format, quality);
                                    return;
                                } else {
                                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                }
                            } else {
                                // invalid number of arguments
                                response = completeCommand(commandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        }
                    }
                }
                // A reply still one byte long means no branch set one, so the command counts as
                // invalid.
                if (response.length == 1) {
                    response = completeCommand(commandID, DmccResponseStatusCode.INVALID_COMMAND, "");

                }
            } else {
                // Text that does not match the syntax gets an invalid-command reply without an id.
                response = completeCommand(-1, DmccResponseStatusCode.INVALID_COMMAND, "");
            }
        }

        sendResponseToDMCC(response);

    }

    /**
     * Appends a finished reply to the read queue for readImpl.
     */
    private void sendResponseToDMCC(byte[] response) {
        try {
            new String(response, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        synchronized (readLock) {
            readLock.notify();
        }

        synchronized (readBuffer) {
            try {
                readBuffer.write(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits a write into commands or image data. Text starting with "||" is cut at CRLF and each
     * piece is handled with its CRLF restored; anything else is taken as the data for a pending
     * IMAGE.LOAD.
     */
    @Override
    protected void writeImpl(byte[] buffer, int offset, int length) throws Exception {

        String message = "";
        try {
            message = new String(buffer, offset, length, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        if (message.startsWith("||")) {
            // The regex needs the CRLF, so a single command without one gets it added.
            if (!message.contains("\r\n"))
                handleCommand(message + "\r\n");
            else {
                // Example: "||>A", CRLF, "||>B", CRLF yields two commands.
                String[] cmds = message.split("\r\n");

                for (int i = 0; i < cmds.length; i++) {
                    handleCommand(cmds[i] + "\r\n");
                }
            }

        } else {
            // other data
            byte[] response = completeCommand(expectedDataCommandID, expectedDataCommandResponse, "");
            // The default reply carries the LOAD status. After a good LOAD, the reply depends on
            // whether the whole buffer has the announced size, and only a matching buffer is
            // scanned.
            if (expectedDataCommandResponse == DmccResponseStatusCode.NO_ERROR) {
                if (expectedDataValue != -1 && expectedDataValue == buffer.length) {
                    response = completeCommand(expectedDataCommandID, DmccResponseStatusCode.NO_ERROR, "");
                    scanImage(buffer);
                } else {
                    response = completeCommand(expectedDataCommandID, DmccResponseStatusCode.INVALID_PARAM_OR_MISSING_FEATURE, "");

                }
            }
            // The expectation covers one write and is cleared whatever the outcome.
            expectedDataValue = -1;
            expectedDataCommandID = -1;
            expectedDataCommandResponse = DmccResponseStatusCode.NO_ERROR;
            sendResponseToDMCC(response);
        }
    }

    /**
     * Always accepts; the arguments are not examined.
     */
    @Override
    protected boolean authenticate(String password, String username, int timeout) throws IOException {
        return true;
    }

    /**
     * Blocks until queued bytes exist or the connector is disconnected. Each round copies what is
     * available under the readBuffer lock, then waits on readLock for up to timeout ms before
     * looking again. Returns the byte count, or -1 after a disconnect or on an exception.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int len, int timeout) {
        if (len == 0) {
            return 0;
        }

        // A timeout of 0 or less means a 10 ms poll interval, not an endless wait.
        if (timeout <= 0) {
            timeout = 10;
        }

        while (true) {
            try {
                synchronized (readBuffer) {
                    if (readBufferPos == -1) {
                        return -1;
                    }
                    int feed = feedBuffer(buffer, offset, len);
                    if (feed > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + feed);
                        return feed;
                    }
                }
                synchronized (readLock) {
                    readLock.wait(timeout);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Restores the interrupt flag for the caller before returning -1.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }

        }

    }

    /**
     * Copies up to len queued bytes starting at readBufferPos. Example: with 10 bytes queued, a
     * read of 4 moves the position to 4; a read of 8 then gets 6, after which the queue is emptied
     * and the position reset to 0. An empty queue gives 0.
     */
    private int feedBuffer(byte[] buffer, int offset, int len) {
        byte[] source = readBuffer.toByteArray();

        int readLen = len;
        if (readBufferPos + len > source.length) {
            readLen = source.length - readBufferPos;
        }

        System.arraycopy(source, readBufferPos, buffer, offset, readLen);
        readBufferPos += readLen;
        if (readBufferPos >= source.length) {
            readBuffer.reset();
            readBufferPos = 0;
        }
        return readLen;
    }


    /**
     * Turns the registration status into a log text; codes not listed give "Unknown Error".
     */
    private String registerStatusStringFromRegistrationResult(int registrationMessage) {

        String registerStatusString = "Unknown Error";

        switch (registrationMessage) {

            case 0:
                registerStatusString = "OK";
                break;
            case -100:
                registerStatusString = "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
                break;
            case -3:
                registerStatusString = "Invalid Application";
                break;
            case -2:
                registerStatusString = "Invalid Checksum";
                break;
            case -1:
                registerStatusString = "Invalid Key";
                break;
            case -5:
                registerStatusString = "Invalid Key Version";
                break;
            case -4:
                registerStatusString = "Invalid SDK Version";
                break;
            case -7:
                registerStatusString = "Key Expired";
                break;
            case -6:
                registerStatusString = "Invalid Platform";
                break;
        }
        return registerStatusString;
    }

    /**
     * Names decoder types for the XML and SVG output; unknown numbers give "Unknown".
     */
    private String symbologyTypeToStringName(int symbology) {
        switch (symbology) {
            case 0:
                return "None";
            case 1:
                return "Data Matrix";
            case 2:
                return "Code 39";
            case 3:
            case 4:
            case 5:
            case 6:
                return "Databar";
            case 7:
            case 8:
            case 9:
            case 10:
                return "UPC/EAN";
            case 11:
            case 20:
                return "Code 128";
            case 12:
                return "PDF417";
            case 13:
            case 28:
                return "QR";
            case 14:
                return "AztecCode";
            case 15:
                return "Interleaved 2 of 5";
            case 16:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                return "Code 25";
            case 17:
                return "Code 93";
            case 18:
                return "Codabar";
            case 19:
                return "DotCode";
            case 22:
                return "Code 11";
            case 23:
                return "MSI";
            case 29:
                return "MaxiCode";
            case 30:
                return "POSTNET";
            case 31:
                return "PLANET";
            case 32:
                return "USPS OneCode";
            case 33:
                return "British Post";
            case 34:
                return "Micro PDF417";
            case 35:
                return "C39 to C32";
            case 36:
                return "Australia Post";
            case 37:
                return "Telepen";
            default:
                return "Unknown";
        }
    }


}
