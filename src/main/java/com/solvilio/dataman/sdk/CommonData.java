package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

/**
 * Shared DMCC command tables and defaults. Static members are shared by every instance; only
 * commandData and the connector belong to one instance.
 */
abstract class CommonData {

    public static final String INVALID_COMMAND = "101";
    public static final String INVALID_PARAM_OR_MISSING_FEATURE = "102";
    public static final String PARAMETER_REJECTED = "104";
    public static final String NOT_IMPLEMENTED = "404";
    public static final String LIGHT_AIMER_FLASH_ON = "x50.1";
    public static final String LIGHT_AIMER_FLASH_OFF = "x50.2";

    /**
     * values() builds a new array on every call, so it is taken once here. Index it by ordinal to
     * map a table position back to its command. Nothing should write into it, since every user
     * shares this one array.
     */
    static final DmccCommands[] dmccCommandsArray = DmccCommands.values();

    /**
     * Declaration order is the contract: each constant's ordinal indexes both commandStrings and
     * commandData. A new command must go in at the same position in all three, or every later
     * entry maps to the wrong text and value. The marker comment separates the symbology on/off
     * switches from the option commands that follow.
     */
    enum DmccCommands {
        SYMBOL_AZTECCODE,
        SYMBOL_CODABAR,
        SYMBOL_C11,
        SYMBOL_C128,
        SYMBOL_C39,
        SYMBOL_C93,
        SYMBOL_DATAMATRIX,
        SYMBOL_DOTCODE,
        SYMBOL_MAXICODE,
        SYMBOL_MSI,
        SYMBOL_PDF417,
        SYMBOL_QR,
        SYMBOL_DATABAR,
        SYMBOL_UPC_EAN,
        DATABAR_EXPANDED,
        DATABAR_LIMITED,
        DATABAR_RSS14,
        DATABAR_RSS14STACK,
        SYMBOL_C25,
        SYMBOL_COOP,
        SYMBOL_IATA,
        SYMBOL_I2O5,
        SYMBOL_INVERTED,
        SYMBOL_ITF14,
        SYMBOL_MATRIX,
        UPC_EAN_EAN13,
        UPC_EAN_EAN8,
        UPC_EAN_UPC_A,
        UPC_EAN_UPC_E,
        UPC_EAN_UPCE1,
        SYMBOL_POSTNET,
        SYMBOL_PLANET,
        SYMBOL_4STATE_IMB,
        SYMBOL_4STATE_RMC,
    /*!*****END_SYMBOLOGIES_ONOFF_COMMANDS************************************!*/

        C11_CHKCHAR_OPTION,
        I2O5_CHKCHAR,
        C39_CHKCHAR,
        C39_ASCII,
        C93_ASCII,
        UPC_EAN_SUPPLEMENT,
        MSI_CHKCHAR_OPTION,
        C11_CODESIZE,
        C25_CODESIZE,
        I2O5_CODESIZE,
        C39_CODESIZE,
        C93_CODESIZE,
        CODABAR_CODESIZE,
        MSI_CODESIZE,
        DEVICE_FIRMWARE_VER,
        DECODER_EFFORT,
        DECODER_1D_SYMBOLORIENTATION,
        TRIGGER_TYPE,
        TRIGGER,
        LIGHT_AIMER,
        LIGHT_AIMER_TIMEOUT,
        LIGHT_INTERNAL_ENABLE,
        IMAGE_LOAD,
        IMAGE_FORMAT,
        IMAGE_QUALITY,
        IMAGE_SIZE,
        DATA_RESULT_TYPE,
        CONFIG_DEFAULT,
        DEVICE_DEFAULT,
        DEVICE_ID,
        DEVICE_NAME,
        DEVICE_SERIAL_NUMBER,
        DEVICE_TYPE,
        FOCUS_FOCUSTIME,
        DECODER_MAX_SCAN_TIMEOUT,
        COM_DMCC_RESPONSE,
        COM_DMCC_HEADER,
        BEEP,
        BEEP_GOOD,
        SYMBOL_MICROPDF417,
        MULTICODE_NUMBER_OF_CODES,
        MULTICODE_ALLOW_PARTIAL,
        MULTICODE_ALLOW_REREAD,
        MULTICODE_MAX_NUMBER_OF_CODES,
        SYMBOL_TELEPEN,

