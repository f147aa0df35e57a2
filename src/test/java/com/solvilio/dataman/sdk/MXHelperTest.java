/*
 * Checks which MX Connect package id MXHelper picks among installed services. With none installed
 * it yields null. The appconfigtest package is returned while it is alone, and once the plain
 * package is also present that one wins. installService registers the service class under the
 * given package with an empty intent filter, so package-manager queries find it.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MXHelperTest {

    private static void installService(Context context, String packageName) {
        ComponentName service = new ComponentName(packageName, "com.solvilio.mxconnect.service.MXConnectService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, new IntentFilter());
    }

    @Test
    public void normalMXConnectIsPreferredOverTheAppConfigVariant() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(MXHelper.getMXConnectApplicationId(context));

        installService(context, "com.solvilio.mxconnect.appconfigtest");
        assertEquals("com.solvilio.mxconnect.appconfigtest", MXHelper.getMXConnectApplicationId(context));

        // The plain package must win even though the variant was registered first.
        installService(context, "com.solvilio.mxconnect");
        assertEquals("com.solvilio.mxconnect", MXHelper.getMXConnectApplicationId(context));
    }
}
