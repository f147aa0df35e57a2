/*
 * Finds which MXConnect app variant is installed by asking PackageManager whether each package
 * declares the MXConnect service class. The normal package is preferred over the app-config one,
 * and connectImpl uses the result to address the service. The public action and status strings are
 * exposed for callers.
 */
package com.solvilio.dataman.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

public final class MXHelper {
    public final static String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";
    public final static String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";
    public final static String READER_AVAILABLE = "com.solvilio.mxconnect.status.READER_AVAILABLE";

    private final static String NORMAL_MXCONNECT_APPLICATION_ID = "com.solvilio.mxconnect";
    private final static String APP_CONFIG_MXCONNECT_APPLICATION_ID = "com.solvilio.mxconnect.appconfigtest";
    private final static String MXCONNECT_SERVICE_CLASS = "com.solvilio.mxconnect.service.MXConnectService";


    public static String getMXConnectApplicationId(Context context) {
        // Checked first, so when both variants are installed the normal one is chosen.
        if (isNormalMXConnectInstalled(context)) {
            return NORMAL_MXCONNECT_APPLICATION_ID;
        } else if (isAppConfigMXConnectInstalled(context)) {
            return APP_CONFIG_MXCONNECT_APPLICATION_ID;
        }
        // Returns null when neither variant is installed; ComponentName then rejects it in
        // connectImpl, which reports an MXConnectException.
        return null;
    }



    public static boolean isMXConnectInstalled(Context context) {
        return isNormalMXConnectInstalled(context) || isAppConfigMXConnectInstalled(context);
    }


    static boolean isNormalMXConnectInstalled(Context context) {
        return isMXConnectInstalled(context, NORMAL_MXCONNECT_APPLICATION_ID);
    }

    static boolean isAppConfigMXConnectInstalled(Context context) {
        return isMXConnectInstalled(context, APP_CONFIG_MXCONNECT_APPLICATION_ID);
    }

    /**
     * Queries with an explicit component, so a non-empty result means that package is installed
     * and declares that service class.
     */
    private static boolean isMXConnectInstalled(Context context, String appId) {
        ComponentName componentName = new ComponentName(appId, MXCONNECT_SERVICE_CLASS);

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(componentName);

        PackageManager packageManager = context.getPackageManager();
        List list = packageManager.queryIntentServices(serviceIntent, 0);

        return list.size() > 0;
    }

}
