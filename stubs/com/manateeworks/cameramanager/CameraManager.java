// Stand-in for the camera device library's legacy-API camera manager, which can't be had here.
// Frames come from the picture the base class reads; no android.hardware.Camera is ever opened, so
// camera stays null.
package com.manateeworks.cameramanager;

import android.content.res.Resources;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class CameraManager extends SolvilioCameraManager {

    /** The open legacy camera; always null here, which callers check before use. */
    public Camera camera;

    private final WindowManager windowManager;

    public CameraManager(WindowManager windowManager, Resources resources) {
        this.windowManager = windowManager;
    }

    /** Turns the given camera's preview to match the display rotation. */
    public void setCameraDisplayOrientation(int cameraFacing, Camera camera) {
        if (camera == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraFacing, info);
        int[] degreesOf = {0, 90, 180, 270};
        int degrees = degreesOf[windowManager.getDefaultDisplay().getRotation() & 3];
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }
}
