package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.DataManSystem;

/**
 * Reads codes with the phone's camera. The two ints are the camera mode and the preview options
 * of the camera connector, and the context must be the Activity that shows the preview.
 */
class PhoneCameraReaderDevice extends ReaderDevice {

    private Context ctx;

    /**
     * No container, license key or custom config is passed, so preview placement is left to the
     * connector.
     */
    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions) {
        this.ctx = context;
        initDMS(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions));
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        this(context, cameraMode, previewOptions, container, null, null);
    }

    /**
     * The string is custom config, which goes to the connector's custom data.
     */
    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String customConfig) {
        this(context, cameraMode, previewOptions, container, null, customConfig);
    }

    /**
     * Nulls from the shorter constructors reach the connector unchanged; ctx is kept for the
     * feature check in getAvailability.
     */
    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container,
                            String licenseKey, String customConfig) {
        this.ctx = context;
        initDMS(DataManSystem.createDataManSystemOverCamera(context, cameraMode, previewOptions, container, licenseKey, customConfig));
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }

    @Override
    public Availability getAvailability() {
        try {
            // FEATURE_CAMERA_ANY counts front, back and external cameras alike; a failing package
            // manager lookup reports UNKNOWN instead of throwing.
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    ? Availability.AVAILABLE : Availability.UNAVAILABLE;
        } catch (Exception e) {
            return Availability.UNKNOWN;
        }
    }

    /**
     * A built-in camera is neither attached nor detached, so there is nothing to listen to.
     */
    @Override
    public boolean startAvailabilityListening() {
        return false;
    }

    /**
     * Nothing was started, so there is nothing to stop.
     */
    @Override
    public void stopAvailabilityListening() {
    }
}
