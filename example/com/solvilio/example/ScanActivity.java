/*
 * Shows the phone camera preview in a bare layout, connects a camera reader, and, once the
 * connection succeeds, enables three symbologies and starts scanning. Setup is driven by the
 * connect callback: symbologies are set and scanning started only after a successful connect. Each
 * result is printed and counted, and getCodesRead lets callers poll that count. onDestroy
 * disconnects the device.
 */
package com.solvilio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.solvilio.mobile.barcode.sdk.ReadResult;
import com.solvilio.mobile.barcode.sdk.ReadResults;
import com.solvilio.mobile.barcode.sdk.ReaderDevice;
import com.solvilio.mobile.barcode.sdk.Symbology;

/**
 * Scans with the phone camera into a container and prints each code read.
 */
public class ScanActivity extends Activity implements ReaderDevice.ReaderDeviceListener {
    /**
     * Created in onCreate and kept until onDestroy disconnects it.
     */
    private ReaderDevice readerDevice;
    /**
     * Counts every result entry delivered, good read or not.
     */
    private int codesRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout becomes the content view and is handed to the device as the preview
        // container.
        RelativeLayout container = new RelativeLayout(this);
        setContentView(container);

        // Camera mode 0 (back camera) and preview options 0 (the defaults).
        readerDevice = ReaderDevice.getPhoneCameraDevice(this, 0, 0, container);
        // The listener is set before connecting, so results that follow startScanning reach
        // onReadResultReceived.
        readerDevice.setReaderDeviceListener(this);
        readerDevice.connect(new ReaderDevice.OnConnectionCompletedListener() {
            @Override
            public void onConnectionCompleted(ReaderDevice sender, Throwable throwable) {
                // On failure only a message is printed, and scanning never starts.
                if (throwable != null) {
                    System.out.println("Could not connect: " + throwable);
                    return;
                }
                // After connect every code is off: enable the ones to read.
                readerDevice.setSymbologyEnabled(Symbology.QR, true, null);
                readerDevice.setSymbologyEnabled(Symbology.DATAMATRIX, true, null);
                readerDevice.setSymbologyEnabled(Symbology.C128, true, null);
                readerDevice.startScanning();
            }
        });
    }

    @Override
    protected void onDestroy() {
        readerDevice.disconnect();
        super.onDestroy();
    }

    public int getCodesRead() {
        return codesRead;
    }

    @Override
    public void onReadResultReceived(ReaderDevice readerDevice, ReadResults readResults) {
        for (ReadResult result : readResults) {
            // Prints "symbology: text" for a good read, otherwise "No read".
            System.out.println(result.isGoodRead() ? result.getSymbology() + ": " + result.getReadString() : "No read");
            codesRead++;
        }
    }

    @Override
    public void onAvailabilityChanged(ReaderDevice readerDevice) {
    }

    @Override
    public void onConnectionStateChanged(ReaderDevice readerDevice) {
    }
}