        DECODER_THREADS_USED,
        DECODER_TARGET_DECODING,
        DECODER_CENTERING_WINDOW,
        DECODER_DISPLAY_TARGET,
        DECODER_ROI_PERCENT,
        CAMERA_ZOOM,
        CAMERA_ZOOM_PERCENT,
        DECODER_REREAD_TIME,

        SYMBOL_4STATE_AUS,
        SYMBOL_C39_CONVERT_TO_C32,
        DECODER_USE_CENTERING,
        DATABAR_GROUP,

        C25_QZ_SIZE,
        CODABAR_QZ_SIZE,
        I205_QZ_SIZE,
        MSI_QZ_SIZE,
        QR_MODEL2,
        QR_MICRO,
        TELEPEN_VERIFICATION,
        C11_VERIFICATION,
        C128_VERIFICATION,
        C25_VERIFICATION,
        C93_VERIFICATION,
        C39_VERIFICATION,
        CODABAR_VERIFICATION,
        I2O5_VERIFICATION,
        UPC_EAN_VERIFICATION,
        MSI_VERIFICATION,
        DATABAR_VERIFICATION,
        TELEPEN_FORCE_NUMERIC,
    }

    /**
     * Ordinals at which each command group begins, in ascending order. They come from ordinal()
     * rather than literal numbers, so inserting constants moves them along. With the current order
     * they are 14, 34, 41, 48, 51, 79 and 91.
     */
    final static int[] commandGroups = {DmccCommands.DATABAR_EXPANDED.ordinal(),
            DmccCommands.C11_CHKCHAR_OPTION.ordinal(),
            DmccCommands.C11_CODESIZE.ordinal(),
            DmccCommands.DEVICE_FIRMWARE_VER.ordinal(),
            DmccCommands.TRIGGER_TYPE.ordinal(),
            DmccCommands.DECODER_THREADS_USED.ordinal(),
            DmccCommands.C25_QZ_SIZE.ordinal()
    };
    /**
     * DMCC command text, indexed by DmccCommands ordinal, 109 entries like the enum. The text is
     * positional and not derived from the constant name. MULTICODE_ALLOW_PARTIAL maps to
     * "MULTICODE.PARTIAL-RESULTS", MULTICODE_ALLOW_REREAD to "DECODER.REREAD-NOT-LAST-N" and
     * I205_QZ_SIZE to "I2O5.QZ-SIZE", so these strings cannot be rebuilt from name().
     */
    final static String[] commandStrings = {"SYMBOL.AZTECCODE",
            "SYMBOL.CODABAR",
            "SYMBOL.C11",
            "SYMBOL.C128",
            "SYMBOL.C39",
            "SYMBOL.C93",
            "SYMBOL.DATAMATRIX",
            "SYMBOL.DOTCODE",
            "SYMBOL.MAXICODE",
            "SYMBOL.MSI",
            "SYMBOL.PDF417",
            "SYMBOL.QR",
            "SYMBOL.DATABAR",
            "SYMBOL.UPC-EAN",
            "DATABAR.EXPANDED",
            "DATABAR.LIMITED",
            "DATABAR.RSS14",
            "DATABAR.RSS14STACK",
            "SYMBOL.C25",
            "SYMBOL.COOP",
            "SYMBOL.IATA",
            "SYMBOL.I2O5",
            "SYMBOL.INVERTED",
            "SYMBOL.ITF14",
            "SYMBOL.MATRIX",
            "UPC-EAN.EAN13",
            "UPC-EAN.EAN8",
            "UPC-EAN.UPC-A",
            "UPC-EAN.UPC-E",
            "UPC-EAN.UPCE1",
            "SYMBOL.POSTNET",
            "SYMBOL.PLANET",
            "SYMBOL.4STATE-IMB",
            "SYMBOL.4STATE-RMC",
            "C11.CHKCHAR-OPTION",
            "I2O5.CHKCHAR",
            "C39.CHKCHAR",
            "C39.ASCII",
            "C93.ASCII",
            "UPC-EAN.SUPPLEMENT",
            "MSI.CHKCHAR-OPTION",
            "C11.CODESIZE",
            "C25.CODESIZE",
            "I2O5.CODESIZE",
            "C39.CODESIZE",
            "C93.CODESIZE",
            "CODABAR.CODESIZE",
            "MSI.CODESIZE",
            "DEVICE.FIRMWARE-VER",
            "DECODER.EFFORT",
            "DECODER.1D-SYMBOLORIENTATION",
            "TRIGGER.TYPE",
            "TRIGGER",
            "__DISABLED_DMCC_LIGHT.AIMER",
            "__DISABLED_DMCC_LIGHT.AIMER-TIMEOUT",
            "LIGHT.INTERNAL-ENABLE",
            "IMAGE.LOAD",
            "IMAGE.FORMAT",
            "IMAGE.QUALITY",
            "IMAGE.SIZE",
            "DATA.RESULT-TYPE",
            "CONFIG.DEFAULT",
            "DEVICE.DEFAULT",
            "DEVICE.ID",
            "DEVICE.NAME",
            "DEVICE.SERIAL-NUMBER",
            "DEVICE.TYPE",
            "FOCUS.FOCUSTIME",
            "DECODER.MAX-SCAN-TIMEOUT",
            "COM.DMCC-RESPONSE",
            "COM.DMCC-HEADER",
            "BEEP",
            "BEEP.GOOD",
            "SYMBOL.MICROPDF417",
            "MULTICODE.NUM-CODES",
            "MULTICODE.PARTIAL-RESULTS",
            "DECODER.REREAD-NOT-LAST-N",
            "MULTICODE.MAX-NUM-CODES",
            "SYMBOL.TELEPEN",
            "DECODER.THREADS-USED",
            "DECODER.TARGET-DECODING",
            "DECODER.CENTERING-WINDOW",
            "DECODER.DISPLAY-TARGET",
            "DECODER.ROI-PERCENT",
            "CAMERA.ZOOM",
            "CAMERA.ZOOM-PERCENT",
            "DECODER.REREAD-TIME",
            "SYMBOL.4STATE-AUS",
            "SYMBOL.C39-CONVERT-TO-C32",
            "DECODER.USE-CENTERING",
            "DATABAR.GROUP",
            "C25.QZ-SIZE",
            "CODABAR.QZ-SIZE",
            "I2O5.QZ-SIZE",
            "MSI.QZ-SIZE",
            "QR.MODEL2",
            "QR.MICRO",
            "TELEPEN.VERIFICATION",
            "C11.VERIFICATION",
            "C128.VERIFICATION",
            "C25.VERIFICATION",
            "C93.VERIFICATION",
            "C39.VERIFICATION",
            "CODABAR.VERIFICATION",
            "I2O5.VERIFICATION",
            "UPC-EAN.VERIFICATION",
            "MSI.VERIFICATION",
            "DATABAR.VERIFICATION",
            "TELEPEN.FORCE-NUMERIC"};

