/*
 * Turns one text-protocol command into reads and writes of barcode decoder state. Each instance
 * binds a DmccCommands value to the decoder arguments it needs, and run answers a GET, SET or
 * OTHER request for that command. run picks a handler group by comparing the command's ordinal
 * with the commandGroups boundaries, then checks param_count and argument ranges before it changes
 * anything. Settings go to one of three places: BarcodeScanner code, subcode, flag and param
 * calls; public fields on the shared CameraConnector; or this instance's own cached fields, which
 * later GETs report back. Replies are "ON"/"OFF", a number, an empty string after a successful
 * SET, or one of the error constants.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.SolvilioCameraManager;

import java.util.ArrayList;
import java.util.Arrays;

class CameraCommands extends CommonData {

    /**
     * Upper length kept by the min-length group. GET reports it as 40 until a SET stores a new
     * value, and no BarcodeScanner call in this class receives it.
     */
    private int mw_command_arg3 = 40;
    /**
     * Min-length on/off state, reported first by the min-length GET. It starts as ON and is
     * replaced on every valid min-length SET.
     */
    private boolean minlen_state_ON_OFF = true;
    private CameraConnector cameraConnector;
    public final DmccCommands command;
    /**
     * Cached so run can place the command in a group with plain integer comparisons against
     * commandGroups. The group a command falls in therefore depends on its declaration position in
     * DmccCommands.
     */
    public final int commandOrdinal;
    public final int mw_command_arg1;
    /**
     * Not final because several SET branches overwrite it. For symbology, subcode and flag
     * commands it is the subcode or flag mask passed to BarcodeScanner. For option commands
     * (check-character choice, supplement, effort, orientation, aimer, aimer timeout, min length)
     * it caches the last accepted value, which GET returns. The cache belongs to this instance
     * only, and nothing reads those options back from the scanner.
     */
    public int mw_command_arg2;
    public final boolean gets;
    public final boolean sets;
    public final boolean defaults;
    public final boolean resets;
    /**
     * Number of defaults the chosen constructor supplied, from 0 to 3. Defaults beyond that count
     * hold -1.
     */
    public final int arg_count;
    /**
     * Only DEVICE_ID reads a default in this class: its GET returns default1 as text, so an
     * instance built without defaults answers "-1".
     */
    public final int default1;
    public final int default2;
    public final int default3;

    /**
     * Shortest form: no defaults, so arg_count is 0 and default1 to default3 are -1. Each
     * constructor repeats the same assignments and differs only in arg_count and the defaults it
     * stores.
     */
    CameraCommands(CameraConnector cameraConnector, DmccCommands command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets) {
        super(cameraConnector);
        this.cameraConnector = cameraConnector;
        this.command = command;
        this.commandOrdinal = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets = gets;
        this.sets = sets;
        this.defaults = defaults;
        this.resets = resets;
        this.arg_count = 0;
        this.default1 = -1;
        this.default2 = -1;
        this.default3 = -1;
    }

    /**
     * One default: arg_count is 1, default1 comes from the caller, and default2 and default3 are
     * set to -1.
     */
    CameraCommands(CameraConnector cameraConnector, DmccCommands command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int default1) {
        super(cameraConnector);
        this.cameraConnector = cameraConnector;
        this.command = command;
        this.commandOrdinal = command.ordinal();
        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets = gets;
        this.sets = sets;
        this.defaults = defaults;
        this.resets = resets;
        this.arg_count = 1;
        this.default1 = default1;
        this.default2 = -1;
        this.default3 = -1;
    }

    /**
     * Two defaults: arg_count is 2, and only default3 is left at -1.
     */
    CameraCommands(CameraConnector cameraConnector, DmccCommands command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int default1, int default2) {
        super(cameraConnector);
        this.cameraConnector = cameraConnector;
        this.command = command;

        this.commandOrdinal = command.ordinal();

        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets = gets;
        this.sets = sets;
        this.defaults = defaults;
        this.resets = resets;
        this.arg_count = 2;
        this.default1 = default1;
        this.default2 = default2;
        this.default3 = -1;
    }

    /**
     * Three defaults: arg_count is 3, with no -1 placeholders.
     */
    CameraCommands(CameraConnector cameraConnector, DmccCommands command, int mw_command_arg1, int mw_command_arg2, boolean gets, boolean sets, boolean defaults, boolean resets, int default1, int default2, int default3) {
        super(cameraConnector);
        this.cameraConnector = cameraConnector;
        this.command = command;

        this.commandOrdinal = command.ordinal();

        this.mw_command_arg1 = mw_command_arg1;
        this.mw_command_arg2 = mw_command_arg2;
        this.gets = gets;
        this.sets = sets;
        this.defaults = defaults;
        this.resets = resets;
        this.arg_count = 3;
        this.default1 = default1;
        this.default2 = default2;
        this.default3 = default3;
    }

    //region Symbology Functions

    private boolean isBarcodeSymbologyActive(int code) {
        // True only when every bit of code is among the active codes. For example, active 0x0C
        // with code 0x04 gives 0x04 == 0x04, which is true, but code 0x06 gives 0x04 != 0x06,
        // which is false.
        int active = BarcodeScanner.MWBgetActiveCodes();
        return (active & code) == code;
    }

    private boolean isBarcodeSymbologySubcodeActive(int code, int subcode) {
        // Same all-bits test against the active subcodes of one code, so a multi-bit subcode mask
        // counts as active only if all its bits are on.
        int active = BarcodeScanner.MWBgetActiveSubcodes(code);
        return (active & subcode) == subcode;
    }

    /**
     * Same all-bits test over a code's flags. GET handlers use it to report flag-backed settings
     * such as check characters and ASCII modes as ON or OFF.
     */
    public final boolean isBarcodeSymbologySettingActive(int barcode, int flag) {
        int active = BarcodeScanner.MWBgetFlags(barcode);
        return (active & flag) == flag;
    }

    /**
     * Codes whose main enable follows their subcodes in setSymbologySubcode; membership is tested
     * by Integer value. 0x40 is the same code 64 that the symbology group routes through subcodes.
     */
    private final ArrayList<Integer> typesThatAreToggledBySubtypes = new ArrayList<>(Arrays.asList(0x100, 0x8000, 0x40));

    //endregion

    //region Set Symbology Functions

    public void setSymbologySubcode(int mw_barcode_type, int mw_subcode, boolean state) {
        // The subcode changes first, so the active-subcode count read below already includes this
        // change.
        if (state) {
            BarcodeScanner.MWBenableSubcode(mw_barcode_type, mw_subcode);
        } else {
            BarcodeScanner.MWBdisableSubcode(mw_barcode_type, mw_subcode);
        }
        //some subcodes are toggled together with their main type
        if (typesThatAreToggledBySubtypes.contains(mw_barcode_type)) {
            // Enabling any subcode of a listed code also enables the code itself.
            if (state) {
                BarcodeScanner.MWBenableCode(mw_barcode_type);
            } else {
                // Disabling leaves the code on while any subcode remains. With two subcodes on,
                // turning one off keeps the code enabled; turning off the second makes the count 0
                // and disables the code.
                int activeSubcodes = BarcodeScanner.MWBgetActiveSubcodes(mw_barcode_type);
                if (activeSubcodes == 0) {
                    BarcodeScanner.MWBdisableCode(mw_barcode_type);
                }
            }
        }
    }

    /**
     * Clears every flag in param_list for one code. Check-character SETs call it before enabling a
     * single option, so at most one option flag from the list stays set. An empty list does
     * nothing.
     */
    public static void disableAllFlags(final int barcode, final int[] param_list) {
        for (int param : param_list) {
            BarcodeScanner.MWBdisableFlag(barcode, param);
        }
    }

    //endregion

    public String run(Operation operation, int arg1, int arg2, int arg3, int param_count) {
        // Answers one request for this command. param_count is the number of values the caller
        // gave, and -1 is accepted wherever an exact count is, so -1 passes every count check;
        // arg1 to arg3 carry the values. For on/off SETs, arg1 == 1 means on and every other value
        // means off. Every check returns before any state is written, so a rejected SET changes
        // nothing.
        boolean param_on = false;
        boolean param_state_on = false;
        // Default reply. GET branches that only set "ON" when a bit is active rely on this default
        // to answer "OFF".
        String responseString = "OFF";
        // Every rejected count or range in this method returns this same error text, except where
        // PARAMETER_REJECTED or INVALID_COMMAND is returned.
        String unknownParameterError = INVALID_PARAM_OR_MISSING_FEATURE;

        /////////////////////////////////////////////////////////////////////////////////////////////////////
        if (commandOrdinal >= 0 && commandGroups[0] > commandOrdinal) {
            //Enable/disable Barcode Symbology
            if (operation == Operation.GET) {
                // Main symbology on/off group. GET takes no parameters, so any positive count is
                // rejected while 0 and -1 pass.
                if (param_count > 0) {
                    return unknownParameterError;
                }
                // Code 64 is read and written through its subcode mask in mw_command_arg2 rather
                // than through the code bit. Because 0x40 is in typesThatAreToggledBySubtypes,
                // setSymbologySubcode also turns code 64 itself on or off along with its subcodes.
                if (mw_command_arg1 == 64) {
                    if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                        responseString = "ON";
                    }
                } else //handle 64 differently
                {
                    if (isBarcodeSymbologyActive(mw_command_arg1)) {
                        responseString = "ON";
                    }
                }
            } else if (operation == Operation.SET) {
                // SET needs exactly one value or -1. A successful SET replies with an empty
                // string.
                if (param_count == -1 || param_count == 1) {
                    param_on = arg1 == 1;
                    if (param_on) {
                        if (mw_command_arg1 == 64) {
                            setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, true);
                        } else {
                            BarcodeScanner.MWBenableCode(mw_command_arg1);
                        }
                    } else {
                        if (mw_command_arg1 == 64) {
                            setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, false);
                        } else {
                            BarcodeScanner.MWBdisableCode(mw_command_arg1);
                        }
                    }
                    responseString = "";
                } else {
                    return unknownParameterError;
                }
            }

        }
        /////////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[0] && commandGroups[1] > commandOrdinal) {
            //Enable/disable barcode subcodes
            if (operation == Operation.GET) {
                // Subcode on/off group. mw_command_arg1 is the code and mw_command_arg2 the
                // subcode mask, both fixed for each instance.
                if (param_count > 0) {
                    return unknownParameterError;
                }
                if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                    responseString = "ON";
                }
            } else if (operation == Operation.SET) {
                // Any arg1 other than 1 disables the subcode. setSymbologySubcode keeps the main
                // code in step for the listed types.
                if (param_count == -1 || param_count == 1) {
                    param_on = arg1 == 1;
                    setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, param_on);

                    responseString = "";
                } else {
                    return unknownParameterError;
                }
            }

        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[1] && commandGroups[2] > commandOrdinal) {
            //Check characters, ASCII modes and supplements
            if (operation == Operation.GET) {
                // Check-character, ASCII-mode and supplement group. Option commands answer from
                // the cached mw_command_arg2, while flag commands read the flag bits live.
                // Commands in this range without a case answer an empty string.
                if (param_count > 0) {
                    return unknownParameterError;
                }
                switch (command) {
                    case C11_CHKCHAR_OPTION:
                    case UPC_EAN_SUPPLEMENT:
                    case MSI_CHKCHAR_OPTION: {
                        // Reports the last accepted option, or the constructor's value if no SET
                        // has run.
                        responseString = String.valueOf(this.mw_command_arg2);
                        break;
                    }
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII: {
                        // For these commands the flag mask is mw_command_arg2, fixed at
                        // construction.
                        if (isBarcodeSymbologySettingActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        }
                        break;
                    }
                    default: {
                        return "";
                    }
                }

            } else if (operation == Operation.SET) {
                // Every SET in this group takes one value or -1.
                if (param_count != -1 && param_count != 1) {
                    return unknownParameterError;
                }
                param_on = arg1 == 1;
                switch (command) {
                    case C11_CHKCHAR_OPTION: {
                        // C11 accepts only options 0 and 1, which index the C11_CHKCHAR_OPTION
                        // array below, so that array needs at least two entries.
                        if (arg1 != 0 && arg1 != 1) {
                            return unknownParameterError;
                        }
                        // Outside the case labels, C11_CHKCHAR_OPTION names the int array of
                        // option flags, not the enum constant. The option is stored even when
                        // C11_CHKCHAR_STATE is false, so GET reports the chosen option although no
                        // flag is set.
                        boolean checkCharState = C11_CHKCHAR_STATE;
                        this.mw_command_arg2 = arg1;
                        // Clearing every option flag first leaves at most the selected option
                        // active. For example, arg1 = 1 clears all listed flags, then sets
                        // C11_CHKCHAR_OPTION[1] if the state is on.
                        disableAllFlags(mw_command_arg1, C11_CHKCHAR_OPTION);
                        if (checkCharState) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, C11_CHKCHAR_OPTION[this.mw_command_arg2]);
                        }
                        break;
                    }
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII: {
                        if (param_on) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, this.mw_command_arg2);
                        } else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1, this.mw_command_arg2);
                        }
                        break;
                    }
                    case UPC_EAN_SUPPLEMENT: {
                        // The supplement setting ranges from 0 to 4 and is cached, but the scanner
                        // only learns whether it is zero: 0 enables flag 1 on the code, and any
                        // value from 1 to 4 disables it. For example, arg1 = 3 stores 3 and
                        // disables flag 1.
                        if (arg1 < 0 || 4 < arg1) {
                            return unknownParameterError;
                        }
                        this.mw_command_arg2 = arg1;
                        if (arg1 > 0) {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1, 1);
                        } else {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, 1);
                        }
                        break;
                    }
                    case MSI_CHKCHAR_OPTION: {
                        // MSI options 0 to 5 index MSI_CHKCHAR_OPTION, so that array needs at
                        // least six entries. The same clear-then-enable steps as C11 follow, and
                        // the choice is cached even when MSI_CHKCHAR_STATE is false.
                        if (arg1 < 0 || 5 < arg1) {
                            return unknownParameterError;
                        }
                        boolean checkCharState = MSI_CHKCHAR_STATE;
                        this.mw_command_arg2 = arg1;
                        disableAllFlags(mw_command_arg1, MSI_CHKCHAR_OPTION);
                        if (checkCharState) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, MSI_CHKCHAR_OPTION[this.mw_command_arg2]);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every SET in this group that passed its checks ends here, including commands
                // with no case, which succeed without changing anything.
                responseString = "";

            }
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[2] && commandGroups[3] > commandOrdinal) {
            //MIN LENGTH
            //WITH 2 PARAMS
            param_state_on = arg1 == 1;
            // Min-length group. GET replies with three fields, for example "ON 4 40": the state,
            // the cached minimum in mw_command_arg2 and the cached maximum in mw_command_arg3.
            if (operation == Operation.GET) {
                if (param_count > 0) {
                    return unknownParameterError;
                }
                responseString = minlen_state_ON_OFF ? "ON" : "OFF";
                responseString += " " + String.valueOf(this.mw_command_arg2);
                responseString += " " + String.valueOf(this.mw_command_arg3);
            } else if (operation == Operation.SET) {
                if (param_count == -1 || param_count == 3) {
                    // SET takes three values: on/off in arg1, the minimum in arg2 and the maximum
                    // in arg3. Both lengths must lie in 2..50, with the maximum not below the
                    // minimum. For example, (1, 4, 20) passes, while (1, 4, 3) and (1, 1, 20) are
                    // rejected.
                    if (arg2 < 2 || 50 < arg2 || arg3 < arg2 || 50 < arg3) {
                        return unknownParameterError;
                    }
                    // The state and both lengths are cached before the scanner call, so GET
                    // reflects the accepted request.
                    minlen_state_ON_OFF = param_state_on;
                    this.mw_command_arg2 = arg2;
                    this.mw_command_arg3 = arg3;
                    // With the state ON the scanner's minimum length is set to 0; with it OFF the
                    // scanner receives arg2. arg3 reaches no scanner call here and is kept only
                    // for GET.
                    if (param_state_on) {
                        BarcodeScanner.MWBsetMinLength(mw_command_arg1, 0);
                    } else {
                        BarcodeScanner.MWBsetMinLength(this.mw_command_arg1, arg2);
                    }

                    responseString = "";
                } else {
                    return unknownParameterError;
                }
            }

        }
        //////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[3] && commandGroups[4] > commandOrdinal) {
            //SIMPLE, OTHER, NO SBCODE
            //SPECIAL
            if (operation == Operation.GET) {
                // Firmware version, decoder effort and 1D orientation. GETs take no parameters,
                // and commands in this range without a case answer an empty string.
                if (param_count > 0) {
                    return unknownParameterError;
                }
                switch (command) {
                    case DEVICE_FIRMWARE_VER: {
                        responseString = libVersion;
                        break;
                    }
                    case DECODER_EFFORT: {
                        // Effort and orientation answer from the value cached by their last SET,
                        // not from the scanner.
                        responseString = String.valueOf(this.mw_command_arg2);
                        break;
                    }
                    case DECODER_1D_SYMBOLORIENTATION: {
                        responseString = String.valueOf(this.mw_command_arg2);
                        break;
                    }

                    default: {
                        return "";
                    }
                }

            } else if (operation == Operation.SET) {
                switch (command) {
                    case DEVICE_FIRMWARE_VER: {
                        // Read-only: SET is refused with INVALID_COMMAND whatever the arguments.
                        return INVALID_COMMAND;
                    }
                    case DECODER_EFFORT: {
                        // Effort must be 1 to 5. It is written to the shared connector, the local
                        // cache and the scanner together, so the three stay in step.
                        if ((param_count == -1 || param_count == 1) && (arg1 >= 1 && 5 >= arg1)) {
                            cameraConnector.param_effortLevel = arg1;
                            this.mw_command_arg2 = arg1;
                            BarcodeScanner.MWBsetLevel(arg1);

                            responseString = "";
                        } else {
                            return unknownParameterError;
                        }
                        break;
                    }
                    case DECODER_1D_SYMBOLORIENTATION: {
                        // Orientation 0 to 3 is an index into the DECODER_1D_SYMBOLORIENTATION int
                        // array (not the enum constant of the same name). The array entry is the
                        // direction passed to MWBsetDirection, so the array needs at least four
                        // entries.
                        if ((param_count == -1 || param_count == 1) && (arg1 >= 0 && 3 >= arg1)) {
                            this.mw_command_arg2 = arg1;
                            BarcodeScanner.MWBsetDirection(DECODER_1D_SYMBOLORIENTATION[this.mw_command_arg2]);

                            responseString = "";
                        } else {
                            return unknownParameterError;
                        }
                        break;
                    }

                    default: {
                        return "";
                    }
                }
            }

        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[4] && commandGroups[5] > commandOrdinal) {
            //AIMER, TRIG, OTHER 2, NO SBCODE
            //SPECIAL

            if (operation == Operation.GET) {
                // Trigger, aimer, image, device, timing, beep and multicode settings. Most values
                // live on the shared CameraConnector, so every CameraCommands built with that
                // connector sees them. The aimer and aimer timeout values live only in this
                // instance's mw_command_arg2.
                switch (command) {
                    case TRIGGER_TYPE: {
                        responseString = String.valueOf(cameraConnector.param_triggerType);
                        break;
                    }

                    case LIGHT_AIMER: {
                        responseString = String.valueOf(this.mw_command_arg2);
                        break;
                    }
                    case LIGHT_AIMER_TIMEOUT: {
                        responseString = String.valueOf(this.mw_command_arg2);
                        break;
                    }

                    case IMAGE_FORMAT: {
                        responseString = String.valueOf(cameraConnector.param_imageFormat);
                        break;
                    }
                    case IMAGE_QUALITY: {
                        responseString = String.valueOf(cameraConnector.param_jpegQuality);
                        break;
                    }
                    case IMAGE_SIZE: {
                        responseString = String.valueOf(cameraConnector.param_imageSize);
                        break;
                    }
                    case DATA_RESULT_TYPE: {
                        responseString = String.valueOf(cameraConnector.param_resultType);
                        break;
                    }
                    case DEVICE_ID: {
                        // Answers with default1 from construction rather than any live device
                        // value.
                        responseString = String.valueOf(default1);
                        break;
                    }
                    case DEVICE_NAME: {
                        responseString = deviceName;
                        break;
                    }
                    case DEVICE_SERIAL_NUMBER: {
                        // Read from the scanner library on each request; SET of this command is
                        // refused below.
                        responseString = BarcodeScanner.MWBgetDeviceID();
                        break;
                    }

                    case FOCUS_FOCUSTIME: {
                        // The connector stores milliseconds, and GET reports whole seconds by
                        // integer division. For example, 3000 gives "3" and 2500 would give "2".
                        responseString = String.valueOf(cameraConnector.param_focusTime / 1000);
                        break;
                    }
                    case DECODER_MAX_SCAN_TIMEOUT: {
                        responseString = String.valueOf(cameraConnector.param_timeout / 1000);
                        break;
                    }
                    case COM_DMCC_RESPONSE: {
                        responseString = String.valueOf(cameraConnector.param_dmcc_response);
                        break;
                    }
                    case COM_DMCC_HEADER: {
                        responseString = String.valueOf(cameraConnector.param_dmcc_header);
                        break;
                    }

                    case BEEP_GOOD: {
                        // Two values separated by a space, for example "2 1" for two beeps at
                        // pitch 1.
                        responseString = String.valueOf(cameraConnector.numberOfBeeps) + " " +
                                String.valueOf(cameraConnector.beepPitch);
                        break;
                    }

                    case SYMBOL_MICROPDF417: {
                        if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        }
                        break;
                    }

                    case MULTICODE_NUMBER_OF_CODES: {
                        responseString = String.valueOf(cameraConnector.param_numberOfCodes);
                        break;
                    }
                    case MULTICODE_ALLOW_PARTIAL: {
                        if (cameraConnector.param_allowPartial) {
                            responseString = "ON";
                        }
                        break;
                    }
                    case MULTICODE_ALLOW_REREAD: {
                        responseString = String.valueOf(cameraConnector.param_allowReRead);
                        break;
                    }
                    case MULTICODE_MAX_NUMBER_OF_CODES: {
                        // Unlike the other getters here, this one takes a selector in arg1 (one
                        // value or -1) and returns directly, before the shared no-parameter check
                        // below. Selector 0 gives the overall code count, and 1, 2, 3 and 5 give a
                        // per-type maximum; 4 and every other value are rejected.
                        if (param_count == -1 || param_count == 1) {
                            switch (arg1) {
                                case 0: {
                                    responseString = String.valueOf(cameraConnector.param_numberOfCodes);
                                    break;
                                }
                                case 1: {
                                    //DM
                                    responseString = String.valueOf(cameraConnector.param_max_DM);
                                    break;
                                }
                                case 2: {
                                    responseString = String.valueOf(cameraConnector.param_max_QR_Maxi_Aztec);
                                    break;
                                }
                                case 3: {
                                    responseString = String.valueOf(cameraConnector.param_max_1D_Stacked_Postal);
                                    break;
                                }
                                case 5: {
                                    responseString = String.valueOf(cameraConnector.param_max_DotCode);
                                    break;
                                }
                                default: {
                                    return unknownParameterError;
                                }
                            }
                        } else {
                            return unknownParameterError;
                        }

                        return responseString;
                    }

                    case SYMBOL_TELEPEN: {
                        if (isBarcodeSymbologyActive(mw_command_arg1)) {
                            responseString = "ON";
                        }
                        break;

                    }

                    default: {
                        return "";
                    }
                }
                //these getters take no parameters
                if (param_count > 0) {
                    // This check runs after the switch, so a getter called with parameters
                    // computes its reply and then discards it. Commands without a case have
                    // already returned an empty string.
                    return unknownParameterError;
                }

            } else if (operation == Operation.SET) {
                switch (command) {
                    case TRIGGER_TYPE: {
                        // && binds tighter than ||, so the request is rejected when the count is
                        // wrong or when arg1 is neither 2 nor 5. For example, arg1 = 3 fails and
                        // arg1 = 5 passes.
                        if (param_count != -1 && param_count != 1 || arg1 != 2 && arg1 != 5) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_triggerType = arg1;
                        break;
                    }
                    case LIGHT_AIMER: {
                        if (param_count != -1 && param_count != 1 || arg1 != 0 && arg1 != 1) {
                            return unknownParameterError;
                        }
                        this.mw_command_arg2 = arg1;

                        break;
                    }
                    case LIGHT_AIMER_TIMEOUT: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        // The timeout range of 0 to 600 is checked separately from the count, and
                        // the value is only cached in mw_command_arg2.
                        if (arg1 < 0 || 600 < arg1) {
                            return unknownParameterError;
                        }
                        this.mw_command_arg2 = arg1;

                        break;
                    }
                    case IMAGE_FORMAT: {
                        // Format 0 to 2, quality 0 to 100 and size 0 to 3 are stored as plain
                        // connector values, with no scanner call here.
                        if (!(param_count == -1 || param_count == 1) || (arg1 < 0 || 2 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_imageFormat = arg1;

                        break;
                    }
                    case IMAGE_QUALITY: {
                        if (!(param_count == -1 || param_count == 1) || (arg1 < 0 || 100 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_jpegQuality = arg1;

                        break;
                    }
                    case IMAGE_SIZE: {
                        if (!(param_count == -1 || param_count == 1) || (arg1 < 0 || 3 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_imageSize = arg1;

                        break;
                    }
                    case DATA_RESULT_TYPE: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // No range check: any integer is stored as the result type.
                        cameraConnector.param_resultType = arg1;

                        break;
                    }
                    case DEVICE_ID:
                    case DEVICE_SERIAL_NUMBER: {
                        // Both are read-only and refuse SET.
                        return INVALID_COMMAND;
                    }

                    case FOCUS_FOCUSTIME: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        if (arg1 < 0 || 10 < arg1) {
                            return unknownParameterError;
                        }
                        // Seconds 0 to 10 are stored as milliseconds in both the connector and the
                        // static SolvilioCameraManager.REFOCUSING_DELAY, so the change reaches
                        // every user of that static field. For example, 4 stores 4000.
                        SolvilioCameraManager.REFOCUSING_DELAY = cameraConnector.param_focusTime = arg1 * 1000;

                        break;
                    }
                    case DECODER_MAX_SCAN_TIMEOUT: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        if (arg1 < 0 || 120 < arg1) {
                            return unknownParameterError;
                        }
                        // The scan timeout of 0 to 120 seconds is kept in milliseconds. For
                        // example, 30 stores 30000, which GET reports back as 30.
                        cameraConnector.param_timeout = arg1 * 1000;

                        break;
                    }
                    case COM_DMCC_RESPONSE: {
                        if (!(param_count == -1 || param_count == 1)
                                || (arg1 < 0 || 2 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_dmcc_response = arg1;

                        break;
                    }
                    case COM_DMCC_HEADER: {
                        if (!(param_count == -1 || param_count == 1)
                                || (arg1 < 0 || 2 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_dmcc_header = arg1;

                        break;
                    }

                    case BEEP_GOOD: {
                        // Needs both values, or -1: a beep count of 0 to 3 in arg1 and a pitch of
                        // 0 to 2 in arg2.
                        if (!(param_count == -1 || param_count == 2)) {
                            return unknownParameterError;
                        }
                        if (arg1 < 0 || 3 < arg1 || arg2 < 0 || 2 < arg2) {
                            return unknownParameterError;
                        }
                        cameraConnector.numberOfBeeps = arg1;
                        cameraConnector.beepPitch = arg2;
                        break;
                    }

                    case SYMBOL_MICROPDF417: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        param_on = arg1 == 1;
                        setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, param_on);

                        break;
                    }

                    case MULTICODE_NUMBER_OF_CODES: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // Sets the total number of codes per scan, 1 to 255, then lowers each
                        // per-type maximum to the new total so none exceeds it. For example, a
                        // total of 3 with param_max_DM at 5 leaves param_max_DM at 3, while a
                        // per-type maximum of 2 stays 2.
                        if (arg1 < 1 || 255 < arg1) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_numberOfCodes = arg1;
                        if (cameraConnector.param_max_DM > cameraConnector.param_numberOfCodes) {
                            cameraConnector.param_max_DM = cameraConnector.param_numberOfCodes;
                        }
                        if (cameraConnector.param_max_QR_Maxi_Aztec > cameraConnector.param_numberOfCodes) {
                            cameraConnector.param_max_QR_Maxi_Aztec = cameraConnector.param_numberOfCodes;
                        }
                        if (cameraConnector.param_max_1D_Stacked_Postal > cameraConnector.param_numberOfCodes) {
                            cameraConnector.param_max_1D_Stacked_Postal = cameraConnector.param_numberOfCodes;
                        }
                        if (cameraConnector.param_max_DotCode > cameraConnector.param_numberOfCodes) {
                            cameraConnector.param_max_DotCode = cameraConnector.param_numberOfCodes;
                        }
                        // Flag 0x100 on code 0 is set only while more than one code is expected,
                        // so it follows the total on every change.
                        if (cameraConnector.param_numberOfCodes > 1) {
                            BarcodeScanner.MWBenableFlag(0, 0x100);
                        } else {
                            BarcodeScanner.MWBdisableFlag(0, 0x100);
                        }


                        break;
                    }
                    case MULTICODE_ALLOW_PARTIAL: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // Any value other than 1 turns partial results off.
                        cameraConnector.param_allowPartial = arg1 == 1;

                        break;
                    }
                    case MULTICODE_ALLOW_REREAD: {
                        if (!(param_count == -1 || param_count == 1) || (arg1 < 0 || 100 < arg1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_allowReRead = arg1;

                        break;
                    }
                    case MULTICODE_MAX_NUMBER_OF_CODES: {
                        // Takes a selector of 0 to 5 in arg1 and a count of 0 to 255 in arg2.
                        // Selector 0 with count 0 is rejected separately, which keeps the total
                        // from becoming 0.
                        if (!(param_count == -1 || param_count == 2) || (arg1 < 0 || 5 < arg1)
                                || (arg2 < 0 || 255 < arg2)) {
                            return unknownParameterError;
                        }
                        if (arg1 == 0 && arg2 == 0) {
                            return unknownParameterError;
                        }
                        switch (arg1) {
                            case 0: {
                                // Same steps as MULTICODE_NUMBER_OF_CODES: set the total, clamp
                                // each per-type maximum to it and follow it with flag 0x100. Keep
                                // both copies alike.
                                cameraConnector.param_numberOfCodes = arg2;
                                if (cameraConnector.param_max_DM > cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_DM = cameraConnector.param_numberOfCodes;
                                }
                                if (cameraConnector.param_max_QR_Maxi_Aztec > cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_QR_Maxi_Aztec = cameraConnector.param_numberOfCodes;
                                }
                                if (cameraConnector.param_max_1D_Stacked_Postal > cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_1D_Stacked_Postal = cameraConnector.param_numberOfCodes;
                                }
                                if (cameraConnector.param_max_DotCode > cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_DotCode = cameraConnector.param_numberOfCodes;
                                }
                                if (cameraConnector.param_numberOfCodes > 1) {
                                    BarcodeScanner.MWBenableFlag(0, 0x100);
                                } else {
                                    BarcodeScanner.MWBdisableFlag(0, 0x100);
                                }
                                break;
                            }
                            case 1: {
                                //DM
                                if (arg2 <= cameraConnector.param_numberOfCodes) {
                                    // A per-type maximum may not exceed the current total. For
                                    // example, with a total of 2, arg2 = 3 returns
                                    // PARAMETER_REJECTED, so raise the total first and then the
                                    // per-type maximum.
                                    cameraConnector.param_max_DM = arg2;
                                } else {
                                    return PARAMETER_REJECTED;
                                }
                                break;
                            }
                            case 2: {
                                if (arg2 <= cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_QR_Maxi_Aztec = arg2;
                                } else {
                                    return PARAMETER_REJECTED;
                                }
                                break;
                            }
                            case 3: {
                                if (arg2 <= cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_1D_Stacked_Postal = arg2;
                                } else {
                                    return PARAMETER_REJECTED;
                                }
                                break;
                            }
                            case 5: {
                                if (arg2 <= cameraConnector.param_numberOfCodes) {
                                    cameraConnector.param_max_DotCode = arg2;
                                } else {
                                    return PARAMETER_REJECTED;
                                }
                                break;
                            }
                            default: {
                                // Selector 4 passes the 0 to 5 range check but has no case, so it
                                // is rejected here.
                                return unknownParameterError;
                            }
                        }

                        break;
                    }

                    case SYMBOL_TELEPEN: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        param_on = arg1 == 1;
                        if (param_on) {
                            BarcodeScanner.MWBenableCode(mw_command_arg1);
                        } else {
                            BarcodeScanner.MWBdisableCode(mw_command_arg1);
                        }

                        break;
                    }

                    case LIGHT_INTERNAL_ENABLE: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        // The flash preference is stored only in camera modes 0 and 3. In any
                        // other mode the SET still replies with an empty string but changes
                        // nothing.
                        if (cameraConnector.param_cameraMode == 0 ||
                                cameraConnector.param_cameraMode == 3) {
                            cameraConnector.param_startWithFlash = arg1 == 1;
                        }
                        break;
                    }

                    default: {
                        return "";
                    }
                }

                // Any SET in this group that did not return early ends as a success with an empty
                // reply.
                responseString = "";

            } else if (operation == Operation.OTHER) {
                // OTHER requests: TRIGGER and BEEP answer EXTERNAL_IMPLEMENTATION, and everything
                // else answers an empty string. This is the only group that handles OTHER.
                switch (command) {
                    case TRIGGER:
                    case BEEP: {
                        return EXTERNAL_IMPLEMENTATION;
                    }
                    default: {
                        return "";
                    }
                }
            }
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[5] && commandGroups[6] > commandOrdinal) {
            //Reread, Decoder Threads, Target Decoding, Centering Window, Display Target, ROI, Zoom, OTHER
            //SPECIAL
            if (operation == Operation.GET) {
                // DECODER_REREAD_TIME, SYMBOL_4STATE_AUS, SYMBOL_C39_CONVERT_TO_C32 and
                // DATABAR_GROUP have getters; the other, SET-only commands of this group answer
                // GET with an empty string. These getters set "OFF" explicitly rather than relying
                // on the default.
                switch (command) {
                    case DECODER_REREAD_TIME: {
                        // Reports the stored value exactly as given to SET, not divided by 1000.
                        responseString = String.valueOf(cameraConnector.param_duplicates_timeout);
                        break;
                    }
                    case SYMBOL_4STATE_AUS: {
                        if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    case SYMBOL_C39_CONVERT_TO_C32: {
                        if (isBarcodeSymbologySettingActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    case DATABAR_GROUP: {
                        if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    default: {
                        return "";
                    }
                }
                //these getters take no parameters
                if (param_count > 0) {
                    // Same late parameter check as the previous group: the reply is computed, then
                    // discarded if parameters were given.
                    return unknownParameterError;
                }

            } else if (operation == Operation.SET) {
                switch (command) {
                    case DECODER_REREAD_TIME: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // The value is stored as given, 0 to 10000, but the scanner receives it
                        // divided by 1000 with integer division. For example, 2500 stores 2500 and
                        // sends 2, and any value below 1000 sends 0.
                        if (arg1 < 0 || arg1 > 10000) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_duplicates_timeout = arg1;
                        BarcodeScanner.MWBsetDuplicatesTimeout(cameraConnector.param_duplicates_timeout / 1000);
                        break;
                    }
                    case SYMBOL_4STATE_AUS: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        param_on = arg1 == 1;
                        setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, param_on);

                        break;
                    }
                    case SYMBOL_C39_CONVERT_TO_C32: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        if (arg1 == 1) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, this.mw_command_arg2);
                        } else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1, this.mw_command_arg2);
                        }
                        break;
                    }
                    case DATABAR_GROUP: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        param_on = arg1 == 1;
                        setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, param_on);

                        break;
                    }
                    case DECODER_THREADS_USED: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        // Out-of-range thread counts are not rejected: anything below 1 or above
                        // MAX_THREADS becomes MAX_THREADS. For example, 0 selects MAX_THREADS.
                        if (arg1 >= 1 && arg1 <= cameraConnector.MAX_THREADS) {
                            cameraConnector.param_maxThreads = arg1;
                        } else {
                            cameraConnector.param_maxThreads = cameraConnector.MAX_THREADS;
                        }
                        break;
                    }
                    case DECODER_TARGET_DECODING: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_targetDecodingEnabled = arg1 == 1;
                        break;
                    }

                    case DECODER_CENTERING_WINDOW: {
                        if (!(param_count == -1 || param_count == 4)) {
                            return unknownParameterError;
                        }
                        // Needs four values or -1. The left position comes from the
                        // mw_command_arg1 field fixed at construction, while top, width and height
                        // come from arg1 to arg3; none of them is range-checked.
                        cameraConnector.param_targetDecodingLeftPosition = mw_command_arg1;
                        cameraConnector.param_targetDecodingTopPosition = arg1;
                        cameraConnector.param_targetDecodingWidth = arg2;
                        cameraConnector.param_targetDecodingHeight = arg3;
                        break;
                    }

                    case DECODER_DISPLAY_TARGET: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_displayTargetEnabled = arg1 == 1;
                        break;
                    }

                    case DECODER_ROI_PERCENT: {
                        if (!(param_count == -1 || param_count == 4)) {
                            return unknownParameterError;
                        }
                        // The region is built in the same order, mw_command_arg1 first and then
                        // arg1 to arg3, and is passed along with the connector's usePercentageROI
                        // setting.
                        int[] params = new int[4];
                        params[0] = mw_command_arg1;
                        params[1] = arg1;
                        params[2] = arg2;
                        params[3] = arg3;

                        // Without a partialView the region is dropped, and the SET still replies
                        // with an empty string.
                        if (cameraConnector.partialView != null) {
                            cameraConnector.partialView.setDecoderROI(params, cameraConnector.usePercentageROI, true);
                        }
                        break;
                    }
                    case CAMERA_ZOOM: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // The zoom level is stored without a range check.
                        cameraConnector.zoomLevel = arg1;
                        break;
                    }

                    case CAMERA_ZOOM_PERCENT: {
                        if (!(param_count == -1 || param_count == 1)) {
                            return unknownParameterError;
                        }
                        // Chained assignment: both zoom levels receive arg1.
                        cameraConnector.param_ZoomLevel1 = cameraConnector.param_ZoomLevel2 = arg1;
                        break;
                    }

                    case DECODER_USE_CENTERING: {
                        if (param_count != -1 && param_count != 1) {
                            return unknownParameterError;
                        }
                        cameraConnector.param_targetDecodingUseCentering = arg1 == 1;
                        break;
                    }
                    default: {
                        return "";
                    }
                }

                // Reached only by SETs in this group that passed their checks.
                responseString = "";

            }
        }
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////
        else if (commandOrdinal >= commandGroups[6]) {
            //PARAMETERS
            //special
            if (operation == Operation.GET) {
                // Decoder parameter group: verification, QZ size, QR subcodes and Telepen numeric
                // mode. GETs take no parameters.
                if (param_count > 0) {
                    return unknownParameterError;
                }
                int paramValue = 0;
                switch (command) {
                    case TELEPEN_VERIFICATION:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION: {
                        // Verification reports ON only when MWBgetParam returns exactly 1; 0, 2 or
                        // a negative value all report OFF.
                        paramValue = BarcodeScanner.MWBgetParam(mw_command_arg1, this.mw_command_arg2);
                        if (paramValue == 1) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    case C25_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE: {
                        // QZ size GETs return the raw parameter value as a number.
                        paramValue = BarcodeScanner.MWBgetParam(mw_command_arg1, this.mw_command_arg2);

                        responseString = String.valueOf(paramValue);
                        break;
                    }
                    case QR_MODEL2:
                    case QR_MICRO: {
                        if (isBarcodeSymbologySubcodeActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    case TELEPEN_FORCE_NUMERIC: {
                        if (isBarcodeSymbologySettingActive(mw_command_arg1, this.mw_command_arg2)) {
                            responseString = "ON";
                        } else {
                            responseString = "OFF";
                        }
                        break;
                    }
                    default: {
                        return "";
                    }
                }

            } else if (operation == Operation.SET) {
                // Every SET in this group takes one value or -1, checked once before the switch.
                if (param_count != -1 && param_count != 1) {
                    return unknownParameterError;
                }
                switch (command) {
                    case TELEPEN_VERIFICATION:
                    case C11_VERIFICATION:
                    case C128_VERIFICATION:
                    case C25_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case I2O5_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case MSI_VERIFICATION:
                    case DATABAR_VERIFICATION: {
                        param_on = arg1 == 1;
                        // Verification values are normalised to 1 or 0, so arg1 = 7 writes 0.
                        BarcodeScanner.MWBsetParam(mw_command_arg1, this.mw_command_arg2, param_on ? 1 : 0);

                        break;
                    }
                    case C25_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I205_QZ_SIZE:
                    case MSI_QZ_SIZE: {
                        // The QZ size must be 0 to 100 and is written unchanged.
                        if (arg1 < 0 || arg1 > 100) {
                            return unknownParameterError;
                        }

                        BarcodeScanner.MWBsetParam(mw_command_arg1, this.mw_command_arg2, arg1);
                        break;
                    }
                    case QR_MODEL2:
                    case QR_MICRO: {
                        param_on = arg1 == 1;
                        // Goes through setSymbologySubcode, so if mw_command_arg1 is listed in
                        // typesThatAreToggledBySubtypes, its main code is switched along with the
                        // subcode.
                        setSymbologySubcode(mw_command_arg1, this.mw_command_arg2, param_on);
                        break;
                    }
                    case TELEPEN_FORCE_NUMERIC: {
                        if (arg1 == 1) {
                            BarcodeScanner.MWBenableFlag(mw_command_arg1, this.mw_command_arg2);
                        } else {
                            BarcodeScanner.MWBdisableFlag(mw_command_arg1, this.mw_command_arg2);
                        }
                        break;
                    }
                    default: {
                        return "";
                    }
                }

                // An accepted SET in this group replies with an empty string.
                responseString = "";

            }
        }
        /////////////////////////////////////////////////////////////////////////////////////////////////////////
        else {
            //NO OTHER CATEGORIES CURRENTLY EXIST
            return "";
        }

        //operations other than GET and SET have no response
        if (operation != Operation.GET && operation != Operation.SET) {
            // OTHER requests in the trigger and beep group have already returned. In every other
            // group a non-GET/SET operation would otherwise leak the "OFF" default, so it gets an
            // empty reply instead.
            return "";
        }
        // GET replies carry a value or ON/OFF text, and SET replies are empty on success.
        return responseString;
    }
}
