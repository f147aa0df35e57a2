package com.solvilio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * Runs ScanActivity with Robolectric as its host: the phone has a back camera, the app may use
 * it, and the camera stand-in looks at the picture named by -Dcmbsdk.camera.picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() throws InterruptedException {
        // The permission and the camera must be in place before setup, because onCreate connects
        // the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A default CameraInfo faces back, which matches camera mode 0 in ScanActivity.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        // The main looper's clock keeps pace with the wall clock, as on a phone.
        for (int i = 0; i < 3000 && controller.get().getCodesRead() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Running through destroy reaches onDestroy, which disconnects the reader.
        controller.pause().stop().destroy();
    }
}
