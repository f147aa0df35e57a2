/*
 * Builds a DataManSystem around one of three connectors: an EthernetConnector for a networked
 * reader, an MXConnectServiceConnector for an MX device, or a CameraConnector for decoding with
 * the local camera. Overloads that take a Handler pass it to the DataManSystem constructor, and
 * the others call the constructor without one. The camera overloads that take a container all
 * funnel into the six-argument variant, which configures the connector before wrapping it.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import java.net.InetAddress;

class DataManSystemFactory {
    /**
     * A private constructor keeps the class from being instantiated, so callers reach it only
     * through its static methods.
     */
    private DataManSystemFactory() {
    }

    /*
     * functions to create DataManSystem, connected to a reader
     */

    static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr) {
        return new DataManSystem(new EthernetConnector(ipaddr));
    }

    static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, Handler handler) {
        return new DataManSystem(new EthernetConnector(ipaddr), handler);
    }

    static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, int port) {
        // The port overloads differ from the address-only ones only in which EthernetConnector
        // constructor they call.
        return new DataManSystem(new EthernetConnector(ipaddr, port));
    }

    static DataManSystem createDataManSystemOverEthernet(InetAddress ipaddr, int port, Handler handler) {
        return new DataManSystem(new EthernetConnector(ipaddr, port), handler);
    }


    static DataManSystem createDataManSystemForMXDevice(Context context) {
        // Passes a null Handler, so both MX overloads use the DataManSystem constructor that takes
        // a Context.
        return createDataManSystemForMXDevice(context, null);
    }

    static DataManSystem createDataManSystemForMXDevice(Context context, Handler handler) {
        return new DataManSystem(context, new MXConnectServiceConnector(context, false), handler);
    }

    /*
     * functions to create DataManSystem for local use
     */

    static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode,
                                                       int previewOptions, Handler handler) {
        return new DataManSystem(new CameraConnector(context, cameraMode, previewOptions), handler);
    }

    static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions) {
        return new DataManSystem(new CameraConnector(context, cameraMode, previewOptions));
    }

    static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode,
                                                       int previewOptions, ViewGroup container) {
        // Null key and null custom data mean neither registration setter runs in the delegate.
        return createDataManSystemOverCamera(context, cameraMode, previewOptions, container, null, null);
    }

    static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode,
                                                       int previewOptions, ViewGroup container,
                                                       String registrationKey) {
        return createDataManSystemOverCamera(context, cameraMode, previewOptions, container, registrationKey, null);
    }

    static DataManSystem createDataManSystemOverCamera(Context context, int cameraMode, int previewOptions,
                                                       ViewGroup container,
                                                       String registrationKey,
                                                       String customData) {
        // The container is always set, even when it is null. Custom data is applied before the
        // registration key, and each is skipped when null. The result is built without a Handler.
        CameraConnector cc = new CameraConnector(context, cameraMode, previewOptions);
        cc.setCameraContainer(container);
        if (customData != null)
            cc.setRegistrationCustomData(customData);
        if (registrationKey != null)
            cc.setRegistrationKey(registrationKey);
        return new DataManSystem(cc);
    }
}
