/*
 * The two directions of a transfer: toward the device or away from it.
 */
package com.solvilio.dataman.sdk;

public enum TransferDirection {
    TO_DEVICE,
    FROM_DEVICE
}
