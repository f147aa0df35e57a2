/*
 * Holds one decoded barcode result together with its id, its decode time in milliseconds and an
 * optional symbology group; only the group can change after construction.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

class ScanResult {
    private final int id;
    private final BarcodeScanner.MWResult result;
    private CommonData.SymbologyGroup symbologyGroup;
    private final int decodeTimeMillis;

    /**
     * Empty placeholder: id 0, a fresh MWResult, time 0 and no symbology group.
     */
    ScanResult() {
        this.id = 0;
        this.result = new BarcodeScanner.MWResult();
        this.decodeTimeMillis = 0;
    }
    /**
     * Leaves symbologyGroup null until setSymbologyGroup is called.
     */
    ScanResult(int id, BarcodeScanner.MWResult result, int decodeTimeMillis) {
        this.id = id;
        this.result = result;
        this.decodeTimeMillis = decodeTimeMillis;
    }
    ScanResult(int id, BarcodeScanner.MWResult result, CommonData.SymbologyGroup symbologyGroup,
               int decodeTimeMillis) {
        this.id = id;
        this.result = result;
        this.symbologyGroup = symbologyGroup;
        this.decodeTimeMillis = decodeTimeMillis;
    }
    public int getID() {
        return id;
    }
    public BarcodeScanner.MWResult getResult() {
        return result;
    }
    public void setSymbologyGroup(CommonData.SymbologyGroup symbologyGroup) {
        this.symbologyGroup = symbologyGroup;
    }
    public CommonData.SymbologyGroup getSymbologyGroup() {
        return symbologyGroup;
    }
    public int getDecodeTimeMillis() {
        return decodeTimeMillis;
    }
}
