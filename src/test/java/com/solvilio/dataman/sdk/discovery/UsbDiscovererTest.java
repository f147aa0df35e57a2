/*
 * Checks UsbDiscoverer's static lookups against Robolectric's UsbManager. With nothing attached,
 * both lookups return something of size zero rather than null. Only the device with the Solvilio
 * vendor id appears, in a map keyed by device name. Only the Solvilio MX accessory is returned,
 * while the Other Sled accessory yields an empty array.
 */
package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbDiscovererTest {

    /**
     * Builds a UsbDevice with the given path and vendor id and fixed other fields; the
     * serial-reader stub returns the same serial for any package.
     */
    private static UsbDevice device(String name, int vendorId) {
        return new UsbDevice.Builder(name, vendorId, 1, 2, 0, 0, "maker", "reader", "1.0",
                new android.hardware.usb.UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "serial";
            }
        });
    }

    @Test
    public void onlySolvilioDevicesAndAccessoriesAreListedAndNoneAttachedIsEmptyNotNull() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        assertEquals(0, UsbDiscoverer.getDataManDevices(context).size());
        assertEquals(0, UsbDiscoverer.getDataManAccessories(context).length);

        UsbDevice reader = device("/dev/bus/usb/001/002", UsbDiscoverer.SOLVILIO_VENDOR_ID);
        shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
        // A device with another vendor id is attached too, so the exact-map check shows it is
        // filtered out.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234), true);
        assertEquals(java.util.Collections.singletonMap(reader.getDeviceName(), reader), UsbDiscoverer.getDataManDevices(context));

        // This accessory differs in manufacturer and model from the MX one and must give an empty
        // array.
        shadowOf(usbManager).setAttachedUsbAccessory(new UsbAccessory("Other", "Sled", null, "1", null, "1"));
        assertEquals(0, UsbDiscoverer.getDataManAccessories(context).length);
        UsbAccessory sled = new UsbAccessory("Solvilio", "MX", null, "1", null, "2");
        shadowOf(usbManager).setAttachedUsbAccessory(sled);
        assertArrayEquals(new UsbAccessory[]{sled}, UsbDiscoverer.getDataManAccessories(context));
    }
}
