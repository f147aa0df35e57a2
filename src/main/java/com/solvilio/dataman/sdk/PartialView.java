/*
 * Shows a live camera preview inside a caller-supplied container, hands preview frames to the
 * native barcode decoder on worker threads, and reports results through the shared
 * CameraConnector. The constructor sizes the visible field of view and configures the decoder.
 * startPartialScanner builds the view tree on the UI thread the first time; the texture callback
 * then opens the camera, and frames reach a Handler that starts decode threads and forwards
 * successes to foundBarcode. The region of interest is kept on the connector as camera-space
 * pixels and as percentages of the visible area, and setAutoRect projects it onto the texture view
 * for every decoder mask. cameraConnector.state is read and written from both the UI thread and
 * the workers; STOPPED blocks new decode threads and discards late results.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.solvilio.cmbsdk.R;
import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.AutoFitTextureView;
import com.manateeworks.cameramanager.Camera2SolvilioCameraManager;
import com.manateeworks.cameramanager.CameraManager;
import com.manateeworks.cameramanager.SolvilioCameraManager;
import com.manateeworks.mwoverlay.MWOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered as the surface listener of the AutoFitTextureView it creates, so surface availability
 * is what triggers opening the camera on the first start.
 */
class PartialView implements TextureView.SurfaceTextureListener
{
    /**
     * Frame that last produced at least one result, with its size and display rotation;
     * getLastDecodedFrame falls back to theLastFrame while this is null.
     */
    private byte[] theLastDFrame = null;
    public int theLastDFrameOrientation = 0;
    private int theLastDFrameWidth = 0;
    private int theLastDFrameHeight = 0;

    /**
     * Most recent frame seen, decoded or not; written by decode, getFrame and scanImage.
     */
    private byte[] theLastFrame = null;
    private int theLastFrameWidth = 0;
    private int theLastFrameHeight = 0;
    public int theLastFrameOrientation = 0;

    public ImageButton closeButton;

    /**
     * Longest side, in pixels, allowed for still images; byteArrayToGrayscale halves both sides
     * until both fit.
     */
    private final int MAX_IMAGE_SIZE = 3000;

    /**
     * Working ROI in percent. Its right and bottom fields carry width and height, not edges, both
     * here and after setAutoRect reassigns it.
     */
    private Rect RECT_ROI = new Rect();
    /**
     * True after setDecoderROI was given pixel values, so getDecoderROI(false) returns the stored
     * pixels instead of rebuilding them from percentages.
     */
    private boolean is_param_RECT_ROI_pxValues = false;

    private final DisplayMetrics displayMetrics;
    private ViewGroup rlCameraContainer;
    private RelativeLayout rlFullScreen, rlSurfaceContainer, softButton;
    private ScrollView scrollView;
    private AutoFitTextureView surfaceView;
    private ProgressBar pBar;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private boolean flashOn = false;
    private final CameraConnector cameraConnector;

    /**
     * Created once by initCamera and cleared by stopScanner; receives the camera's frame messages
     * and the workers' result messages.
     */
    private Handler handler;

    /**
     * MSG_DECODE carries a frame in obj with width and height in arg1 and arg2; MSG_DECODE_SUCCESS
     * carries the result list in obj and the decode time in milliseconds in arg1.
     */
    private final int MSG_DECODE = 1;
    private final int MSG_AUTOFOCUS = 2;
    private final int MSG_DECODE_SUCCESS = 3;
    /**
     * Has no case in the handler's switch, so it only triggers the visibility update and getFrame
     * that every message gets.
     */
    private final int MSG_DECODE_FAILED = 4;

    private RelativeLayout overlayView;
    private ProgressBar pbProgress;
    private ProgressUpdaterTask progressUpdaterTask;
    private Handler progressHandler;
    /**
     * Milliseconds counted down so far in the active window; advanced by 250 on each tick.
     */
    private int progressBarCurrentDuration = 0;
    /**
     * Running decode workers, compared with param_maxThreads before each new thread is started.
     */
    private final AtomicInteger activeThreads = new AtomicInteger();

    public PartialView(ViewGroup parentContainer, WindowManager windowManager,
                DisplayMetrics displayMetrics, CameraConnector cameraConnector)
    {
        this.windowManager = windowManager;
        this.displayMetrics = displayMetrics;
        this.cameraConnector = cameraConnector;

        if(cameraConnector.cameraResolution == null)
        {
            // Without a known resolution, an upright display gets a portrait-shaped 720x1280 and
            // every other rotation 1280x720, so the aspect ratio matches the container's
            // orientation.
            cameraConnector.cameraResolution = getRotationFromWindowManager() == Surface.ROTATION_0 ? new Point(720, 1280) : new Point(1280, 720);
        }

        // Must come before getCameraFOV, because measureViews reads the container's size.
        setPreviewContainer(parentContainer);

        cameraConnector.cameraFOV = getCameraFOV();

        initDecoder();
        // startPreviewAndRequestFrames copies startingState into state, so frames are not decoded
        // until turnDecoder_ON_OFF(true) sets PREVIEW.
        cameraConnector.startingState = CameraConnector.State.STOPPED;
    }

