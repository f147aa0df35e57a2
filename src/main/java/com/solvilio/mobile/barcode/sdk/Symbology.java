package com.solvilio.mobile.barcode.sdk;

/**
 * This enum lists the symbologies together with their respective DataMan Control Commands (dmcc)
 * descriptors
 */
public enum Symbology {
    /**
     * Unknown symbology
     */
    UNKNOWN("Unknown", ""),
    /**
     * Data Matrix
     */
    DATAMATRIX("Data Matrix","SYMBOL.DATAMATRIX"),
    /**
     * QR
     */
    QR("QR", "SYMBOL.QR"),
    /**
     * Code 128
     */
    C128("Code 128", "SYMBOL.C128"),
    /**
     * UPC/EAN
     */
    UPC_EAN("UPC/EAN", "SYMBOL.UPC-EAN"),
    /**
     * Code 11
     */
    C11("Code 11", "SYMBOL.C11"),
    /**
     * Code 39
     */
    C39("Code 39", "SYMBOL.C39"),
    /**
     * Code 93
     */
    C93("Code 93", "SYMBOL.C93"),
    /**
     * Interleaved 2 of 5
     */
    I2O5("Interleaved 2 of 5", "SYMBOL.I2O5"),
    /**
     * Codabar
     */
    CODABAR("Codabar", "SYMBOL.CODABAR"),
    /**
     * EAN UCC
     */
    EAN_UCC("EAN-UCC", "SYMBOL.EAN-UCC"),
    /**
     * Pharmacode
     */
    PHARMACODE("Pharmacode", "SYMBOL.PHARMACODE"),
    /**
     * MaxiCode
     */
    MAXICODE("MaxiCode", "SYMBOL.MAXICODE"),
    /**
     * PDF417
     */
    PDF417("PDF417", "SYMBOL.PDF417"),
    /**
     * Micro PDF417
     */
    MICROPDF417("Micro PDF417", "SYMBOL.MICROPDF417"),
    /**
     * Databar
     */
    DATABAR("Databar", "SYMBOL.DATABAR"),
    /**
     * PLANET
     */
    PLANET("PLANET", "SYMBOL.PLANET"),
    /**
     * POSTNET
     */
    POSTNET("POSTNET","SYMBOL.POSTNET"),
    /**
     * Japan Post
     */
    FOUR_STATE_JAP("Japan Post", "SYMBOL.4STATE-JAP"),
    /**
     * Australia Post
     */
    FOUR_STATE_AUS("Australia Post","SYMBOL.4STATE-AUS"),
    /**
     * UPU
     */
    FOUR_STATE_UPU("UPU","SYMBOL.4STATE-UPU"),
    /**
     * IMB
     */
    FOUR_STATE_IMB("IMB", "SYMBOL.4STATE-IMB"),
    /**
     * VERICODE
     */
    VERICODE("VERICODE","SYMBOL.VERICODE"),
    /**
     * RPC
     */
    RPC("RPC", "SYMBOL.RPC"),
    /**
     * MSI
     */
    MSI("MSI","SYMBOL.MSI"),
    /**
     * AztecCode
     */
    AZTECCODE("AztecCode", "SYMBOL.AZTECCODE"),
    /**
     * DotCode
     */
    DOTCODE("DotCode","SYMBOL.DOTCODE"),
    /**
     * Code 25
     */
    C25("Code 25","SYMBOL.C25"),
    /**
     * C39 to C 32
     */
    C39_CONVERT_TO_C32("C39 to C32","SYMBOL.C39-CONVERT-TO-C32"),
    /**
     * OCR
     */
    OCR("OCR","SYMBOL.OCR"),
    /**
     * RMC
     */
    FOUR_STATE_RMC("RMC","SYMBOL.4STATE-RMC"),
    /**
     * Telepen
     */
    TELEPEN("Telepen", "SYMBOL.TELEPEN");

    /**
     * name is the display text returned by toString and getName. dmcc is the setting name used to
     * build SET and GET commands.
     */
    private final String name;
    private final String dmcc;

    /**
     * UNKNOWN is the only constant with an empty DMCC descriptor. Every other descriptor starts
     * with "SYMBOL.".
     */
    private Symbology(String name, String dmcc) {
        this.name = name;
        this.dmcc = dmcc;
    }

    @Override
    public String toString() {
        // Returns the display name, for example "Code 128" for C128, not the constant name.
        return name;
    }

    /**
     * Return the DMCC string for the symbology
     * @return DMCC string for the symbology
     */
    public String getDMCC() {
        // setSymbologyEnabled appends this to "SET ", and isSymbologyEnabled appends it to "GET ".
        // For example, UPC_EAN gives "GET SYMBOL.UPC-EAN".
        return dmcc;
    }

    /**
     * Return the Name for the symbology
     * @return Name of the symbology
     */
    public String getName() {
        return name;
    }
}
