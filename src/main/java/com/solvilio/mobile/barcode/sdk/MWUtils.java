/*
 * Maps SDK enums to the integer codes the decoder uses: each symbology to a decoder type code, and
 * each result parser to a bit mask. Both methods are plain switch lookups with no shared state,
 * and any value without its own case maps to 0.
 */
package com.solvilio.mobile.barcode.sdk;

class MWUtils {

    private MWUtils() {
    }

    // decoder type code for each symbology
    static int mwTypeFromSymbology(Symbology symbology) {
        // C39 and C39_CONVERT_TO_C32 share one code, so this value does not carry the conversion
        // choice; a null symbology throws NullPointerException from the enum switch.
        switch (symbology) {
            case DATAMATRIX:
                return 1;
            case QR:
                return 13;
            case MICROPDF417:
                return 34;
            case PDF417:
                return 12;
            case C39:
            case C39_CONVERT_TO_C32:
                return 2;
            case C25:
                return 16;
            case C11:
                return 22;
            case C93:
                return 17;
            case CODABAR:
                return 18;
            case DOTCODE:
                return 19;
            case UPC_EAN:
                return 10;
            case DATABAR:
                return 3;
            case C128:
                return 11;
            case MSI:
                return 23;
            case AZTECCODE:
                return 14;
            case MAXICODE:
                return 29;
            case POSTNET:
                return 30;
            case PLANET:
                return 31;
            case FOUR_STATE_IMB:
                return 32;
            case FOUR_STATE_RMC:
                return 33;
            case FOUR_STATE_AUS:
                return 36;
            case I2O5:
                return 15;
            case TELEPEN:
                return 37;
            default:
                return 0;
        }
    }

    // parser bit mask for each result parser
    static int mwParserMaskForParser(ReaderDevice.ResultParser resultParser) {
        switch (resultParser) {
            case AUTO:
                // AUTO gives 255, which has the low eight bits set, so ANDing it with any single
                // parser mask below (1 through 32) yields that same mask.
                return 255;
            case GS1:
                return 1;
            case IUID:
                return 2;
            case ISBT128:
                return 4;
            case AAMVA:
                return 8;
            case HIBC:
                return 16;
            case SCM:
                return 32;
            default:
                return 0;
        }
    }

}