    public void setPreviewContainer(ViewGroup previewContainer)
    {
        this.rlCameraContainer = previewContainer;
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    private int getRotationFromWindowManager() { return windowManager.getDefaultDisplay().getRotation(); }

    /**
     * Added to the container by startScannerView and removed by stopScanner; keeps camera
     * orientation, resolution axes, preview size and ROI in step with the container's bounds.
     */
    private final View.OnLayoutChangeListener contentLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layout passes happen often; work is done only when the bounds actually moved or
            // resized.
            if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
            {
                // Only the legacy camera manager needs its display orientation set again here; the
                // Camera2 manager is updated from onSurfaceTextureSizeChanged.
                if(cameraConnector.solvilioCameraManager instanceof CameraManager && ((CameraManager) cameraConnector.solvilioCameraManager).camera != null)
                    ((CameraManager) cameraConnector.solvilioCameraManager)
                            .setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ?
                                    Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK,
                                    ((CameraManager) cameraConnector.solvilioCameraManager).camera);

                // Every bounds change swaps cameraResolution's width and height, so 720x1280
                // becomes 1280x720 before the UI and FOV are measured again.
                int temp = cameraConnector.cameraResolution.x;
                cameraConnector.cameraResolution.x = cameraConnector.cameraResolution.y;
                cameraConnector.cameraResolution.y = temp;

                // Posts to the UI thread and later calls setAutoRect, so the decoder rectangles
                // follow the new size.
                resizeScannerViewUI();

                cameraConnector.cameraFOV = getCameraFOV();

                // In pixel mode the pixel ROI is re-projected onto the new FOV, which recomputes the
                // stored percentages.
                if(!cameraConnector.usePercentageROI) setDecoderROI(getDecoderROI(false), cameraConnector.usePercentageROI, true);
            }
        }
    };

    /**
     * Does nothing unless CAMERA permission is already granted, as startScannerView checks.
     */
    public void startPartialScanner()
    {
        startScannerView();
    }

    /**
     * Returns {left, right, top, bottom}. In percent mode right and bottom are width and height as
     * stored; in pixel mode they are edges in camera-resolution pixels.
     */
    public int[] getDecoderROI(boolean usePercentageROI)
    {
        if(usePercentageROI)
        {
            return new int[] { this.cameraConnector.param_RECT_ROI_p.left, this.cameraConnector.param_RECT_ROI_p.right, this.cameraConnector.param_RECT_ROI_p.top, this.cameraConnector.param_RECT_ROI_p.bottom };
        }
        else if(is_param_RECT_ROI_pxValues)
        {
            return new int[] { this.cameraConnector.param_RECT_ROI.left, this.cameraConnector.param_RECT_ROI.right, this.cameraConnector.param_RECT_ROI.top, this.cameraConnector.param_RECT_ROI.bottom };
        }
        else
        {
            // The FOV is measured again because the container may have changed size since the
            // percentages were stored.
            this.cameraConnector.cameraFOV = getCameraFOV();

            RectF realCameraSpaceRect = new RectF();

            float cameraFOVWidth = cameraConnector.cameraFOV[1] - cameraConnector.cameraFOV[0];
            float cameraFOVHeight = cameraConnector.cameraFOV[3] - cameraConnector.cameraFOV[2];

            // Example: FOV {0, 720, 280, 1000} and percentages left 10, width 80, top 25, height
            // 50 give left 72, right 648, top 460, bottom 820.
            realCameraSpaceRect.left = cameraConnector.cameraFOV[0] + (this.cameraConnector.param_RECT_ROI_p.left/100.0f)*cameraFOVWidth;
            realCameraSpaceRect.right = realCameraSpaceRect.left + (this.cameraConnector.param_RECT_ROI_p.right/100.0f)*cameraFOVWidth;

            realCameraSpaceRect.top = cameraConnector.cameraFOV[2] + (this.cameraConnector.param_RECT_ROI_p.top/100.0f)*cameraFOVHeight;
            realCameraSpaceRect.bottom = realCameraSpaceRect.top + (this.cameraConnector.param_RECT_ROI_p.bottom/100.0f)*cameraFOVHeight;

            return new int[] { Math.round(realCameraSpaceRect.left), Math.round(realCameraSpaceRect.right), Math.round(realCameraSpaceRect.top), Math.round(realCameraSpaceRect.bottom) };
        }
    }

    /**
     * With resize, stores decoderROI ({left, right, top, bottom}) as the new ROI and, for pixel
     * input, derives the matching percentages. Without resize it only pushes the existing
     * percentages to the decoder again.
     */
    public void setDecoderROI(final int[] decoderROI, final boolean usePercentageROI, final boolean resize)
    {
        if(resize)
        {
            // The raw values go into both rectangles; in percent mode they are already the final
            // percentages, in pixel mode RECT_ROI is overwritten just below.
            this.RECT_ROI.left = this.cameraConnector.param_RECT_ROI.left = decoderROI[0];
            this.RECT_ROI.right = this.cameraConnector.param_RECT_ROI.right = decoderROI[1];
            this.RECT_ROI.top = this.cameraConnector.param_RECT_ROI.top = decoderROI[2];
            this.RECT_ROI.bottom = this.cameraConnector.param_RECT_ROI.bottom = decoderROI[3];

            // Remembered so getDecoderROI(false) can return the exact pixels instead of values
            // rounded through percentages.
            is_param_RECT_ROI_pxValues = !usePercentageROI;

            if(!usePercentageROI)
            {
                // Inverse of getDecoderROI: with FOV {0, 720, 280, 1000}, pixel left 72 and right
                // 648 give left 10 and width 90 - 10 = 80.
                this.cameraConnector.cameraFOV = getCameraFOV();

                float cameraFOVWidth = cameraConnector.cameraFOV[1] - cameraConnector.cameraFOV[0];
                float cameraFOVHeight = cameraConnector.cameraFOV[3] - cameraConnector.cameraFOV[2];

                this.RECT_ROI.left = Math.round(((float)cameraConnector.param_RECT_ROI.left-cameraConnector.cameraFOV[0])/cameraFOVWidth*100);
                // Subtracting the rounded left makes right a width in percent, matching how
                // param_RECT_ROI_p is read everywhere.
                this.RECT_ROI.right = Math.round(((float)cameraConnector.param_RECT_ROI.right-cameraConnector.cameraFOV[0])/cameraFOVWidth*100)-RECT_ROI.left;

                this.RECT_ROI.top = Math.round(((float)cameraConnector.param_RECT_ROI.top-cameraConnector.cameraFOV[2])/cameraFOVHeight*100);
                this.RECT_ROI.bottom = Math.round(((float)cameraConnector.param_RECT_ROI.bottom-cameraConnector.cameraFOV[2])/cameraFOVHeight*100)-RECT_ROI.top;
            }

            // Copied so the next setDecoderROI, which edits RECT_ROI in place, cannot change the
            // stored percentages.
            this.cameraConnector.param_RECT_ROI_p = new Rect(RECT_ROI);
        }

        // Runs in both modes, so the decoder always gets the current ROI projected onto the view.
        setAutoRect();
    }

    /**
     * Rewrites a percentage rectangle (left, top, width, height) for the display rotation; the
     * returned RectF also holds left, top, width, height in its four fields.
     */
    private RectF mapROI_toTopLeft(float left, float top, float width, float height)
    {
        int rotation = getRotationFromWindowManager();
        int topLeftIndex = 0;
        // ROTATION_0 selects row 1, ROTATION_270 row 2, and every other rotation row 0; only
        // column 0 of the chosen row is returned.
        switch (rotation)
        {
            case Surface.ROTATION_0:
                topLeftIndex = 1;
                break;
            case Surface.ROTATION_270:
                topLeftIndex = 2;
                break;
            default:
                topLeftIndex = 0;
                break;
        }

        // Example with left 10, top 20, width 30, height 40: row 1 gives (20, 60, 40, 30), axes
        // swapped; row 2 gives (60, 40, 30, 40), a half-turn; row 0 returns the input.
        RectF[][] rectMap = new RectF[][]
                {
                        {
                                new RectF(left, top, width, height),
                                new RectF(100 - top - height, left, height, width),
                                new RectF(100 - left - width, 100 - top - height, width, height),
                        },
                        {
                                new RectF(top, 100 - left - width, height, width),
                                new RectF(left, top, width, height),
                                new RectF(100 - top - height, 100 - left - width, height, width),
                        },
                        {
                                new RectF(100 - left - width, 100 - top - height, width, height),
                                new RectF(top, 100 - left - width, height, width),
                                new RectF(left, top, width, height),
                        },
                };

        return rectMap[topLeftIndex][0];
    }

    /**
     * Returns the part of the camera frame, in camera-resolution pixels, left visible once the
     * preview is scaled to fill the container and its overflow is cropped equally on both sides.
     */
    private Rect measureViews()
    {
        float rlCameraContainerWidth;
        float rlCameraContainerHeight;

        // Without a container the whole display size is used.
        if (rlCameraContainer == null)
        {
            Point windowSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

            rlCameraContainerWidth = windowSize.x;
            rlCameraContainerHeight = windowSize.y;
        }
        else {
            rlCameraContainerWidth = rlCameraContainer.getWidth();
            rlCameraContainerHeight = rlCameraContainer.getHeight();
        }

        // A container not laid out yet gives 0/0, which is NaN; every comparison below is then
        // false and the whole frame is returned.
        float rlCameraContainerAspectRatio = rlCameraContainerWidth / rlCameraContainerHeight;
        float cameraPreviewAspectRatio = cameraConnector.cameraResolution.x / (float) cameraConnector.cameraResolution.y;

        Rect viewProperties = new Rect(0, 0, cameraConnector.cameraResolution.x, cameraConnector.cameraResolution.y);

        // Exact float comparison; equal ratios keep the full frame.
        if(rlCameraContainerAspectRatio != cameraPreviewAspectRatio)
        {
            if(rlCameraContainerAspectRatio > cameraPreviewAspectRatio)
            {
                // bind by width

                float croppedCameraPreviewHeight =  rlCameraContainerWidth/cameraConnector.cameraResolution.x * cameraConnector.cameraResolution.y;
                // Example: container 1080x1080 with resolution 720x1280 gives a scaled height of
                // 1920 and a proportion of 0.4375, so top 280 and bottom 1000.
                float croppedProportion = (croppedCameraPreviewHeight - rlCameraContainerHeight) / croppedCameraPreviewHeight;

                viewProperties.left = 0;
                viewProperties.top = Math.round((croppedProportion / 2.0f) * cameraConnector.cameraResolution.y);

                viewProperties.right = cameraConnector.cameraResolution.x;
                viewProperties.bottom = Math.round(viewProperties.top + (1.0f-croppedProportion) * cameraConnector.cameraResolution.y);
            }
            else if(rlCameraContainerAspectRatio < cameraPreviewAspectRatio)
            {
                // bind by height
                float croppedCameraPreviewWidth =  rlCameraContainerHeight/cameraConnector.cameraResolution.y * cameraConnector.cameraResolution.x;
                // Example: container 1080x1920 with resolution 1280x720 gives a scaled width of
                // about 3413 and a proportion of 0.6836, so left 438 and right 843.
                float croppedProportion = (croppedCameraPreviewWidth - rlCameraContainerWidth) / croppedCameraPreviewWidth;

                viewProperties.left = Math.round((croppedProportion / 2.0f) * cameraConnector.cameraResolution.x);
                viewProperties.top = 0;

                viewProperties.right = Math.round(viewProperties.left + (1.0f-croppedProportion) * cameraConnector.cameraResolution.x);
                viewProperties.bottom = cameraConnector.cameraResolution.y;
            }
        }

        return viewProperties;
    }

    /**
     * Same order as getDecoderROI: {left, right, top, bottom}.
     */
    public int[] getCameraFOV()
    {
        Rect viewProperties = measureViews();
        return new int[] { viewProperties.left, viewProperties.right, viewProperties.top, viewProperties.bottom };
    }

    /**
     * Applies decoder defaults once: a scanning direction, a full scanning rectangle for every
     * mask, an SDK reset through the command bridge, one decoder parameter, and result type 2.
     */
    public void initDecoder()
    {
        BarcodeScanner.MWBsetDirection(3);
        // full scanning rectangle for every code mask
        BarcodeScanner.MWBsetScanningRect(256, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(8, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(512, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(128, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(64, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1024, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2048, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4096, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(8192, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16384, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32768, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(65536, cameraConnector.RECT_FULL);

        cameraConnector.commandBridge.resetSDK(false);

        BarcodeScanner.MWBsetParam(4, 16, 0);
        // decode parses raw results only while MWBgetResultType() returns 2, so this value must
        // match that check.
        BarcodeScanner.MWBsetResultType(2);

    }

    /**
     * No effect until startScannerView has built the view tree. Off stops decoding and removes the
     * overlay; on lets decode start threads again and puts the overlay back on the surface.
     */
    public void turnDecoder_ON_OFF(boolean ON_OFF)
    {
        if(rlFullScreen == null) return;

        if(!ON_OFF)
        {
            cameraConnector.state = CameraConnector.State.STOPPED;
            cameraConnector.mwOverlay.setPaused(cameraConnector.mContext, true);

            // The overlay is removed only if it is attached.
            if (cameraConnector.mwOverlay.isAttached() && cameraConnector.state == CameraConnector.State.STOPPED)
            {
                cameraConnector.mwOverlay.removeOverlay();
            }

        }
        else
        {

            cameraConnector.state = CameraConnector.State.PREVIEW;
            cameraConnector.mwOverlay.setPaused(cameraConnector.mContext, false);
            if (!cameraConnector.mwOverlay.isAttached() && cameraConnector.state != CameraConnector.State.STOPPED)
            {
                cameraConnector.mwOverlay.addOverlay(cameraConnector.mContext, surfaceView);
            }

            // In OM_CMB mode the viewfinder is drawn into the inflated overlay layout instead of
            // onto the surface.
            if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null)
                cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);
        }
    }

    /**
     * Toggles only when the requested state differs, so repeating the same value does nothing.
     */
    public void turnFlash_ON_OFF(boolean ON_OFF)
    {
        if(flashOn != ON_OFF) toggleFlash();
    }

    public void closeScanner()
    {
        stopScanner();
    }

    /**
     * Decodes an encoded image on the caller's thread and makes exactly one foundImageBarcode call
     * per image, with an empty list and zero time when the image cannot be read.
     */
    public void scanImage(byte[] imageBuffer, int length)
    {
        ImageInfo imageinfo = byteArrayToGrayscale(imageBuffer, length);
        byte[] rawResult = null;

        if(imageinfo != null)
        {
            if (imageinfo.getPixels() != null) {
                theLastFrame = imageinfo.getPixels();
                theLastFrameWidth = imageinfo.getWidth();
                theLastFrameHeight = imageinfo.getHeight();
                // Still images are recorded with a fixed ROTATION_90 rather than the display's
                // rotation.
                theLastFrameOrientation = Surface.ROTATION_90;
            }

            // Still images ignore the ROI; these full rectangles stay until setAutoRect runs
            // again.
            for(int mask : this.masks)
            {
                BarcodeScanner.MWBsetScanningRect(mask, 0, 0, 100, 100);
            }

            int decodeTime = 0;

            // For a single code, effort levels 1 to 5 are tried until one returns a result;
            // decodeTime covers only the last attempt. Several codes get a single pass at level 4.
            if(cameraConnector.param_numberOfCodes <= 1)
            {
                for(int i = 1; i<= 5; i++)
                {
                    BarcodeScanner.MWBsetLevel(i);
                    long start = System.currentTimeMillis();
                    rawResult = BarcodeScanner.MWBscanGrayscaleImage(imageinfo.getPixels(),
                            imageinfo.getWidth(), imageinfo.getHeight());
                    decodeTime = (int) (System.currentTimeMillis() - start);

                    if(rawResult != null) break;
                }
            }
            else
            {
                BarcodeScanner.MWBsetLevel(4);
                long start = System.currentTimeMillis();
                rawResult = BarcodeScanner.MWBscanGrayscaleImage(imageinfo.getPixels(),
                        imageinfo.getWidth(), imageinfo.getHeight());
                decodeTime = (int) (System.currentTimeMillis() - start);
            }

            // The level is a global decoder setting, so the configured effort is put back for live
            // scanning.
            BarcodeScanner.MWBsetLevel(cameraConnector.param_effortLevel);

            if(rawResult != null)
            {
                BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(rawResult);
                // A non-null result with zero codes is reported like a failure, with an empty
                // list.
                if (mwResults.count > 0)
                {
                    if(imageinfo.getPixels() != null)
                    {
                        // Kept so getLastDecodedFrame can return the image the code was found in.
                        theLastDFrame = imageinfo.getPixels();
                        theLastDFrameWidth = imageinfo.getWidth();
                        theLastDFrameHeight = imageinfo.getHeight();
                        theLastDFrameOrientation = Surface.ROTATION_90;
                    }

                    ArrayList<BarcodeScanner.MWResult> resultArray = new ArrayList<>();

                    for(int i=0; i<mwResults.count; i++)
                    {
                        resultArray.add(mwResults.getResult(i));
                    }

                    cameraConnector.foundImageBarcode(resultArray, decodeTime);
                }
                else
                {
                    cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>(), decodeTime);
                }
            }
            else
            {
                cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>(), decodeTime);
            }
        }
        else
        {
            cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>(), 0);
        }
    }

    /**
     * Returns null when the length does not match the array, the bounds cannot be read, or
     * decoding fails; otherwise one grey byte per pixel at the downsampled size.
     */
    private ImageInfo byteArrayToGrayscale(byte[] imgBytes, int length)
    {

        if(imgBytes.length != length) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the width and height, without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imgBytes, 0, length, options);

        int sampleSize = 1;
        int stretch_width = 0, stretch_height = 0;

        if (options.outHeight > 0 && options.outWidth > 0)
        {

            stretch_width = options.outWidth;
            stretch_height = options.outHeight;

            // Example: 8000x6000 becomes 4000x3000 with sample size 2, still too wide, then
            // 2000x1500 with sample size 4.
            while (stretch_height > MAX_IMAGE_SIZE || stretch_width > MAX_IMAGE_SIZE)
            {
                stretch_width /= 2;
                stretch_height /= 2;
                sampleSize *= 2;
            }
        } else {
            return null;
        }
        options.inJustDecodeBounds = false;
        // The loop only doubles sampleSize, so it stays a power of two.
        options.inSampleSize = sampleSize;

        Bitmap bitmap = null;
        bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, length, options);

        if (bitmap == null) return null;

        // Drawing onto an ARGB_8888 bitmap of the computed size lets the pixels be read as packed
        // ints whatever config the decoded bitmap has.
        Bitmap bmpGrayscale = Bitmap.createBitmap(stretch_width, stretch_height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        c.drawBitmap(bitmap, 0, 0, paint);

        int argbPixels[] = new int[stretch_width * stretch_height];
        bmpGrayscale.getPixels(argbPixels, 0, stretch_width, 0, 0, stretch_width, stretch_height);

        ImageInfo imageInfo = new ImageInfo(stretch_width, stretch_height);

        int i = 0;
        int grey;

        for (int argb : argbPixels)
        {

            // Luma weights 0.299, 0.587 and 0.114 on red, green and blue; pure red 255 gives 76.
            grey = (int)(((argb >> 16) & 0x0ff) * 0.299d + ((argb >> 8) & 0x0ff)
                    * 0.587d + (argb & 0x0ff) * 0.114d);

            // Clamping keeps the value in 0..255; the byte cast then stores values above 127 as
            // negative bytes, the usual unsigned-grey layout.
            if (grey < 0) grey = 0;
            if (grey > 255) grey = 255;

            imageInfo.getPixels()[i] = (byte) grey;
            i++;
        }

        // Both bitmaps are recycled right away to free their pixel memory, since only the grey
        // bytes are kept.
        bmpGrayscale.recycle();
        bitmap.recycle();
        return imageInfo;

    }

    /**
     * Every decoder mask that scanning rectangles are pushed to; setAutoRect and scanImage loop
     * over it.
     */
    private final int[] masks = { 32, 256, 8, 512, 128, 2, 16, 64, 1, 4,
            1024, 2048, 4096, 8192, 16384, 32768, 65536
    };

    /**
     * Turns ROI percentages of the visible area into percentages of the whole texture view, which
     * is larger than the scroll viewport and centred in it. Does nothing before the view tree
     * exists.
     */
    public void setAutoRect()
    {
        if (rlFullScreen == null) return;

        // Example: surface 1080x2400 in a 1080x1920 viewport gives offsetY 0.1 and scaleY 0.8, so
        // a visible top of 25 percent becomes 10 + 0.8 * 25 = 30 percent of the surface.
        float offsetX = (surfaceView.getWidth()-scrollView.getWidth())/2.0f/surfaceView.getWidth();
        float offsetY = (surfaceView.getHeight()-scrollView.getHeight())/2.0f/surfaceView.getHeight();

        float scaleX = scrollView.getWidth()/(float)surfaceView.getWidth();
        float scaleY = scrollView.getHeight()/(float)surfaceView.getHeight();

        // For a view taller than wide, the x and y offsets and scales are exchanged so they line
        // up with the rectangle's swapped axes.
        if(surfaceView.getWidth()<surfaceView.getHeight())
        {
            float temp = offsetX;
            offsetX = offsetY;
            offsetY = temp;

            temp = scaleX;
            scaleX = scaleY;
            scaleY = temp;
        }

        // The stored percentages pass left, top, width, height, matching the parameter order.
        RectF ROI_topLeftMapped = mapROI_toTopLeft(cameraConnector.param_RECT_ROI_p.left, cameraConnector.param_RECT_ROI_p.top,
                cameraConnector.param_RECT_ROI_p.right, cameraConnector.param_RECT_ROI_p.bottom);

        RECT_ROI = new Rect(Math.round(ROI_topLeftMapped.left), Math.round(ROI_topLeftMapped.top),
                Math.round(ROI_topLeftMapped.right), Math.round(ROI_topLeftMapped.bottom));

        // The same rectangle is set for every mask, so no code type keeps the full frame.
        for(int i = 0; i<masks.length; i ++)
        {
            BarcodeScanner.MWBsetScanningRect(masks[i], (offsetX + RECT_ROI.left/100.f*(surfaceView.getWidth()*scaleX)/surfaceView.getWidth())*100,
                    (offsetY + RECT_ROI.top/100.f*(surfaceView.getHeight()*scaleY)/surfaceView.getHeight())*100,
                    RECT_ROI.right/100.f*(surfaceView.getWidth()*scaleX)/surfaceView.getWidth()*100,
                    RECT_ROI.bottom/100.f*(surfaceView.getWidth()*scaleY)/surfaceView.getWidth()*100);
        }

        // A target rectangle is set only when target decoding is on and either a position or size
        // is non-zero or centering is off; otherwise the target is cleared to zeros.
        if(cameraConnector.param_targetDecodingEnabled && (cameraConnector.param_targetDecodingLeftPosition != 0 || cameraConnector.param_targetDecodingTopPosition != 0 || cameraConnector.param_targetDecodingWidth != 0 || cameraConnector.param_targetDecodingHeight != 0 || !cameraConnector.param_targetDecodingUseCentering))
        {
            // When centering is off these defaults give a 1x1 percent target at the centre; with
            // centering the params supply centre and size.
            float centerX = 50;
            float centerY = 50;
            float width = 1;
            float height = 1;

            if(cameraConnector.param_targetDecodingUseCentering)
            {
                centerX = cameraConnector.param_targetDecodingLeftPosition;
                centerY = cameraConnector.param_targetDecodingTopPosition;
                width = cameraConnector.param_targetDecodingWidth;
                height = cameraConnector.param_targetDecodingHeight;
            }

            // Example: centre 5 and width 20 give tLeft -5, so width shrinks to 15 and left is
            // passed as 0; centre 95 gives tLeft 85 and width 100 - 85 = 15.
            float tLeft = centerX - width/2;
            float tTop = centerY - height/2;

            if(tLeft < 0)
            {
                width += tLeft;
            }
            else if((tLeft + width) > 100)
            {
                width = 100 - tLeft;
            }

            if(tTop < 0)
            {
                height += tTop;
            }
            else if((tTop + height) > 100)
            {
                height = 100 - tTop;
            }

            ROI_topLeftMapped = mapROI_toTopLeft((tLeft < 0) ? 0 : tLeft, (tTop < 0) ? 0 : tTop, width, height);

            BarcodeScanner.MWBsetTargetRect((offsetX + ROI_topLeftMapped.left/100.f*(surfaceView.getWidth()*scaleX)/surfaceView.getWidth())*100,
                    (offsetY + ROI_topLeftMapped.top/100.f*(surfaceView.getHeight()*scaleY)/surfaceView.getHeight())*100,
                    ROI_topLeftMapped.right/100.f*(surfaceView.getWidth()*scaleX)/surfaceView.getWidth()*100,
                    ROI_topLeftMapped.bottom/100.f*(surfaceView.getWidth()*scaleY)/surfaceView.getWidth()*100);
        }
        else {
            BarcodeScanner.MWBsetTargetRect(0,0,0,0);
        }
    }

    /**
     * Used only to read the default display's rotation.
     */
    private final WindowManager windowManager;

    /**
     * Applies zoom step 0, 1 or 2 from the connector; without both configured levels the steps
     * default to 150 and 300. A step value below 100 leaves the zoom unchanged, and other
     * zoomLevel values do nothing.
     */
    public void updateZoom(boolean smooth_zoom) {
        if (cameraConnector.param_ZoomLevel1 != 0 && cameraConnector.param_ZoomLevel2 != 0) {
            cameraConnector.updateZoomLevels();
        } else {
            cameraConnector.firstZoom = 150;
            cameraConnector.secondZoom = 300;
        }

        switch (cameraConnector.zoomLevel) {
            case 0:
                cameraConnector.solvilioCameraManager.setZoom(100, smooth_zoom);

                // Step 2 shows the zoom-out icon, the others the zoom icon.
                if (zoomButton != null) zoomButton.setImageResource(R.drawable.zoom);

                break;
            case 1:
                if (cameraConnector.firstZoom >= 100)
                    cameraConnector.solvilioCameraManager.setZoom(cameraConnector.firstZoom, smooth_zoom);

                if (zoomButton != null) zoomButton.setImageResource(R.drawable.zoom);
                break;
            case 2:
                if (cameraConnector.secondZoom >= 100)
                    cameraConnector.solvilioCameraManager.setZoom(cameraConnector.secondZoom, smooth_zoom);

                if (zoomButton != null) zoomButton.setImageResource(R.drawable.zoom_out);
                break;
        }
    }

    /**
     * Cycles the zoom step, wrapping to DEFAULT_CAMERA_ZOOM after CAMERA_ZOOM_MAX, and applies it
     * with smoothing.
     */
    private void toggleZoom() {
        cameraConnector.zoomLevel++;

        if (cameraConnector.zoomLevel > CommonData.CAMERA_ZOOM_MAX)
            cameraConnector.zoomLevel = CommonData.DEFAULT_CAMERA_ZOOM;

        updateZoom(true);
    }

    /**
     * With a torch, the button icon, torch and param_lightInternalEnable all follow flashOn;
     * without one the button is hidden and the param forced off.
     */
    private void updateFlash()
    {
        if (cameraConnector.solvilioCameraManager.isTorchAvailable()) {
            if (flashButton != null) {
                if (flashOn) flashButton.setImageResource(R.drawable.flashbuttonon);
                else flashButton.setImageResource(R.drawable.flashbuttonoff);
                flashButton.postInvalidate();
            }

            cameraConnector.solvilioCameraManager.setTorch(flashOn);

            cameraConnector.param_lightInternalEnable = flashOn;
        } else {
            if (flashButton != null) flashButton.setVisibility(View.GONE);

            cameraConnector.param_lightInternalEnable = false;
        }
    }

    private void toggleFlash() {
        flashOn = !flashOn;

        updateFlash();
    }

    /**
     * The first call builds rlFullScreen, a ScrollView viewport, the surface container, texture
     * view, spinner and controls; the camera opens later from onSurfaceTextureAvailable. Later
     * calls reuse the tree and open the camera directly with initCamera(false).
     */
    private void startScannerView() {
        if(ContextCompat.checkSelfPermission(cameraConnector.mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraConnector.mwOverlay.setPaused(cameraConnector.mContext, false);

            ((Activity) cameraConnector.mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // rlFullScreen being null marks the first build; resetScannerViews sets it
                    // back to null.
                    if (rlFullScreen == null) {

                        rlFullScreen = new RelativeLayout(cameraConnector.mContext);
                        rlCameraContainer.addView(rlFullScreen);

                        if (rlSurfaceContainer == null) {
                            rlSurfaceContainer = new RelativeLayout(cameraConnector.mContext);
                        }

                        if (scrollView == null) {
                            scrollView = new ScrollView(cameraConnector.mContext);

                            // The ScrollView is only a clipping viewport; its touch listener
                            // consumes every touch so the user cannot scroll it, and
                            // resizeScannerViewUI positions it with scrollTo.
                            scrollView.setClipToPadding(true);
                            scrollView.setFillViewport(true);
                            scrollView.setVerticalScrollBarEnabled(false);
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });

                            scrollView.addView(rlSurfaceContainer);

                            rlFullScreen.addView(scrollView);
                        }

                        if (surfaceView == null) {
                            surfaceView = new AutoFitTextureView(cameraConnector.mContext);
                            // This object gets the surface callbacks, so the camera opens once the
                            // texture is ready.
                            surfaceView.setSurfaceTextureListener(PartialView.this);

                            rlSurfaceContainer.addView(surfaceView);
                        }

                        // Spinner shown until the handler's first message hides it.
                        if (pBar == null) {
                            pBar = new ProgressBar(cameraConnector.mContext);

                            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                            pBar.setLayoutParams(progressParams);
                            pBar.setVisibility(View.VISIBLE);

                            rlFullScreen.addView(pBar);
                            rlFullScreen.bringChildToFront(pBar);
                        }

                        // Legacy mode builds the buttons in code; the other modes inflate a layout
                        // that contains them.
                        if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                            if (cameraConnector.param_showFlash) {
                                int flashButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

                                flashButton = new ImageButton(cameraConnector.mContext);

                                RelativeLayout.LayoutParams flashParams = new RelativeLayout.LayoutParams(flashButtonWidth, flashButtonWidth);

                                flashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                flashButton.setImageResource(R.drawable.flashbuttonoff);
                                flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                flashButton.setBackgroundColor(Color.TRANSPARENT);

                                if (flashButton != null) {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }

                                rlSurfaceContainer.addView(flashButton, flashParams);
                                rlSurfaceContainer.bringChildToFront(flashButton);
                            }

                            if (cameraConnector.param_showZoom) {
                                int zoomButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

                                zoomButton = new ImageButton(cameraConnector.mContext);

                                RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(zoomButtonWidth, zoomButtonWidth);

                                zoomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                zoomButton.setImageResource(R.drawable.zoom);
                                zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                zoomButton.setBackgroundColor(Color.TRANSPARENT);

                                if (zoomButton != null) {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleZoom();
                                        }
                                    });
                                }

                                rlSurfaceContainer.addView(zoomButton, zoomParams);
                                rlSurfaceContainer.bringChildToFront(zoomButton);
                            }

                            // Shares the top-right anchor with the flash button;
                            // resizeScannerViewUI moves it down to the bottom of the visible area
                            // through its top margin.
                            if(cameraConnector.param_showClose || cameraConnector.scanInFullScreen)
                            {
                                int closeButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);
                                closeButton = new ImageButton(cameraConnector.mContext);

                                RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButtonWidth, closeButtonWidth);

                                closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                closeButton.setImageResource(R.drawable.close_scanner);
                                closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                closeButton.setBackgroundColor(Color.TRANSPARENT);

                                rlSurfaceContainer.addView(closeButton, closeButtonParams);
                                rlSurfaceContainer.bringChildToFront(closeButton);
                            }
                        }
                        else
                        {
                            // The overlay is detached from any earlier parent before a new one is
                            // inflated.
                            if(overlayView != null && overlayView.getParent() != null)
                            {
                                ((ViewGroup)(overlayView.getParent())).removeView(overlayView);
                            }

                            overlayView =  (RelativeLayout) ((Activity) cameraConnector.mContext).getLayoutInflater().inflate(cameraConnector.scanInFullScreen ?
                                    R.layout.cmb_scanner_view :
                                    R.layout.cmb_scanner_partial_view, null);
                            rlSurfaceContainer.addView(overlayView);
                            rlSurfaceContainer.bringChildToFront(overlayView);

                            // Controls are looked up by tag in the inflated layout; a tag the
                            // layout lacks gives null, hence the checks below.
                            zoomButton = (ImageButton) overlayView.findViewWithTag("1110");
                            flashButton = (ImageButton) overlayView.findViewWithTag("1111");
                            closeButton = (ImageButton) overlayView.findViewWithTag("1112");
                            pbProgress = (ProgressBar) overlayView.findViewWithTag("1116");

                            if(zoomButton != null)
                            {
                                if (!cameraConnector.param_showZoom)
                                {
                                    zoomButton.setVisibility(View.GONE);
                                }
                                else
                                {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleZoom();
                                        }
                                    });
                                }
                            }

                            if(flashButton != null)
                            {
                                if(!cameraConnector.param_showFlash)
                                {
                                    flashButton.setVisibility(View.GONE);
                                }
                                else
                                {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }
                            }


                            // The close button stays visible when param_showClose or
                            // scanInFullScreen is set.
                            if(closeButton != null && !cameraConnector.param_showClose && !cameraConnector.scanInFullScreen)
                            {
                                closeButton.setVisibility(View.GONE);
                            }
                        }

                        // A soft trigger set through setSoftTrigger is moved from any old parent
                        // and placed top-centre at 70dp; resizeScannerViewUI then pushes it near
                        // the bottom.
                        if(softButton != null)
                        {
                            if(softButton.getParent() != null) ((RelativeLayout) softButton.getParent()).removeView(softButton);
                            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics);
                            RelativeLayout.LayoutParams softButtonParams = new RelativeLayout.LayoutParams(width, width);

                            softButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            softButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                            rlSurfaceContainer.addView(softButton, softButtonParams);
                            rlSurfaceContainer.bringChildToFront(softButton);
                        }

                        resizeScannerViewUI();

                        rlFullScreen.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Reuse path: spinner on and surface hidden until the handler's first
                        // message shows it again.
                        resizeScannerViewUI();
                        pBar.setVisibility(View.VISIBLE);
                        rlSurfaceContainer.setVisibility(View.INVISIBLE);

                        // Camera modes 1 and 2 keep the preview hidden unless
                        // param_showPreviewAlways is set.
                        if(cameraConnector.param_cameraMode == 1 || cameraConnector.param_cameraMode == 2)
                        {
                            if(!cameraConnector.param_showPreviewAlways) rlFullScreen.setVisibility(View.GONE);
                            else rlFullScreen.setVisibility(View.VISIBLE);
                        }
                        else rlFullScreen.setVisibility(View.VISIBLE);

                        initCamera(false);
                    }

                    // Removed again in stopScanner.
                    rlCameraContainer.addOnLayoutChangeListener(contentLayoutChangeListener);
                }
            });
        }
    }

    /**
     * Sizes the preview to fill the container at the display's aspect ratio and centres it in the
     * ScrollView. Example: container 1080x1500 on a 1080x2400 display gives a 1080x2400 preview
     * scrolled to (0, 450).
     */
    private void resizeScannerViewUI(){
        ((Activity)cameraConnector.mContext).runOnUiThread(new Runnable() {
            public void run() {
                if(rlFullScreen == null || rlCameraContainer == null) return;

                Point windowSize = new Point();

                Display display = rlCameraContainer.getDisplay();
                // Returns when the container is not attached to a display.
                if(display == null) return;
                display.getSize(windowSize);

                double rootLayoutWidth = rlCameraContainer.getMeasuredWidth();
                double rootLayoutHeight = rlCameraContainer.getMeasuredHeight();

                // The ratio comes from the display size, not from the camera resolution.
                double cameraPreviewAspectRatio = windowSize.y / (float) windowSize.x;

                float cameraPreviewWidth, cameraPreviewHeight;

                double cameraPreviewScaledHeight = rootLayoutWidth * cameraPreviewAspectRatio;

                if (cameraPreviewScaledHeight >= rootLayoutHeight)
                {
                    cameraPreviewWidth = Math.round(rootLayoutWidth);
                    cameraPreviewHeight = Math.round(cameraPreviewScaledHeight);
                }
                else
                {
                    // Example: a 2400x1080 display (ratio 0.45) in a 1500x1080 container gives a
                    // scaled height of 675 < 1080, so the preview is 2400x1080 scrolled to (450,
                    // 0).
                    cameraPreviewWidth = Math.round(rootLayoutHeight / cameraPreviewAspectRatio);
                    cameraPreviewHeight = Math.round(rootLayoutHeight);
                }

                RelativeLayout.LayoutParams scrollViewLayoutParamsVP = new RelativeLayout.LayoutParams((int)Math.round(rootLayoutWidth),(int)Math.round(rootLayoutHeight));

                scrollView.setLayoutParams(scrollViewLayoutParamsVP);

                rlFullScreen.setLayoutParams(scrollViewLayoutParamsVP);

                // FrameLayout params because the surface container's parent is the ScrollView, a
                // FrameLayout subclass.
                FrameLayout.LayoutParams cameraPreviewViewLayoutParams = new FrameLayout.LayoutParams(Math.round(cameraPreviewWidth), Math.round(cameraPreviewHeight));

                rlSurfaceContainer.setLayoutParams(cameraPreviewViewLayoutParams);

                RelativeLayout.LayoutParams autofittextureViewLayoutParams = new RelativeLayout.LayoutParams(Math.round(cameraPreviewWidth), Math.round(cameraPreviewHeight));

                surfaceView.setLayoutParams(autofittextureViewLayoutParams);

                if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                    if (cameraConnector.param_showFlash && flashButton != null) {
                        RelativeLayout.LayoutParams flashLayoutParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();

                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

                        // Margins add the hidden overflow so the buttons land inside the visible
                        // part: with a 2400 preview in a 1500 container the top margin is 450 plus
                        // 6dp.
                        flashLayoutParams.topMargin = (int) (cameraPreviewHeight / 2.0f - rootLayoutHeight / 2.0) + margin;
                        flashLayoutParams.rightMargin = (int) ((cameraPreviewWidth - rootLayoutWidth) / 2.0) + margin;
                        flashButton.setLayoutParams(flashLayoutParams);
                    }

                    if (cameraConnector.param_showZoom && zoomButton != null) {
                        RelativeLayout.LayoutParams zoomLayoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();

                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

                        zoomLayoutParams.topMargin = (int) ((cameraPreviewHeight - rootLayoutHeight) / 2.0) + margin;
                        zoomLayoutParams.leftMargin = (int) ((cameraPreviewWidth - rootLayoutWidth) / 2.0) + margin;
                        zoomButton.setLayoutParams(zoomLayoutParams);
                    }

                    if((cameraConnector.param_showClose || cameraConnector.scanInFullScreen) && closeButton != null) {
                        RelativeLayout.LayoutParams closeLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

                        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

                        // Hidden top plus visible height, less the button size and margin, puts
                        // the close button at the bottom of the visible area.
                        closeLayoutParams.topMargin = (int) ((cameraPreviewHeight - rootLayoutHeight) / 2.0 + rootLayoutHeight) - closeLayoutParams.width - margin;
                        closeLayoutParams.rightMargin = (int) ((cameraPreviewWidth - rootLayoutWidth) / 2.0) + margin;
                        closeButton.setLayoutParams(closeLayoutParams);
                    }
                }
                else
                {
                    if(overlayView != null)
                    {
                        RelativeLayout.LayoutParams overlayLayoutParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        overlayLayoutParams.height = (int) rootLayoutHeight;
                        overlayLayoutParams.width = (int) rootLayoutWidth;
                        overlayLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        overlayView.setLayoutParams(overlayLayoutParams);
                    }
                }

                if(softButton != null)
                {
                    RelativeLayout.LayoutParams softTriggerParams = (RelativeLayout.LayoutParams) softButton.getLayoutParams();

                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);

                    // Places the soft trigger 80dp above the visible bottom, then 6dp lower by the
                    // margin.
                    softTriggerParams.topMargin = (int) ((cameraPreviewHeight - rootLayoutHeight) / 2.0 + margin + rootLayoutHeight - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, displayMetrics));

                    softButton.setLayoutParams(softTriggerParams);
                }

                // Copies the sizes into locals the inner Runnable can capture.
                float finalCameraPreviewWidth = cameraPreviewWidth;
                float finalCameraPreviewHeight = cameraPreviewHeight;

                // Posted to the UI thread's looper so it runs after the current message, once the
                // new layout params are set; setAutoRect reads the resulting view sizes.
                new Handler().postDelayed(new Runnable() {
                    public void run()
                    {
                        ((Activity)cameraConnector.mContext).runOnUiThread(new Runnable() {
                            public void run()
                            {

                                if(rlFullScreen == null) return;

                                setAutoRect();

                                scrollView.scrollTo((int) (finalCameraPreviewWidth / 2.0f - rootLayoutWidth / 2.0),
                                        (int) (finalCameraPreviewHeight / 2.0f - rootLayoutHeight / 2.0));

                                // The overlay is detached and attached again so it matches the
                                // resized surface.
                                cameraConnector.mwOverlay.removeOverlay();
                                cameraConnector.mwOverlay.addOverlay(cameraConnector.mContext, surfaceView);

                                if(MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null)
                                    cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);

                                cameraConnector.mwOverlay.setPaused(cameraConnector.mContext, false);

                                rlFullScreen.requestLayout();
                            }
                        });
                    }
                }, 1);
            }
        });
    }

    /**
     * The surface is ready, so the camera driver is opened with create set to true.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        ((Activity)cameraConnector.mContext).runOnUiThread(new Runnable() {
            public void run() {
                if ((cameraConnector.param_cameraMode == 1 || cameraConnector.param_cameraMode == 2) && !cameraConnector.param_showPreviewAlways)
                {
                    rlFullScreen.setVisibility(View.GONE);
                }

                initCamera(true);
            }
        });
    }

    /**
     * Only the Camera2 manager needs the new size; the legacy manager is handled by the layout
     * listener.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        ((Activity)cameraConnector.mContext).runOnUiThread(new Runnable() {
            public void run() {
                if(cameraConnector.solvilioCameraManager instanceof Camera2SolvilioCameraManager)
                    ((Camera2SolvilioCameraManager) cameraConnector.solvilioCameraManager).updateSizeChange((Activity) cameraConnector.mContext, surfaceView);
            }
        });
    }

    /**
     * Returning false tells the TextureView not to release the texture; it is released here 200 ms
     * later.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(surfaceTexture != null)
                {
                    surfaceTexture.release();
                }
            }
        }, 200);

        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }

    /**
     * Renders the last frame through the camera manager; any exception gives null.
     */
    public Bitmap getLastFrame()
    {
        if(theLastFrame != null)
        {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastFrame, theLastFrameWidth, theLastFrameHeight);
            } catch (Exception e) {
                return null;
            }
        }
        else return null;
    }

    public android.graphics.Bitmap getLastDecodedFrame()
    {
        if(theLastDFrame != null)
        {
            try {
                return cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(theLastDFrame, theLastDFrameWidth, theLastDFrameHeight);
            } catch (Exception e) {
                return null;
            }
        }
        else
        {
            return getLastFrame();
        }
    }

    /**
     * Runs on the handler's thread. Records the frame, then starts a worker only while fewer than
     * param_maxThreads are running and state is not STOPPED; otherwise the frame is not scanned.
     */
    private void decode(byte[] data, int width, int height)
    {
        // The cap is written back into the connector's setting, so a larger value is replaced for
        // good.
        if(cameraConnector.param_maxThreads > cameraConnector.MAX_THREADS) cameraConnector.param_maxThreads = cameraConnector.MAX_THREADS;

        if(data != null)
        {
            theLastFrame = data;
            theLastFrameWidth = width;
            theLastFrameHeight = height;

            if(rlCameraContainer != null)
            {
                Display display = rlCameraContainer.getDisplay();
                if(display != null)
                    theLastFrameOrientation = display.getRotation();

            }
        }

        if(activeThreads.get() < cameraConnector.param_maxThreads && cameraConnector.state != CameraConnector.State.STOPPED)
        {
            // Counted before the thread starts, so frames that come in meanwhile see it.
            activeThreads.incrementAndGet();
            new Thread(new Runnable()
            {
                public void run()
                {
                    // The worker scans its own copy, and that copy is what is kept as the decoded
                    // frame.
                    byte[] frameCopy = data.clone();

                    final long start = System.currentTimeMillis();

                    final byte[] rawResult = BarcodeScanner.MWBscanGrayscaleImage(frameCopy, width, height);

                    final int decodeTime = (int) (System.currentTimeMillis() - start);

                    // If scanning stopped during the scan, the result is dropped; the counter is
                    // still decremented on this early path.
                    if(cameraConnector.state == CameraConnector.State.STOPPED)
                    {
                        activeThreads.decrementAndGet();
                        return;
                    }

                    ArrayList<BarcodeScanner.MWResult> resultArray = new ArrayList<>();

                    if (rawResult != null && BarcodeScanner.MWBgetResultType() == 2) {
                        BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(rawResult);
                        for(int i=0; i<mwResults.count; i++)
                        {
                            resultArray.add(mwResults.getResult(i));
                        }
                    }

                    if (resultArray.size() > 0) {
                        // Set by the worker at once so other running workers drop their results
                        // and no new threads start.
                        cameraConnector.state = CameraConnector.State.STOPPED;

                        if (data != null) {
                            theLastDFrame = frameCopy;
                            theLastDFrameWidth = width;
                            theLastDFrameHeight = height;

                            if(rlCameraContainer != null) {
                                Display display = rlCameraContainer.getDisplay();
                                if(display != null)
                                    theLastDFrameOrientation = display.getRotation();
                            }
                        }

                        for(BarcodeScanner.MWResult result : resultArray)
                        {
                            // Each result's bytes are passed to MWBsetDuplicate before the success
                            // message is sent.
                            BarcodeScanner.MWBsetDuplicate(result.bytes, result.bytesLength);
                        }

                        // After stopScanner nulls handler, the message has no target and is not
                        // sent.
                        Message m = Message.obtain(handler, MSG_DECODE_SUCCESS, resultArray);

                        if(m != null)
                        {
                            m.arg1 = decodeTime;

                            if(m.getTarget() != null)
                                m.sendToTarget();
                        }

                    } else {
                        if (handler != null) {
                            Message m = Message.obtain(handler, MSG_DECODE_FAILED);
                            if(m != null && m.getTarget() != null) m.sendToTarget();
                        }
                    }

                    activeThreads.decrementAndGet();
                }
            }).start();
        }
    }

    /**
     * Set on the first handled message and never reset in this class, so getFrame records a frame
     * only once.
     */
    private boolean frameRefObtained = false;

    private void getFrame(Message m, int delta)
    {
        if(frameRefObtained) return;
        frameRefObtained = true;

        if(m.obj != null)
        {
            theLastFrame = (byte[]) m.obj;
            theLastFrameWidth = m.arg1;
            theLastFrameHeight = m.arg2;

            if(rlCameraContainer != null) {
                Display display = rlCameraContainer.getDisplay();
                if(display != null)
                    theLastFrameOrientation = display.getRotation();
            }
        }
    }

    /**
     * Creates the message handler once, then either opens the driver (create true) and starts
     * preview from its open callback, or reuses the open driver and starts preview at once.
     */
    private void initCamera(boolean create) {


        if (handler == null) {
            // For every message, shows the surface and hides the spinner on the UI thread, then
            // dispatches: MSG_DECODE starts decoding and MSG_DECODE_SUCCESS reports to the
            // connector.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    ((Activity) cameraConnector.mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            if (rlSurfaceContainer != null && rlSurfaceContainer.getVisibility() == View.INVISIBLE) {
                                rlSurfaceContainer.setVisibility(View.VISIBLE);
                            }

                            if (pBar != null && pBar.getVisibility() == View.VISIBLE) {
                                pBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    getFrame(message, 1);

                    switch (message.what) {
                        case MSG_AUTOFOCUS:
                            // Autofocus messages currently do nothing in either state.
                            if (cameraConnector.state == CameraConnector.State.PREVIEW) { } else if (cameraConnector.state == CameraConnector.State.DECODING) { }
                            break;
                        case MSG_DECODE:
                            decode((byte[]) message.obj, message.arg1, message.arg2);
                            break;
                        case MSG_DECODE_SUCCESS:

                            cameraConnector.state = CameraConnector.State.STOPPED;

                            cameraConnector.foundBarcode((ArrayList<BarcodeScanner.MWResult>) message.obj, message.arg1);

                            break;
                    }

                    return false;
                }
            });
        }

        if (create) {
            try {
                // High-res asks for 1920x1080, otherwise 1280x720.
                if (cameraConnector.param_useHighRes)
                    cameraConnector.solvilioCameraManager.setDesiredPreviewSize(1920, 1080);
                else
                    cameraConnector.solvilioCameraManager.setDesiredPreviewSize(1280, 720);

                cameraConnector.solvilioCameraManager.openDriver((Activity) cameraConnector.mContext, surfaceView, new SolvilioCameraManager.CameraStateCallback() {
                    @Override
                    public void onOpened() {
                        startPreviewAndRequestFrames();
                    }

                    @Override
                    public void onFailedToOpen(RuntimeException e) {
                        displayCameraDriverErrorAndCloseDriver(e.getMessage());
                    }
                });

                // maxZoom is read from the driver only once, while it still holds -1.
                if (cameraConnector.maxZoom == -1) {
                    cameraConnector.maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();
                }

                // A maximum of 100 or less hides the zoom button; above that it shows only if
                // param_showZoom is set.
                if (cameraConnector.maxZoom <= 100) {
                    if (zoomButton != null) zoomButton.setVisibility(View.GONE);
                } else {
                    if (cameraConnector.param_showZoom) {
                        if (zoomButton != null) zoomButton.setVisibility(View.VISIBLE);
                    }
                }

                android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
                cameraConnector.cameraOrientation270 = false;

                //checking camera properties
                android.hardware.Camera.getCameraInfo(SolvilioCameraManager.USE_FRONT_CAMERA ?
                        Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);

                if (cameraInfo.orientation == 270) {
                    BarcodeScanner.MWBenableFlag(0, 24);
                    cameraConnector.cameraOrientation270 = true;
                } else {
                    BarcodeScanner.MWBenableFlag(0, 16);
                }
            } catch (RuntimeException re) {
                // Open failures show the error dialog instead of propagating.
                displayCameraDriverErrorAndCloseDriver(re.getMessage());
            }
        }
        else
        {
            if(cameraConnector.solvilioCameraManager instanceof CameraManager && ((CameraManager) cameraConnector.solvilioCameraManager).camera != null)
                ((CameraManager) cameraConnector.solvilioCameraManager)
                        .setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ?
                                Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK,
                                ((CameraManager) cameraConnector.solvilioCameraManager).camera);

            startPreviewAndRequestFrames();
        }
    }

    /**
     * Starts preview, sets state from startingState, asks for the first frame with MSG_DECODE on
     * the handler, then applies the zoom step without smoothing.
     */
    private void startPreviewAndRequestFrames()
    {
        cameraConnector.solvilioCameraManager.startPreview();
        cameraConnector.state = cameraConnector.startingState;
        cameraConnector.solvilioCameraManager.requestPreviewFrame(handler, MSG_DECODE);
        updateZoom(false);
    }

    /**
     * Modal error dialog; OK cancels the scan, tears down the views and closes the driver.
     */
    private void displayCameraDriverErrorAndCloseDriver(String errorMessage)
    {
        new AlertDialog.Builder(cameraConnector.mContext)
            .setMessage(errorMessage)
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                cameraConnector.cancelScanner();
                PartialView.this.resetScannerViews();
                cameraConnector.solvilioCameraManager.closeDriver();
                }
            })
            .create()
            .show();
    }

    /**
     * Runs on the UI thread: stops decoding, resets zoom and flash, and sends the next frame to a
     * bare Handler, which ignores messages, so it never reaches decode.
     */
    private void stopScanner() {
        ((Activity) cameraConnector.mContext).runOnUiThread(new Runnable() {
            public void run() {
                cameraConnector.state = CameraConnector.State.STOPPED;
                cameraConnector.zoomLevel = CommonData.DEFAULT_CAMERA_ZOOM;
                PartialView.this.turnFlash_ON_OFF(false);
                cameraConnector.solvilioCameraManager.requestPreviewFrame(new Handler(), MSG_DECODE);

                if(rlCameraContainer != null)
                {
                    rlCameraContainer.removeOnLayoutChangeListener(contentLayoutChangeListener);
                }

                if (rlFullScreen != null)
                {
                    cameraConnector.mwOverlay.removeOverlay();

                    // Applies the zoom step just reset to the default.
                    updateZoom(true);

                    cameraConnector.solvilioCameraManager.stopPreview();

                    // A full-screen scanner is torn down; a partial one is only hidden and reused
                    // by the next start.
                    if(cameraConnector.scanInFullScreen)
                        PartialView.this.resetScannerViews();
                    else
                        rlFullScreen.setVisibility(View.GONE);

                    // Workers that finish later get messages without a target; the next initCamera
                    // creates a fresh handler.
                    handler = null;

                    stopProgressBarUpdate();
                }
            }
        });
    }

    /**
     * Detaches every child and drops all view references, so the next startScannerView builds a
     * new tree.
     */
    public void resetScannerViews()
    {
        if(rlSurfaceContainer != null) rlSurfaceContainer.removeAllViews();
        if(scrollView != null) scrollView.removeView(rlSurfaceContainer);
        if(rlFullScreen != null) rlFullScreen.removeAllViews();

        flashButton = zoomButton = closeButton = null;
        overlayView = null;
        softButton = null;
        surfaceView = null;
        rlSurfaceContainer = null;
        scrollView = null;
        pBar = null;

        if(rlFullScreen != null && rlFullScreen.getParent() != null)
            ((ViewGroup) rlFullScreen.getParent()).removeView(rlFullScreen);

        rlFullScreen = null;
    }

    /**
     * Assigned on the UI thread; startScannerView places the button only while building a new
     * tree.
     */
    public void setSoftTrigger(RelativeLayout softButton)
    {
        ((Activity)cameraConnector.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PartialView.this.softButton = softButton;
            }
        });
    }

    /**
     * Stops any running countdown; zero hides the bar, otherwise it fills to the window length and
     * counts down every 250 ms. Example: 1000 ms shows 750, 500, 250 and 0, then stops.
     */
    public void resetProgressBar(int activeWindowDuration)
    {
        if(progressHandler != null) stopProgressBarUpdate();

        if(pbProgress == null) return;

        if(activeWindowDuration == 0){
            pbProgress.setVisibility(View.GONE);
        }
        else
        {
            // Set the progress bar active window duration
            pbProgress.setVisibility(View.VISIBLE);
            progressBarCurrentDuration = 0;
            pbProgress.setMax(activeWindowDuration);

            // Start a new progress bar update
            startProgressBarUpdate();
        }
    }

    /**
     * The first tick runs synchronously; the Handler uses the calling thread's looper for later
     * ticks.
     */
    private void startProgressBarUpdate()
    {
        // Initialize the handler and fire off an update
        progressHandler = new Handler();
        progressUpdaterTask = new ProgressUpdaterTask(this);
        progressUpdaterTask.run();
    }

    /**
     * The bar shows the time remaining, max minus elapsed.
     */
    private void onProgressUpdate()
    {
        // Update the current active window duration
        progressBarCurrentDuration += 250;

        // Update the progress bar itself
        if(pbProgress != null) pbProgress.setProgress(pbProgress.getMax() - progressBarCurrentDuration);
    }

    /**
     * Removing the pending tick and nulling progressHandler both end the chain, since run reposts
     * only while progressHandler is set.
     */
    private void stopProgressBarUpdate()
    {
        try
        {
            // Cleanup handler
            if(progressHandler != null && progressUpdaterTask != null) progressHandler.removeCallbacks(progressUpdaterTask);
            progressHandler = null;
            progressUpdaterTask = null;
        }
        catch(Exception ignored) {}
    }

    // Helper class to update the progress bar
    private static class ProgressUpdaterTask implements Runnable
    {
        /**
         * Weak reference so a queued tick does not keep the PartialView reachable.
         */
        final WeakReference<PartialView> partialViewWeakReference;
        public ProgressUpdaterTask(PartialView partialView)
        {
            partialViewWeakReference = new WeakReference<>(partialView);
        }

        @Override
        public void run()
        {
            PartialView partialView = partialViewWeakReference.get();
            if(partialView != null)
            {
                // Update the progress
                partialView.onProgressUpdate();

                // Update another chunk if needed
                if (partialView.progressBarCurrentDuration < partialView.pbProgress.getMax() && partialView.progressHandler != null) {
                    // Reposts the task stored in progressUpdaterTask, so the chain continues until
                    // the elapsed time reaches the maximum.
                    partialView.progressHandler.postDelayed(partialView.progressUpdaterTask, 250);
                }
            }
        }
    }
}