    public static final int DEFAULT_IMAGE_FORMAT = 1;
    public static final int DEFAULT_JPEG_QUALITY = 50;
    public static final int DEFAULT_IMAGE_SIZE = 1;
    /**
     * Result-type flags are distinct powers of two, so they combine with bitwise OR. For example,
     * RESULT | IMAGE is 1 | 8 = 9, and (mask & IMAGE) != 0 tests for one type.
     */
    public static final int DMCC_RESULT_TYPE_RESULT = 1;
    public static final int DMCC_RESULT_TYPE_XMLRESULT = 2;
    public static final int DMCC_RESULT_TYPE_XMLSTATS = 4;
    public static final int DMCC_RESULT_TYPE_IMAGE = 8;
    public static final int DMCC_RESULT_TYPE_GRAPHICS = 16;
    public static final int DMCC_RESULT_TYPE_TRAIN_RES = 32;
    public static final int DMCC_RESULT_TYPE_CQ_GRAPH = 64;
    public static final int DMCC_RESULT_TYPE_XMLCONTENT = 128;
    public static final int DMCC_RESULT_TYPE_INPUT_EVENT = 256;
    public static final int DMCC_RESULT_TYPE_MST_TEST = 512;
    public static final int DMCC_RESULT_TYPE_PCMREPORT = 1024;

