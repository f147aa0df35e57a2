// Stand-in for the camera device library's camera manager base class, which can't be had here. The
// "camera" looks at a picture file named by the system property cmbsdk.camera.picture: while
// previewing it sends that picture as 8-bit luminance frames, about ten a second, to the last
// handler given to requestPreviewFrame.
package com.manateeworks.cameramanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Frames are made and sent on the main looper. A portrait picture is turned a quarter clockwise,
 * because a camera sensor gives landscape frames, and then fitted into the preview size asked for.
 */
public abstract class SolvilioCameraManager {

    /** System property naming the picture the camera sees. */
    private static final String PICTURE_PROPERTY = "cmbsdk.camera.picture";
    private static final int FRAME_INTERVAL_MS = 100;
    private static final int MAX_ZOOM = 400;

    public static boolean USE_FRONT_CAMERA = false;
    /** Milliseconds between refocusing attempts; stored only, a picture is always in focus. */
    public static int REFOCUSING_DELAY = 2000;

    public boolean cameraInitialized = false;

    public interface CameraStateCallback {
        void onOpened();

        void onFailedToOpen(RuntimeException e);
    }

    private final Handler frameTimer = new Handler(Looper.getMainLooper());
    private byte[] picture;
    private byte[] zoomedFrame;
    private int zoomedAt;
    private int width, height;
    private int zoom = 100;
    private boolean torch;
    private boolean previewing;
    private Handler frameHandler;
    private int frameWhat;
    private int desiredWidth, desiredHeight;

    private final Runnable sendFrame = new Runnable() {
        @Override
        public void run() {
            if (!previewing || picture == null) return;
            if (frameHandler != null) {
                Message.obtain(frameHandler, frameWhat, width, height, frame()).sendToTarget();
            }
            frameTimer.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    /** The preview size in landscape, or null while no picture is open. */
    public Point getCurrentResolution() {
        return picture == null ? null : new Point(width, height);
    }

    /** The landscape size of the frames from the next openDriver on, as a camera's preview size; set before it. */
    public void setDesiredPreviewSize(int width, int height) {
        desiredWidth = width;
        desiredHeight = height;
    }

    /**
     * Reads the picture and reports onOpened, or onFailedToOpen when the property is unset or the
     * file can't be read as a picture.
     */
    public void openDriver(Activity activity, AutoFitTextureView textureView, CameraStateCallback callback) {
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap bitmap = null;
        try {
            byte[] file = Files.readAllBytes(Paths.get(path));
            bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);
        } catch (IOException | RuntimeException ignored) {
            // No property, or no such file.
        }
        if (bitmap == null) {
            callback.onFailedToOpen(new RuntimeException("No camera picture could be read from " + PICTURE_PROPERTY + "=" + path));
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        bitmap.recycle();
        boolean turn = h > w;
        int turnedWidth = turn ? h : w, turnedHeight = turn ? w : h;
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int luma = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                // Turning clockwise, picture pixel (x, y) lands at (h - 1 - y, x).
                turned[turn ? x * h + (h - 1 - y) : y * w + x] = (byte) luma;
            }
        }
        // The whole picture, scaled to fit the preview size and centred on white.
        width = desiredWidth;
        height = desiredHeight;
        picture = new byte[width * height];
        Arrays.fill(picture, (byte) 0xff);
        float scale = Math.min((float) width / turnedWidth, (float) height / turnedHeight);
        int fitWidth = Math.round(turnedWidth * scale), fitHeight = Math.round(turnedHeight * scale);
        int left = (width - fitWidth) / 2, top = (height - fitHeight) / 2;
        for (int y = 0; y < fitHeight; y++) {
            int row = Math.min(turnedHeight - 1, (int) (y / scale)) * turnedWidth;
            for (int x = 0; x < fitWidth; x++) {
                picture[(top + y) * width + left + x] = turned[row + Math.min(turnedWidth - 1, (int) (x / scale))];
            }
        }
        zoomedFrame = null;
        cameraInitialized = true;
        callback.onOpened();
    }

    public void closeDriver() {
        stopPreview();
        picture = null;
        zoomedFrame = null;
        cameraInitialized = false;
    }

    public void startPreview() {
        if (picture == null || previewing) return;
        previewing = true;
        frameTimer.post(sendFrame);
    }

    public void stopPreview() {
        previewing = false;
        frameTimer.removeCallbacks(sendFrame);
    }

    /** Frames go to this handler from now on, as what with obj = luminance, arg1/arg2 = size. */
    public void requestPreviewFrame(Handler handler, int what) {
        frameHandler = handler;
        frameWhat = what;
    }

    /** Digital zoom in percent; 100 is none. */
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public void setZoom(int percent, boolean smooth) {
        zoom = Math.max(100, Math.min(MAX_ZOOM, percent));
    }

    public boolean isTorchAvailable() {
        // Always true in this stub, which has no device to ask, while a real camera manager
        // reports whether the camera has a torch.
        return true;
    }

    /** Stored only: the light does not change the picture. */
    public void setTorch(boolean on) {
        torch = on;
    }

    /** A fresh greyscale ARGB_8888 bitmap of a w x h luminance frame. */
    public Bitmap renderCroppedGreyscaleBitmap(byte[] frame, int w, int h) {
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int v = frame[i] & 0xff;
            argb[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The picture, or its middle 100/zoom part blown up to the full size. */
    private byte[] frame() {
        if (zoom <= 100) return picture;
        if (zoomedFrame == null || zoomedAt != zoom) {
            byte[] out = new byte[width * height];
            float scale = 100f / zoom;
            float left = width * (1 - scale) / 2, top = height * (1 - scale) / 2;
            for (int y = 0; y < height; y++) {
                int row = (int) (top + y * scale) * width;
                for (int x = 0; x < width; x++) out[y * width + x] = picture[row + (int) (left + x * scale)];
            }
            zoomedFrame = out;
            zoomedAt = zoom;
        }
        return zoomedFrame;
    }
}
