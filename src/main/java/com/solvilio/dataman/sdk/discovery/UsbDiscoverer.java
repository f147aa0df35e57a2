package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the Solvilio readers attached over USB, as USB devices (host mode) or accessories.
 */
public class UsbDiscoverer {
    /**
     * USB vendor id of Solvilio devices. The code base names none; this is a plain constant chosen
     * for it, to be replaced by the registered id.
     */
    static final int SOLVILIO_VENDOR_ID = 0x2d5c;
    /**
     * Accessories are matched by this manufacturer string, devices by vendor id.
     */
    static final String SOLVILIO_MANUFACTURER = "Solvilio";

    private UsbDiscoverer() {
    }

    /**
     * @return the attached Solvilio USB devices by device name; null when the USB state can't be read
     */
    public static HashMap<String, UsbDevice> getDataManDevices(Context context) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Null means the USB state is unknown; an empty map means nothing matching is
            // attached.
            if (usbManager == null) return null;
            HashMap<String, UsbDevice> devices = new HashMap<>();
            // The key is the device name from getDeviceList. Only the vendor id is compared, not
            // the product id.
            for (Map.Entry<String, UsbDevice> device : usbManager.getDeviceList().entrySet()) {
                if (device.getValue().getVendorId() == SOLVILIO_VENDOR_ID)
                    devices.put(device.getKey(), device.getValue());
            }
            return devices;
        } catch (Exception e) {
            // Any exception becomes null instead of reaching the caller.
            return null;
        }
    }

    /**
     * @return the attached Solvilio accessories, empty when none; null when the USB state can't be read
     */
    public static UsbAccessory[] getDataManAccessories(Context context) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) return null;
            ArrayList<UsbAccessory> accessories = new ArrayList<>();
            // getAccessoryList() is null when no accessory is attached
            UsbAccessory[] attached = usbManager.getAccessoryList();
            if (attached != null) {
                for (UsbAccessory accessory : attached) {
                    // equals is called on the constant, so a null manufacturer simply fails to
                    // match.
                    if (SOLVILIO_MANUFACTURER.equals(accessory.getManufacturer()))
                        accessories.add(accessory);
                }
            }
            // An empty array, never null, when the service works but nothing matches.
            return accessories.toArray(new UsbAccessory[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
