/*
 * Chooses between a Camera2-based and a legacy camera manager for the running device.
 * getCameraManager takes the Camera2 path only on Lollipop or later, and only when
 * isCamera2Supported accepts the hardware level of the selected camera. Otherwise it builds the
 * legacy manager from the window service and resources. isHardwareLevelSupported picks the camera
 * by lens facing, then checks its level against an accepted list using binary search and an
 * ordering of levels from least to most capable.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.view.WindowManager;

import com.manateeworks.cameramanager.Camera2SolvilioCameraManager;
import com.manateeworks.cameramanager.CameraManager;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.util.Arrays;

public class SolvilioCameraManagerFactory {
    private static final boolean FORCE_OLD_CAMERA_API = false;

    private static boolean isCamera2Supported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        // From N onward the accepted list also includes LEVEL_3; both lists are in ascending
        // constant order (LIMITED 0, FULL 1, LEVEL_3 3), which the binary search in
        // isHardwareLevelSupported depends on.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            return isHardwareLevelSupported(context, new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
            });
        } else {
            return isHardwareLevelSupported(context, new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
            });
        }
    }

    public static SolvilioCameraManager getCameraManager(Context context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (isCamera2Supported(context))) {
            return getCamera2CameraManager(context);
        }
        return getLegacyCameraManager(context);
    }

    /**
     * Returns null for a null context; otherwise builds the manager from the window service and
     * resources.
     */
    private static CameraManager getLegacyCameraManager(Context context) {
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Resources resources = context.getResources();

        return new CameraManager(windowManager, resources);
    }

    private static Camera2SolvilioCameraManager getCamera2CameraManager(Context context) {
        if (context == null) {
            return null;
        }
        android.hardware.camera2.CameraManager cameraManager = null;
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Resources resources = context.getResources();
        cameraManager = (android.hardware.camera2.CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        return new Camera2SolvilioCameraManager(windowManager, resources, cameraManager);
    }

    private static boolean isHardwareLevelSupported(Context context, int[] supportedHardwareLevelList) {
        android.hardware.camera2.CameraManager cameraManager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) return false;

        CameraCharacteristics characteristics = null;
        try {
            // Stops at the first camera whose facing matches USE_FRONT_CAMERA; when none matches,
            // characteristics keeps the last camera listed, and an empty id list leaves it null.
            for (String id : cameraManager.getCameraIdList()) {
                characteristics = cameraManager.getCameraCharacteristics(id);
                Integer face = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (face != null) {
                    if ((face == CameraCharacteristics.LENS_FACING_BACK && !SolvilioCameraManager.USE_FRONT_CAMERA) ||
                            (face == CameraCharacteristics.LENS_FACING_FRONT && SolvilioCameraManager.USE_FRONT_CAMERA)) {
                        break;
                    }
                }
            }

        } catch (CameraAccessException cae) {
            // Camera access failures and invalid camera ids both count as Camera2 not supported,
            // which sends getCameraManager to the legacy manager.
            cae.printStackTrace();
            return false;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return false;
        }
        if (characteristics == null)
            return false;

        // hardware levels ordered from least to most capable
        int[] sortedHwLevels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sortedHwLevels = new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
            };
        } else {
            sortedHwLevels = new int[]{
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
            };
        }
        int cameraLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // A level found in the accepted list matches at once, for example FULL on any API level.
        if (Arrays.binarySearch(supportedHardwareLevelList, cameraLevel) >= 0) {
            return true;
        }
        // Otherwise the levels are walked from least capable upward: reaching an accepted level
        // first returns true, and reaching the camera's own level first returns false. LEGACY (2)
        // meets itself before LIMITED and gives false, while a level absent from the ordered array
        // never matches, so LIMITED is reached and the result is true.
        for (int sl : sortedHwLevels) {
            if (Arrays.binarySearch(supportedHardwareLevelList, sl) >= 0) {
                return true;
            } else if (sl == cameraLevel) {
                return false;
            }
        }
        return false;
    }
}