    /**
     * Stored in commandData in place of a value for TRIGGER, IMAGE.LOAD, CONFIG.DEFAULT,
     * DEVICE.DEFAULT, DEVICE.TYPE and BEEP. The number is the negative of the
     * EXTERNAL_IMPLEMENTATION code below.
     */
    public static final int EXTERNAL_IMPL_CODE = -501;
    public static final String EXTERNAL_IMPLEMENTATION = "501";//if response from Android needs to be returned to DMCC

    static final int[] C11_CHKCHAR_OPTION = {1, 2};
    public static final boolean DEFAULT_C11_CHKCHAR_STATE = false;//disabled
    public static final String C11_CHKCHAR = "x34";
    public static final String POSTAL_AUX = "11";

    static final int[] MSI_CHKCHAR_OPTION = {1, 4, 2, 16, 8, 32};
    public static final boolean DEFAULT_MSI_CHKCHAR_STATE = false;//disabled
    public static final String MSI_CHKCHAR = "x40";
    /**
     * Listed high to low, so index 0 yields 0x4 and index 3 yields 0x1.
     */
    static final int[] DECODER_1D_SYMBOLORIENTATION = {0x4, 0x3, 0x2, 0x1};
    /**
     * Held for the life of the instance; the constructor reads its settings through this field.
     */
    private CameraConnector cameraConnector;
    /**
     * Kept per instance because several entries come from the connector's settings at construction
     * time, unlike the static tables above.
     */
    final int commandData[];

    /**
     * This field and the next call into the scanner library during class initialization. An
     * exception there surfaces as ExceptionInInitializerError, and any later use of the class
     * fails with NoClassDefFoundError.
     */
    protected static final String libVersion = BarcodeScanner.MWBgetLibVersionText();
    /**
     * Keeps only the last six characters of the device ID, so an ID ending in "123456" gives
     * "MX-123456". An ID shorter than six characters makes substring throw. The ID is fetched
     * twice, and the length comes from the second call.
     */
    public static final String DEFAULT_DEVICE_NAME = "MX-" +
            BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
    public static final int DEFAULT_CAMERA_ZOOM = 0;
    public static final int CAMERA_ZOOM_MIN = 0;
    public static final int CAMERA_ZOOM_MAX = 2;
    public static final int CAMERA_ZOOM_PERCENT_MIN = 100;
    public static final int CAMERA_ZOOM_PERCENT_MAX = 1000;

    /**
     * new String gives a separate object with the same content, so compare it with equals(), not
     * ==. The field is static and mutable, so a rename applies to every instance.
     */
    public static String deviceName = new String(DEFAULT_DEVICE_NAME);
    /**
     * Static and mutable, so this flag and the next are shared by all instances. They start from
     * the defaults above each time the class is loaded.
     */
    public static boolean C11_CHKCHAR_STATE = DEFAULT_C11_CHKCHAR_STATE;
    public static boolean MSI_CHKCHAR_STATE = DEFAULT_MSI_CHKCHAR_STATE;

    /**
     * Bits 0 and 2 give 1 | 4 = 5. Math.pow returns a double, and the int cast is exact for these
     * small powers.
     */
    static final int RSS_SUBCODES_TO_ENABLE = (int) Math.pow(2, 0) | (int) Math.pow(2, 2);

