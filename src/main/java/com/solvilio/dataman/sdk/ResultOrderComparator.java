/*
 * Orders barcode results by where they sit in the frame, with the axis and direction picked by the
 * frame orientation value.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

class ResultOrderComparator implements Comparator<BarcodeScanner.MWResult> {
    private int frameOrientation;
    public ResultOrderComparator(int frameOrientation) {
        this.frameOrientation = frameOrientation;
    }
    @Override
    public int compare(BarcodeScanner.MWResult o1, BarcodeScanner.MWResult o2) {

        int compareValue;
        // 1 sorts by p1.y ascending, 3 by p1.y descending, 2 by p4.x descending, and any other
        // value by p4.x ascending. Example: orientation 2 with p4.x values of 50 and 120 puts the
        // 120 result first.
        switch (frameOrientation) {
            case 1:
                compareValue = Float.compare(o1.locationPoints.p1.y, o2.locationPoints.p1.y);
                break;
            case 2:
                compareValue = Float.compare(o2.locationPoints.p4.x, o1.locationPoints.p4.x);
                break;
            case 3:
                compareValue = Float.compare(o2.locationPoints.p1.y, o1.locationPoints.p1.y);
                break;
            default:
                compareValue = Float.compare(o1.locationPoints.p4.x, o2.locationPoints.p4.x);
        }
        return compareValue;
    }
}
