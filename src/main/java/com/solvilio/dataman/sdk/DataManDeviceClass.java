package com.solvilio.dataman.sdk;

/**
 * The kind of reader behind a DataManSystem, used to choose how results are parsed.
 */
public enum DataManDeviceClass {
    /**
     * getDeviceClass picks this from the connector type: anything neither camera nor Ethernet
     * counts as MX.
     */
    NETWORK,
    MX,
    PHONE_CAMERA
}