    /**
     * Bits 0 to 3 give 1 | 2 | 4 | 8 = 15.
     */
    static final int EANUPC_SUBCODES_TO_ENABLE = (int) Math.pow(2, 0)
            |
            (int) Math.pow(2, 1)
            |
            (int) Math.pow(2, 2)
            |
            (int) Math.pow(2, 3);
    static final int DEFAULT_ACTIVE_CODES = 0;//default
    static final int C25_DEFAULT_ACTIVE_SUBCODES = 0;//default
    static final int POSTAL_DEFAULT_ACTIVE_SUBCODES = 0;//default
    static final int PDF_DEFAULT_ACTIVE_SUBCODES = 0;//default

    public static final String SET_DATA_RESULT_TYPE = "57";
    public static final String SET_DEVICE_NAME = "61";
    public static final String stringTrue = "ON";
    public static final String stringFalse = "OFF";

    public static final String NO_ERROR = "0";


    /**
     * Throws NullPointerException if cameraConnector is null, because the table reads its fields.
     * The connector's settings are copied once here, so later changes to those fields do not
     * update commandData.
     */
    public CommonData(CameraConnector cameraConnector) {
        // Timing entries divide milliseconds by 1000 with integer division: 2500 gives 2, and
        // anything under 1000 gives 0. The LIGHT.AIMER entry is 1 for every camera mode except 0
        // and 3. The table's length must stay equal to the number of DmccCommands.
        this.cameraConnector = cameraConnector;

        // one value per DmccCommands entry, in the same order
        commandData = new int[]
                {
                        128,//SYMBOL.AZTECCODE
                        1024,//SYMBOL.CODABAR
                        4096,//SYMBOL.C11
                        32,//SYMBOL.C128
                        8,//SYMBOL.C39
                        512,//SYMBOL.C93
                        2,//SYMBOL.DATAMATRIX
                        2048,//SYMBOL.DOTCODE
                        16384,//SYMBOL.MAXICODE
                        8192,//SYMBOL.MSI
                        64,//SYMBOL.PDF417
                        1,//SYMBOL.QR
                        4,//SYMBOL.DATABAR
                        16,//SYMBOL.UPC-EAN
                        8,//DATABAR.EXPANDED
                        4,//DATABAR.LIMITED
                        1,//DATABAR.RSS14
                        1,//DATABAR.RSS14STACK
                        2,//SYMBOL.C25
                        32,//SYMBOL.COOP
                        8,//SYMBOL.IATA
                        1,//SYMBOL.I2O5
                        64,//SYMBOL.INVERTED
                        4,//SYMBOL.ITF14
                        16,//SYMBOL.MATRIX
                        1,//UPC-EAN.EAN13
                        2,//UPC-EAN.EAN8
                        4,//UPC-EAN.UPC-A
                        8,//UPC-EAN.UPC-E
                        16,//UPC-EAN.UPCE1
                        1,//SYMBOL.POSTNET
                        2,//SYMBOL.PLANET
                        4,//SYMBOL.4STATE-IMB
                        8,//SYMBOL.4STATE-RMC
                        0,//C11.CHKCHAR-OPTION
                        1,//I2O5.CHKCHAR
                        2,//C39.CHKCHAR
                        8,//C39.ASCII
                        8,//C93.ASCII
                        0,//UPC-EAN.SUPPLEMENT
                        0,//MSI.CHKCHAR-OPTION
                        4096,//C11.CODESIZE
                        256,//C25.CODESIZE
                        256,//I2O5.CODESIZE
                        8,//C39.CODESIZE
                        512,//C93.CODESIZE
                        1024,//CODABAR.CODESIZE
                        8192,//MSI.CODESIZE
                        0,//DEVICE.FIRMWARE-VER
                        2,//DECODER.EFFORT
                        1,//DECODER.1D-SYMBOLORIENTATION
                        cameraConnector.param_triggerType,//TRIGGER.TYPE
                        EXTERNAL_IMPL_CODE,//TRIGGER
                        (this.cameraConnector.param_cameraMode != 0 && this.cameraConnector.param_cameraMode != 3) ? 1 : 0,//__DISABLED_LIGHT.AIMER
                        this.cameraConnector.param_timeout / 1000,//__DISABLED_LIGHT.AIMER-TIMEOUT
                        0,//LIGHT.INTERNAL-ENABLE
                        EXTERNAL_IMPL_CODE,//IMAGE.LOAD
                        this.cameraConnector.param_imageFormat,//IMAGE.FORMAT
                        this.cameraConnector.param_jpegQuality,//IMAGE.QUALITY
                        this.cameraConnector.param_imageSize,//IMAGE.SIZE
                        this.cameraConnector.param_resultType,//DATA.RESULT-TYPE
                        EXTERNAL_IMPL_CODE,//CONFIG.DEFAULT
                        EXTERNAL_IMPL_CODE,//DEVICE.DEFAULT
                        53,//DEVICE.ID
                        0,//DEVICE.NAME
                        0,//DEVICE.SERIAL-NUMBER
                        EXTERNAL_IMPL_CODE,//DEVICE.TYPE
                        this.cameraConnector.param_focusTime / 1000,//FOCUS.FOCUSTIME
                        this.cameraConnector.param_timeout / 1000,//DECODER.MAX-SCAN-TIMEOUT
                        1,//COM.DMCC-RESPONSE
                        1,//COM.DMCC-HEADER
                        EXTERNAL_IMPL_CODE,//BEEP
                        1,//BEEP.GOOD
                        64,//SYMBOL.MICROPDF417
                        1,//MULTICODE.NUM-CODES
                        0,//MULTICODE.PARTIAL-RESULTS
                        0,//DECODER.REREAD-NOT-LAST-N
                        1,//MULTICODE.MAX-NUM-CODES
                        65536,//SYMBOL.TELEPEN
                        this.cameraConnector.MAX_THREADS,//DECODER.THREADS-USED
                        0,//DECODER.TARGET-DECODING
                        50,//DECODER.CENTERING-WINDOW
                        0,//DECODER.DISPLAY-TARGET
                        this.cameraConnector.RECT_FULL.left,//DECODER.ROI-PERCENT
                        0,//CAMERA.ZOOM
                        0,//CAMERA.ZOOM-PERCENT
                        1000,//DECODER.REREAD-TIME
                        16,//SYMBOL.4STATE-AUS
                        16,//SYMBOL.C39-CONVERT-TO-C32
                        1,//DECODER.USE-CENTERING
                        1,//DATABAR.GROUP
                        256,//C25.QZ-SIZE
                        1024,//CODABAR.QZ-SIZE
                        256,//I2O5.QZ-SIZE
                        8192,//MSI.QZ-SIZE
                        1,//QR.MODEL2
                        2,//QR.MICRO
                        65536,//TELEPEN.VERIFICATION
                        4096,//C11.VERIFICATION
                        32,//C128.VERIFICATION
                        256,//C25.VERIFICATION
                        512,//C93.VERIFICATION
                        8,//C39.VERIFICATION
                        1024,//CODABAR.VERIFICATION
                        256,//I2O5.VERIFICATION
                        16,//UPC-EAN.VERIFICATION
                        8192,//MSI.VERIFICATION
                        4,//DATABAR.VERIFICATION
                        65536//TELEPEN.FORCE-NUMERIC
                };
    }

