/*
 * Wraps a USB-attached reader for the barcode SDK. The constructor builds its DataMan system and
 * hands it to the parent before any use. Availability comes from the USB device and accessory
 * lists, and a broadcast receiver passes attach, detach and reader-available events to the
 * parent's listener. For device types MX-1500 and MX-1502, a light command set that drives all
 * four lights together replaces the default.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.discovery.UsbDiscoverer;

import java.util.HashMap;

class MXReaderDevice extends ReaderDevice {

    private Context ctx;
    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(readerDeviceListener != null) readerDeviceListener.onAvailabilityChanged(MXReaderDevice.this);
        }
    };

    MXReaderDevice(Context context) {
        // The receiver is registered and unregistered through this stored application context,
        // never through the context the caller passed in.
        this.ctx = context.getApplicationContext();
        DataManSystem dataManSystem = DataManSystem.createDataManSystemForMXDevice(context);
        initDMS(dataManSystem);
    }

    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> allDataManDevices = UsbDiscoverer.getDataManDevices(ctx);
        UsbAccessory[] dataManAccessories = UsbDiscoverer.getDataManAccessories(ctx);
        // If either USB query returns null the state is UNKNOWN; otherwise one device or one
        // accessory is enough for AVAILABLE, and both lists empty gives UNAVAILABLE.
        if (allDataManDevices == null || dataManAccessories == null) {
            return Availability.UNKNOWN;
        }

        return allDataManDevices.size() > 0 || dataManAccessories.length > 0 ? Availability.AVAILABLE : Availability.UNAVAILABLE;
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }

    @Override
    protected LightCommand getLightCommand() {
        if (isMX1500()) {
            return new LightCommand() {
                @Override
                public String get() {
                    return "GET LIGHT.DIRECT";
                }

                @Override
                public String set(boolean[] lightState) {
                    // Setting lights one by one returns null for this model; only setAll produces
                    // a command.
                    return null;
                }

                @Override
                public String setAll(boolean on) {
                    String lightStatus = on ? "ON ON ON ON" : "OFF OFF OFF OFF";
                    return "SET LIGHT.DIRECT " + lightStatus;
                }

                @Override
                public boolean isOn(DmccResponse light) {
                    String lights = light.getPayLoad();
                    // Lights count as on only when the payload is exactly four ON values, so a
                    // mixed state such as ON OFF ON ON reads as off.
                    return "ON ON ON ON".equals(lights);
                }
            };
        }

        return super.getLightCommand();
    }

    private boolean isMX1500() {
        return "MX-1500".equals(deviceType) || "MX-1502".equals(deviceType);
    }

    @Override
    public boolean startAvailabilityListening() {
        try {
            // One receiver is registered under three separate filters; if a later registration
            // throws, the method returns false and the earlier registrations stay in place.
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_DETACHED"));
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.status.READER_AVAILABLE"));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            // A single unregister removes the receiver for all three filters, and the exception
            // raised when it was never registered is ignored.
            ctx.unregisterReceiver(attachReceiver);
        } catch (Exception e) { }
    }
}
