// Stand-in for the camera device library's camera2-API camera manager, which can't be had here.
// Frames come from the picture the base class reads.
package com.manateeworks.cameramanager;

import android.app.Activity;
import android.content.res.Resources;
import android.view.WindowManager;

public class Camera2SolvilioCameraManager extends SolvilioCameraManager {

    public Camera2SolvilioCameraManager(WindowManager windowManager, Resources resources,
                                        android.hardware.camera2.CameraManager cameraManager) {
    }

    /** Nothing renders the preview here, so a new view size changes nothing. */
    public void updateSizeChange(Activity activity, AutoFitTextureView textureView) {
    }
}