    enum SymbologyGroup {
        ONED_STACKED_POSTAL,
        DATA_MATRIX,
        QR_MAXI_AZTEC_CODE,
        DOT_CODE,
        OCR
    }

    enum Operation {
        GET,
        SET,
        OTHER
    }

    /**
     * Names follow the TONE_ constants of android.media.ToneGenerator. A constant's ordinal
     * depends only on its position, so inserting or moving one changes the number every later
     * constant maps to.
     */
    enum AndroidTones {
        TONE_DTMF_0,     /* 0 - 9 */
        TONE_DTMF_1,
        TONE_DTMF_2,
        TONE_DTMF_3,
        TONE_DTMF_4,
        TONE_DTMF_5,
        TONE_DTMF_6,
        TONE_DTMF_7,
        TONE_DTMF_8,
        TONE_DTMF_9,
        TONE_DTMF_S,     /* star */
        TONE_DTMF_P,     /* pound */
        TONE_DTMF_A,
        TONE_DTMF_B,
        TONE_DTMF_C,
        TONE_DTMF_D,
        TONE_SUP_DIAL,        /* Supervisory (CEPT) Dial Tone */
        TONE_SUP_BUSY,        /* Supervisory (CEPT) Busy Tone */
        TONE_SUP_CONGESTION,    /* Supervisory (CEPT) Congestion Tone */
        TONE_SUP_RADIO_ACK,    /* Supervisory Radio Path Acknowlegment Tone */
        TONE_SUP_RADIO_NOTAVAIL,    /* Supervisory Radio Path Not Available Tone */
        TONE_SUP_ERROR,        /* Supervisory Error/Special Information Tone */
        TONE_SUP_CALL_WAITING,    /* Supervisory Call Waiting Tone */
        TONE_SUP_RINGTONE,        /* Supervisory Ring Tone */
        TONE_PROP_BEEP,        /* General Beep */
        TONE_PROP_ACK,        /* Positive Acknowlegement */
        TONE_PROP_NACK,        /* Negative Acknowlegement */
        TONE_PROP_PROMPT,        /* Prompt */
        TONE_PROP_BEEP2,        /* General double Beep */
        TONE_SUP_INTERCEPT,    /* Call intercept Tone */
        TONE_SUP_INTERCEPT_ABBREV, /* Abbreviated Call intercept Tone */
        TONE_SUP_CONGESTION_ABBREV, /* Abbreviated Congestion Tone */
        TONE_SUP_CONFIRM,        /* Confirm Tone */
        TONE_SUP_PIP,            /* Pip Tone */
        TONE_CDMA_DIAL_TONE_LITE,    /* CDMA Dial Tone */
        TONE_CDMA_NETWORK_USA_RINGBACK,    /* USA Ringback */
        TONE_CDMA_INTERCEPT,        /* Intercept */
        TONE_CDMA_ABBR_INTERCEPT,    /* Abbreviated Intercept */
        TONE_CDMA_REORDER,        /* Reorder */
        TONE_CDMA_ABBR_REORDER,    /* Abbreviated Reorder */
        TONE_CDMA_NETWORK_BUSY,    /* Network Busy */
        TONE_CDMA_CONFIRM,        /* Confirm */
        TONE_CDMA_ANSWER,        /* Answer */
        TONE_CDMA_NETWORK_CALLWAITING,    /* Call Waiting */
        TONE_CDMA_PIP,
        TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL,    /* ISDN: Normal */
        TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP,    /* ISDN: Intergroup */
        TONE_CDMA_CALL_SIGNAL_ISDN_SP_PRI,    /* ISDN: SP/PRI */
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT3,    /* ISDN: Pat3 */
        TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING,    /* ISDN: Ping Ring (for Call Waiting) */
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT5,    /* ISDN: Pat5 */
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT6,    /* ISDN: Pat6 */
        TONE_CDMA_CALL_SIGNAL_ISDN_PAT7,    /* ISDN: Pat7 */
        /* Supervisory signals */
        TONE_CDMA_HIGH_L,        /* CDMA High Tone Long */
        TONE_CDMA_MED_L,        /* CDMA Middle Tone Long */
        TONE_CDMA_LOW_L,        /* CDMA Low Tone Long */
        TONE_CDMA_HIGH_SS,    /* CDMA High Tone Short Short */
        TONE_CDMA_MED_SS,        /* CDMA Middle Tone Short Short */
        TONE_CDMA_LOW_SS,        /* CDMA Low Tone Short Short */
        TONE_CDMA_HIGH_SSL,    /* CDMA High Tone Short Short Long */
        TONE_CDMA_MED_SSL,        /* CDMA Middle Tone Short Short Long */
        TONE_CDMA_LOW_SSL,        /* CDMA Low Tone Short Short Long */
        TONE_CDMA_HIGH_SS_2,    /* CDMA High Tone Short Short 2 */
        TONE_CDMA_MED_SS_2,        /* CDMA Middle Tone Short Short 2 */
        TONE_CDMA_LOW_SS_2,        /* CDMA Low Tone Short Short 2 */
        TONE_CDMA_HIGH_SLS,    /* CDMA High Tone Short Long Short */
        TONE_CDMA_MED_SLS,        /* CDMA Middle Tone Short Long Short */
        TONE_CDMA_LOW_SLS,        /* CDMA Low Tone Short Long Short */
        TONE_CDMA_HIGH_S_X4,    /* CDMA High Tone Short Short Short Short */
        TONE_CDMA_MED_S_X4,    /* CDMA Middle Tone Short Short Short Short */
        TONE_CDMA_LOW_S_X4,    /* CDMA Low Tone Short Short Short Short */
        TONE_CDMA_HIGH_PBX_L,        /* CDMA High PBX Long */
        TONE_CDMA_MED_PBX_L,        /* CDMA Middle PBX Long */
        TONE_CDMA_LOW_PBX_L,        /* CDMA Low PBX Long */
        TONE_CDMA_HIGH_PBX_SS,    /* CDMA High PBX Short Short */
        TONE_CDMA_MED_PBX_SS,        /* CDMA Middle PBX Short Short */
        TONE_CDMA_LOW_PBX_SS,        /* CDMA Low PBX Short Short */
        TONE_CDMA_HIGH_PBX_SSL,    /* CDMA High PBX Short Short Long */
        TONE_CDMA_MED_PBX_SSL,        /* CDMA Middle PBX Short Short Long */
        TONE_CDMA_LOW_PBX_SSL,        /* CDMA Low PBX Short Short Long */
        TONE_CDMA_HIGH_PBX_SLS,    /* CDMA High PBX Short Long Short */
        TONE_CDMA_MED_PBX_SLS,        /* CDMA Middle PBX Short Long Short */
        TONE_CDMA_LOW_PBX_SLS,        /* CDMA Low PBX Short Long Short */
        TONE_CDMA_HIGH_PBX_S_X4,    /* CDMA High PBX Short Short Short Short */
        TONE_CDMA_MED_PBX_S_X4,    /* CDMA MIddle PBX Short Short Short Short */
        TONE_CDMA_LOW_PBX_S_X4,    /* CDMA Low PBX Short Short Short Short */
        TONE_CDMA_ALERT_NETWORK_LITE,    /* Network Alert */
        TONE_CDMA_ALERT_AUTOREDIAL_LITE,    /* Auto Redial Alert */
        TONE_CDMA_ONE_MIN_BEEP,    /* One Minute Beep */
        TONE_CDMA_KEYPAD_VOLUME_KEY_LITE,    /* Key Press Volume */
        TONE_CDMA_PRESSHOLDKEY_LITE,    /* Hold Key Press Volume */
        TONE_CDMA_ALERT_INCALL_LITE,    /* Incoming Call Alert */
        TONE_CDMA_EMERGENCY_RINGBACK,    /* Emergency Callback */
        TONE_CDMA_ALERT_CALL_GUARD,    /* Call Guard */
        /* Soft Error Lite */
        TONE_CDMA_SOFT_ERROR_LITE,
        /* CallDrop Lite */
        TONE_CDMA_CALLDROP_LITE,
        TONE_CDMA_NETWORK_BUSY_ONE_SHOT, /* Network Busy */
        TONE_CDMA_ABBR_ALERT,
        /* Signal Off */
        TONE_CDMA_SIGNAL_OFF

    }


}
