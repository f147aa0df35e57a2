/*
 * Turns text commands (an operation word, a command name and up to three arguments) into calls on
 * per-command CameraCommands objects, which the constructor builds once and stores in a map keyed
 * by command name. For each request, run clears the shared parse fields and calls parseCommand,
 * which sets the operation, converts the arguments to integers and returns a routing code. run
 * then handles a few commands itself (device name, data result type and the two check-character
 * toggles) or passes the parsed values to the matching CameraCommands.run. resetSDK restores
 * decoder state through the BarcodeScanner library and then replays a SET with each registered
 * command's stored defaults. Every result is a string: one of the inherited status constants, an
 * empty string after a SET handled here, or whatever the delegated command returns.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.BarcodeScanner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CommandBridge Class parses and dispatches commands for the interface between the cameraConnector
 * class, and the various Android specific classes providing access to camera and scanning
 * functionality.
 */
class CommandBridge extends CommonData {

    /**
     * Number of commands registered in the constructor (indices 0 to 108). It is the upper bound
     * of both replay loops in resetSDK, so it has to match the number of map entries.
     */
    public final int implementedCommands;

    /**
     * Maps each name in commandStrings to its CameraCommands object. parseCommand uses it to check
     * that a name exists and to read the entry's default1 and sets fields. resetSDK and run look
     * entries up by commandStrings index.
     */
    Map<String, CameraCommands> commandStringToObjectLink;

    /**
     * Kept so resetSDK and parseDataResultType can write the connector's vibration, partial-view
     * ROI and result-type fields.
     */
    private CameraConnector cameraConnector;

    //fields for commands parsing / dispatching
    CommonData.Operation operation;
    /**
     * The three converted arguments are shared state between parseCommand and run. Each run call
     * resets them to -1 first, so one command never sees the previous command's values.
     */
    int arg1_cast;
    int arg2_cast;
    int arg3_cast;
    /**
     * Counts every supplied argument, including any past the third, which are never converted. run
     * uses it to require exactly one argument for SETs and none for check-character GETs.
     */
    int arg_count;

    /**
     * Builds the command table. Entry i pairs commandStrings[i] with dmccCommandsArray[i] and
     * commandData[i], so the three arrays must stay aligned by index. A repeated name in
     * commandStrings would make a later put replace the earlier entry.
     */
    public CommandBridge(CameraConnector cameraConnector) {
        super(cameraConnector);

        commandStringToObjectLink = new HashMap<String, CameraCommands>();

        this.cameraConnector=cameraConnector;

        // The calls below pass different numbers of arguments (9 to 12), so Java picks different
        // CameraCommands constructor overloads. Any change to an argument's position has to match
        // the overload it lands in.
        commandStringToObjectLink.put(commandStrings[0], new CameraCommands(cameraConnector, dmccCommandsArray[0], commandData[0],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[1], new CameraCommands(cameraConnector, dmccCommandsArray[1], commandData[1],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[2], new CameraCommands(cameraConnector, dmccCommandsArray[2], commandData[2],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[3], new CameraCommands(cameraConnector, dmccCommandsArray[3], commandData[3],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[4], new CameraCommands(cameraConnector, dmccCommandsArray[4], commandData[4],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[5], new CameraCommands(cameraConnector, dmccCommandsArray[5], commandData[5],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[6], new CameraCommands(cameraConnector, dmccCommandsArray[6], commandData[6],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[7], new CameraCommands(cameraConnector, dmccCommandsArray[7], commandData[7],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[8], new CameraCommands(cameraConnector, dmccCommandsArray[8], commandData[8],0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[9], new CameraCommands(cameraConnector, dmccCommandsArray[9], commandData[9],0,true,true,false,false, 0));

        commandStringToObjectLink.put(commandStrings[10], new CameraCommands(cameraConnector, dmccCommandsArray[10], commandData[10],1,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[11], new CameraCommands(cameraConnector, dmccCommandsArray[11], commandData[11],0,true,true,false,false, 0));

        commandStringToObjectLink.put(commandStrings[12], new CameraCommands(cameraConnector, dmccCommandsArray[12], commandData[12],5,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[13], new CameraCommands(cameraConnector, dmccCommandsArray[13], commandData[13],15,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[14], new CameraCommands(cameraConnector, dmccCommandsArray[14], 4,commandData[14],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[15], new CameraCommands(cameraConnector, dmccCommandsArray[15], 4,commandData[15],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[16], new CameraCommands(cameraConnector, dmccCommandsArray[16], 4,commandData[16],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[17], new CameraCommands(cameraConnector, dmccCommandsArray[17], 4,commandData[17],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[18], new CameraCommands(cameraConnector, dmccCommandsArray[18], 256,commandData[18],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[19], new CameraCommands(cameraConnector, dmccCommandsArray[19], 256,commandData[19],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[20], new CameraCommands(cameraConnector, dmccCommandsArray[20], 256,commandData[20],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[21], new CameraCommands(cameraConnector, dmccCommandsArray[21], 256,commandData[21],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[22], new CameraCommands(cameraConnector, dmccCommandsArray[22], 256,commandData[22],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[23], new CameraCommands(cameraConnector, dmccCommandsArray[23], 256,commandData[23],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[24], new CameraCommands(cameraConnector, dmccCommandsArray[24], 256,commandData[24],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[25], new CameraCommands(cameraConnector, dmccCommandsArray[25], 16,commandData[25],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[26], new CameraCommands(cameraConnector, dmccCommandsArray[26], 16,commandData[26],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[27], new CameraCommands(cameraConnector, dmccCommandsArray[27], 16,commandData[27],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[28], new CameraCommands(cameraConnector, dmccCommandsArray[28], 16,commandData[28],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[29], new CameraCommands(cameraConnector, dmccCommandsArray[29], 16,commandData[29],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[30], new CameraCommands(cameraConnector, dmccCommandsArray[30], 32768,commandData[30],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[31], new CameraCommands(cameraConnector, dmccCommandsArray[31], 32768,commandData[31],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[32], new CameraCommands(cameraConnector, dmccCommandsArray[32], 32768,commandData[32],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[33], new CameraCommands(cameraConnector, dmccCommandsArray[33], 32768,commandData[33],true,true,false,false, 0));
        // Entries from index 34 onward are the ones resetSDK replays. Entry 34 (registered with
        // 4096) and entry 40 (registered with 8192) are also the entries run reads for C11.CHKCHAR
        // and MSI.CHKCHAR. These are the same numbers resetSDK and run pass to disableAllFlags.
        commandStringToObjectLink.put(commandStrings[34], new CameraCommands(cameraConnector, dmccCommandsArray[34], 4096,commandData[34],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[35], new CameraCommands(cameraConnector, dmccCommandsArray[35], 256,commandData[35],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[36], new CameraCommands(cameraConnector, dmccCommandsArray[36], 8,commandData[36],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[37], new CameraCommands(cameraConnector, dmccCommandsArray[37], 8,commandData[37],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[38], new CameraCommands(cameraConnector, dmccCommandsArray[38], 512,commandData[38],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[39], new CameraCommands(cameraConnector, dmccCommandsArray[39], 16,commandData[39],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[40], new CameraCommands(cameraConnector, dmccCommandsArray[40], 8192,commandData[40],true,true,true,true, 0));
        commandStringToObjectLink.put(commandStrings[41], new CameraCommands(cameraConnector, dmccCommandsArray[41], commandData[41], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[42], new CameraCommands(cameraConnector, dmccCommandsArray[42], commandData[42], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[43], new CameraCommands(cameraConnector, dmccCommandsArray[43], commandData[43], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[44], new CameraCommands(cameraConnector, dmccCommandsArray[44], commandData[44], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[45], new CameraCommands(cameraConnector, dmccCommandsArray[45], commandData[45], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[46], new CameraCommands(cameraConnector, dmccCommandsArray[46], commandData[46], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[47], new CameraCommands(cameraConnector, dmccCommandsArray[47], commandData[47], 4,true,true,true,true, 0, 4, 50));
        commandStringToObjectLink.put(commandStrings[48], new CameraCommands(cameraConnector, dmccCommandsArray[48], 0,commandData[48],true,false,false,false, 0));
        commandStringToObjectLink.put(commandStrings[49], new CameraCommands(cameraConnector, dmccCommandsArray[49], 0,commandData[49],true,true,true,true, commandData[49]));
        commandStringToObjectLink.put(commandStrings[50], new CameraCommands(cameraConnector, dmccCommandsArray[50], 0,commandData[50],true,true,true,true, commandData[50]));
        commandStringToObjectLink.put(commandStrings[51], new CameraCommands(cameraConnector, dmccCommandsArray[51], 0,commandData[51],true,true,true,true, commandData[51]));
        commandStringToObjectLink.put(commandStrings[52], new CameraCommands(cameraConnector, dmccCommandsArray[52], 0,0,true,true,false,false, commandData[52]));
        commandStringToObjectLink.put(commandStrings[53], new CameraCommands(cameraConnector, dmccCommandsArray[53], 0,commandData[53],true,true,true,false, commandData[53]));
        commandStringToObjectLink.put(commandStrings[54], new CameraCommands(cameraConnector, dmccCommandsArray[54], 0,commandData[54],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[55], new CameraCommands(cameraConnector, dmccCommandsArray[55], 0,commandData[55],true,true,true,true, commandData[55]));
        commandStringToObjectLink.put(commandStrings[56], new CameraCommands(cameraConnector, dmccCommandsArray[56], 0,0,true,true,false,false, commandData[56]));
        commandStringToObjectLink.put(commandStrings[57], new CameraCommands(cameraConnector, dmccCommandsArray[57], 0,commandData[57],true,true,true,true, commandData[57]));
        commandStringToObjectLink.put(commandStrings[58], new CameraCommands(cameraConnector, dmccCommandsArray[58], 0,commandData[58],true,true,true,true, commandData[58]));
        commandStringToObjectLink.put(commandStrings[59], new CameraCommands(cameraConnector, dmccCommandsArray[59], 0,commandData[59],true,true,true,true, commandData[59]));
        commandStringToObjectLink.put(commandStrings[60], new CameraCommands(cameraConnector, dmccCommandsArray[60], 0,commandData[60],true,true,true,false, commandData[60]));
        commandStringToObjectLink.put(commandStrings[61], new CameraCommands(cameraConnector, dmccCommandsArray[61], 0,0,true,true,false,false, commandData[61]));
        commandStringToObjectLink.put(commandStrings[62], new CameraCommands(cameraConnector, dmccCommandsArray[62], 0,0,true,true,false,false, commandData[62]));
        commandStringToObjectLink.put(commandStrings[63], new CameraCommands(cameraConnector, dmccCommandsArray[63], 0,commandData[63],true,true,false,false, commandData[63]));
        commandStringToObjectLink.put(commandStrings[64], new CameraCommands(cameraConnector, dmccCommandsArray[64], 0,commandData[64],true,true,true,true, commandData[64]));
        commandStringToObjectLink.put(commandStrings[65], new CameraCommands(cameraConnector, dmccCommandsArray[65], 0,commandData[65],true,true,false,false, commandData[65]));
        commandStringToObjectLink.put(commandStrings[66], new CameraCommands(cameraConnector, dmccCommandsArray[66], 0,0,true,true,false,false, commandData[66]));
        commandStringToObjectLink.put(commandStrings[67], new CameraCommands(cameraConnector, dmccCommandsArray[67], 0,commandData[67],true,true,true,true, commandData[67]));
        commandStringToObjectLink.put(commandStrings[68], new CameraCommands(cameraConnector, dmccCommandsArray[68], 0,commandData[68],true,true,true,true, commandData[68]));
        commandStringToObjectLink.put(commandStrings[69], new CameraCommands(cameraConnector, dmccCommandsArray[69], 0,commandData[69],true,true,true,false, commandData[69]));
        commandStringToObjectLink.put(commandStrings[70], new CameraCommands(cameraConnector, dmccCommandsArray[70], 0,commandData[70],true,true,true,false, commandData[70]));
        commandStringToObjectLink.put(commandStrings[71], new CameraCommands(cameraConnector, dmccCommandsArray[71], 0,0,true,true,false,false, commandData[71]));
        commandStringToObjectLink.put(commandStrings[72], new CameraCommands(cameraConnector, dmccCommandsArray[72], commandData[72], commandData[72],true,true,true,true, commandData[72], commandData[72]));
        commandStringToObjectLink.put(commandStrings[73], new CameraCommands(cameraConnector, dmccCommandsArray[73], commandData[73], 2,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[74], new CameraCommands(cameraConnector, dmccCommandsArray[74], 0, 0,true,true,true,true, commandData[74]));
        commandStringToObjectLink.put(commandStrings[75], new CameraCommands(cameraConnector, dmccCommandsArray[75], 0, 0,true,true,true,true, commandData[75]));
        commandStringToObjectLink.put(commandStrings[76], new CameraCommands(cameraConnector, dmccCommandsArray[76], 0, 0,true,true,true,true, commandData[76]));
        commandStringToObjectLink.put(commandStrings[77], new CameraCommands(cameraConnector, dmccCommandsArray[77], 0, 0,true,true,true,true, 0, commandData[77]));
        commandStringToObjectLink.put(commandStrings[78], new CameraCommands(cameraConnector, dmccCommandsArray[78], commandData[78], 0,true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[79], new CameraCommands(cameraConnector, dmccCommandsArray[79], 0, 0,true,true,true,true, commandData[79]));
        commandStringToObjectLink.put(commandStrings[80], new CameraCommands(cameraConnector, dmccCommandsArray[80], 0, 0,true,true,true,true, commandData[80]));
        commandStringToObjectLink.put(commandStrings[81], new CameraCommands(cameraConnector, dmccCommandsArray[81], commandData[81], 0,true,true,true,true, 50, 10, 10));
        commandStringToObjectLink.put(commandStrings[82], new CameraCommands(cameraConnector, dmccCommandsArray[82], 0, 0,true,true,true,true, commandData[82]));
        commandStringToObjectLink.put(commandStrings[83], new CameraCommands(cameraConnector, dmccCommandsArray[83], commandData[83], 0,true,true,true,true, cameraConnector.RECT_FULL.right,cameraConnector.RECT_FULL.top,cameraConnector.RECT_FULL.bottom));
        commandStringToObjectLink.put(commandStrings[84], new CameraCommands(cameraConnector, dmccCommandsArray[84], 0, 0,true,true,true,true, commandData[84]));
        commandStringToObjectLink.put(commandStrings[85], new CameraCommands(cameraConnector, dmccCommandsArray[85], 0, 0,true,true,true,true, commandData[85], commandData[85]));
        commandStringToObjectLink.put(commandStrings[86], new CameraCommands(cameraConnector, dmccCommandsArray[86], 0, 0,true,true,true,true, commandData[86]));
        commandStringToObjectLink.put(commandStrings[87], new CameraCommands(cameraConnector, dmccCommandsArray[87], 32768, commandData[87],true,true,false,false, 0));
        commandStringToObjectLink.put(commandStrings[88], new CameraCommands(cameraConnector, dmccCommandsArray[88], 8, commandData[88],true,true,true, true, 0));
        commandStringToObjectLink.put(commandStrings[89], new CameraCommands(cameraConnector, dmccCommandsArray[89], 0, 0, true, true, true, true, commandData[89]));
        commandStringToObjectLink.put(commandStrings[90], new CameraCommands(cameraConnector, dmccCommandsArray[90], 4, commandData[90], true, true, false, false, 0));
        commandStringToObjectLink.put(commandStrings[91], new CameraCommands(cameraConnector, dmccCommandsArray[91], commandData[91], 128, true, true, true, true, 50));
        commandStringToObjectLink.put(commandStrings[92], new CameraCommands(cameraConnector, dmccCommandsArray[92], commandData[92], 128, true, true, true, true, 50));
        commandStringToObjectLink.put(commandStrings[93], new CameraCommands(cameraConnector, dmccCommandsArray[93], commandData[93], 128, true, true, true, true, 50));
        commandStringToObjectLink.put(commandStrings[94], new CameraCommands(cameraConnector, dmccCommandsArray[94], commandData[94], 128, true, true, true, true, 50));

        commandStringToObjectLink.put(commandStrings[95], new CameraCommands(cameraConnector, dmccCommandsArray[95], 1, commandData[95], true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[96], new CameraCommands(cameraConnector, dmccCommandsArray[96], 1, commandData[96], true, true, true, true, 1));

        commandStringToObjectLink.put(commandStrings[97], new CameraCommands(cameraConnector, dmccCommandsArray[97], commandData[97], 32, true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[98], new CameraCommands(cameraConnector, dmccCommandsArray[98], commandData[98], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[99], new CameraCommands(cameraConnector, dmccCommandsArray[99], commandData[99], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[100], new CameraCommands(cameraConnector, dmccCommandsArray[100], commandData[100], 32, true, true, true, true, 1));

        commandStringToObjectLink.put(commandStrings[101], new CameraCommands(cameraConnector, dmccCommandsArray[101], commandData[101], 32, true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[102], new CameraCommands(cameraConnector, dmccCommandsArray[102], commandData[102], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[103], new CameraCommands(cameraConnector, dmccCommandsArray[103], commandData[103], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[104], new CameraCommands(cameraConnector, dmccCommandsArray[104], commandData[104], 32, true, true, true, true, 1));

        commandStringToObjectLink.put(commandStrings[105], new CameraCommands(cameraConnector, dmccCommandsArray[105], commandData[105], 32, true, true, true, true, 0));
        commandStringToObjectLink.put(commandStrings[106], new CameraCommands(cameraConnector, dmccCommandsArray[106], commandData[106], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[107], new CameraCommands(cameraConnector, dmccCommandsArray[107], commandData[107], 32, true, true, true, true, 1));
        commandStringToObjectLink.put(commandStrings[108], new CameraCommands(cameraConnector, dmccCommandsArray[108], commandData[108], 1, true, true, true, true, 0));

        // Assigned once, after all 109 puts. A new command needs a matching slot in all three
        // arrays, its own put line, and this count raised.
        implementedCommands = 109;
    }

    /**
     * Restores scanner defaults. With sdk false, only entries flagged both defaults and resets are
     * replayed. With sdk true, every entry flagged defaults is replayed. In both cases the
     * check-character states, device name, vibration flag and partial-view ROI are reset.
     */
    public void resetSDK(boolean sdk) {
            BarcodeScanner.MWBsetActiveCodes(DEFAULT_ACTIVE_CODES); // turn off ALL decoders
            // These subcode calls use group numbers 4, 256, 16, 32768 and 64. The first four also
            // appear as the group values passed to constructor entries 14 to 33.
            BarcodeScanner.MWBsetActiveSubcodes(4, RSS_SUBCODES_TO_ENABLE);
            BarcodeScanner.MWBsetActiveSubcodes(256, C25_DEFAULT_ACTIVE_SUBCODES);
            BarcodeScanner.MWBsetActiveSubcodes(16, EANUPC_SUBCODES_TO_ENABLE);
            BarcodeScanner.MWBsetActiveSubcodes(32768, POSTAL_DEFAULT_ACTIVE_SUBCODES);
            BarcodeScanner.MWBsetActiveSubcodes(64, PDF_DEFAULT_ACTIVE_SUBCODES);


        // An exception thrown anywhere in this block is caught and ignored, which also skips the
        // remaining replays and the check-character reset. The device name, vibration and ROI
        // steps after the catch still run.
        try{
            // Replay starts at index 34, so entries 0 to 33 are never re-applied by a reset.
            int iStartLoop  = 34;
            if(sdk==false) {
                for(int i=iStartLoop; i<implementedCommands; i++)  {
                    CameraCommands myCommand = (commandStringToObjectLink.get(commandStrings[i]));
                    // Each replay is a SET with the entry's three stored defaults and an argument
                    // count of -1. That count differs from anything run passes, because run's
                    // count comes from the args array length.
                    if(myCommand.defaults && myCommand.resets) myCommand.run(CommonData.Operation.SET, myCommand.default1,myCommand.default2,myCommand.default3,-1);
                }
            } else {
                for(int i=iStartLoop; i<implementedCommands; i++)  {
                    CameraCommands myCommand = (commandStringToObjectLink.get(commandStrings[i]));
                    // Unlike the sdk == false loop, this one ignores the resets flag and
                    // re-applies every entry that has defaults.
                    if(myCommand.defaults) myCommand.run(CommonData.Operation.SET, myCommand.default1,myCommand.default2,myCommand.default3,-1);
                }

            }

            // reset the check character states and their MWBenableflags
            C11_CHKCHAR_STATE = false;
            // Both states are cleared just above, so the two disable calls below always run during
            // a reset.
            MSI_CHKCHAR_STATE = false;

            // 4096 and 8192 are the groups of entries 34 and 40, so this clears every C11 and MSI
            // check-character option flag that run's SET may have enabled.
            if(!(C11_CHKCHAR_STATE)) CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
            if(!(MSI_CHKCHAR_STATE)) CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
        } catch (Exception e) {}

        // The device name goes back to its default here even if a replay above threw.
        deviceName=DEFAULT_DEVICE_NAME;
        cameraConnector.vibrateOnDecode = true;

        // The ROI is only pushed when a partial view exists. Otherwise the call is skipped and
        // nothing else stores the ROI.
        if (cameraConnector.partialView != null) {
            cameraConnector.partialView.setDecoderROI(new int[]{2,96,2,96},true,true);
        }
    }



    /**
     * Validates a DATA.RESULT-TYPE bit mask and stores it on the connector. Only bits 0 to 4 and 7
     * are accepted, so the largest valid value is 1+2+4+8+16+128 = 159. On any rejection the
     * connector fields are left untouched.
     */
    private String parseDataResultType(int iDataResultType)
    {


        int value = iDataResultType;
        int pow2genesis = 2;

        // Negative values are rejected before Integer.toBinaryString, which would otherwise
        // produce a 32-character two's-complement string.
        if(value < 0)
        {
            return INVALID_PARAM_OR_MISSING_FEATURE;
        }

        // Reversing the binary string makes character a equal to bit a. For example, 19 is
        // "10011", which becomes "11001", so indices 0, 1 and 4 hold '1'.
        String workingWith = Integer.toBinaryString(value);
        workingWith = new StringBuilder(workingWith).reverse().toString();

        int myPow = 0;
        int TotalDecimalVal = 0;

        //Len = 11 bits, ignore bits that aren't useable (extra mandated zeros)
        //valid bits are the 0th, 1st, 2nd, 3rd, 4th and 7th
        boolean[] activeBits =  { true, true, true, true, true, false, false, true, false, false, false};

        int current = 0;
        boolean[] extracted = new boolean[11];

        // More than 11 characters means a value of 2048 or more, which lies beyond the activeBits
        // table and would index past its end.
        int len = workingWith.length();
        if (len>11){
            return INVALID_PARAM_OR_MISSING_FEATURE;
        }

        // The loop rebuilds the value from the allowed positions only. For 19 the total is 1+2+16
        // = 19, so it passes. For 32 (bit 5) the total is 0, which does not equal 32, so the check
        // below rejects it.
        for(int a = 0; a < len; a++)
        {
            if(activeBits[a])
            {

                // Math.pow returns a double. The largest exponent reached here is 7, so the cast
                // to int is exact.
                myPow = (int)Math.pow(pow2genesis,a);
                current = myPow * ((workingWith.charAt(a) == '1') ? 1 : 0);
                TotalDecimalVal+=current;

                extracted[a] = (workingWith.charAt(a) == '1') ? true : false;
            }
        }

        //a value with bits set outside the valid positions is rejected
        if(TotalDecimalVal != value)
        {
            return INVALID_PARAM_OR_MISSING_FEATURE;
        }

        // Reached only when every set bit is at an allowed position, so the stored number equals
        // the input. Zero is accepted and clears every allowed flag.
        cameraConnector.param_resultType = TotalDecimalVal;

        // Writes all six allowed positions, including ones beyond the input's length (left false
        // in extracted). Old flags are therefore cleared, and positions 5, 6 and 8 to 10 of the
        // connector array are never written.
        for(int a = 0; a < 11; a++)
        {
            if(activeBits[a])
            {
                cameraConnector.param_resultTypeArray[a] = extracted[a];
            }
        }

        return NO_ERROR;

    }

    /**
     * Linear search comparing with str.equals. Null array elements simply fail to match, but a
     * null str throws NullPointerException on the first element. An empty array returns false.
     */
    private boolean containsString(String str, String[] arr){
        boolean isMember =false;
        for(String i:arr){
            if (str.equals(i)) {
                isMember =true;
                break;
            }
        }
        return isMember;
    }

    //parse command dispatcher
    private String parseCommand(String command, String commandString, String[] args) {

        //initial setup/cleanup
        switch(command) {
            // Maps the operation word to an Operation, validates the command name, converts the
            // arguments and returns a routing code for run. A null command throws
            // NullPointerException at this switch, and any other word, including lowercase "set",
            // returns INVALID_COMMAND.
            case "SET":
                operation = CommonData.Operation.SET;
                break;
            case "GET":
                operation = CommonData.Operation.GET;
                break;
            case "":    //OTHER signals commands that are neither GET nor SET
                operation = CommonData.Operation.OTHER;
                break;
            default:
                return INVALID_COMMAND;
        }

        // When args is null, arg_count keeps the 0 set by clear_args. run must therefore call
        // clear_args before this method.
        if(args!=null) arg_count = args.length;


        // Names listed here return EXTERNAL_IMPLEMENTATION for any operation, before the map
        // lookup and before argument conversion. Their arguments are never checked here.
        final String[] cmdsTakingRedundantSets = { "BATTERY.CHARGE", "LIVEIMG.MODE", "LIVEIMG.SEND", "CAMERA.ZOOM", "CAMERA.ZOOM-PERCENT", "DECODER.MAX-THREADS", "DECODER.THREADS-USED", "VIBRATION.GOOD", "DECODER.ROI-PERCENT", "DECODER.TARGET-DECODING", "DECODER.CENTERING-WINDOW", "DECODER.DISPLAY-TARGET", "LIGHT.INTERNAL-ENABLE", "DECODER.USE-CENTERING"};
        final List<String> cmdsTakingRedundantSets_list = Arrays.asList(cmdsTakingRedundantSets);

        if(cmdsTakingRedundantSets_list.contains(commandString)) return EXTERNAL_IMPLEMENTATION;

        // The two check-character names skip the map checks and go straight to argument
        // conversion. They are routed to run's own handlers at the end of this method.
        if ((!commandString.equals("C11.CHKCHAR"))&&(!commandString.equals("MSI.CHKCHAR"))) {
            if (commandStringToObjectLink.containsKey(commandString) == false) {
            return INVALID_COMMAND;
            } else {

            // Returned before argument conversion because the name argument is a quoted string.
            // Integer.parseInt would reject it and produce INVALID_PARAM_OR_MISSING_FEATURE.
            if ((operation == CommonData.Operation.SET) && (commandString.equals("DEVICE.NAME"))) return SET_DEVICE_NAME;

            // An entry whose default1 equals EXTERNAL_IMPL_CODE marks a command handled outside
            // this class. It is recognized for every operation.
            if (commandStringToObjectLink.get(commandString).default1 == EXTERNAL_IMPL_CODE)
                return EXTERNAL_IMPLEMENTATION;
            // A SET on an entry whose sets flag is false is refused as an unknown command, while a
            // GET of the same name still proceeds.
            if ((operation == CommonData.Operation.SET) && (commandStringToObjectLink.get(commandString).sets == false))
                return INVALID_COMMAND;
        }
        }

        // Each of the first three arguments is converted the same way. "ON" and "OFF" in any case
        // become 1 and 0, and anything else must parse as a decimal int. For example, "on" becomes
        // 1, "12" becomes 12 and "abc" returns INVALID_PARAM_OR_MISSING_FEATURE. A null element
        // leaves that cast at -1.
        if ((args!=null)&&(arg_count>0)) {
            if (args[0] != null) {
                switch (args[0].toUpperCase()) {
                    case "ON":
                        arg1_cast = 1;
                        break;
                    case "OFF":
                        arg1_cast = 0;
                        break;
                    default:
                        try {
                            arg1_cast = Integer.parseInt(args[0]);
                        } catch (NumberFormatException e) {
                            return INVALID_PARAM_OR_MISSING_FEATURE;
                        }
                        break;
                }
            }
        }
        // A failure on the second or third argument returns immediately. Casts converted before it
        // keep their new values, but run stops on this code anyway.
        if ((args!=null)&&(arg_count>1)) {
            if (args[1] != null) {
                switch (args[1].toUpperCase()) {
                    case "ON":
                        arg2_cast = 1;
                        break;
                    case "OFF":
                        arg2_cast = 0;
                        break;
                    default:
                        try {
                            arg2_cast = Integer.parseInt(args[1]);
                        } catch (NumberFormatException e) {
                            return INVALID_PARAM_OR_MISSING_FEATURE;
                        }
                        break;
                }
            }
        }
        // Arguments past the third are counted in arg_count but never converted or checked.
        if ((args!=null)&&(arg_count>2)) {
            if (args[2] != null) {
                switch (args[2].toUpperCase()) {
                    case "ON":
                        arg3_cast = 1;
                        break;
                    case "OFF":
                        arg3_cast = 0;
                        break;
                    default:
                        try {
                            arg3_cast = Integer.parseInt(args[2]);
                        } catch (NumberFormatException e) {
                            return INVALID_PARAM_OR_MISSING_FEATURE;
                        }
                        break;
                }
            }
        }

        //internal codes for commands that run handles specially
        if (commandString.equals("C11.CHKCHAR")) return C11_CHKCHAR;
        else if (commandString.equals("MSI.CHKCHAR")) return MSI_CHKCHAR;

        else if ((operation == CommonData.Operation.SET) && (commandString.equals("DATA.RESULT-TYPE"))) return SET_DATA_RESULT_TYPE;
        else return NO_ERROR;
    }

    /**
     * The value -1 marks an argument that was not supplied or not converted. run relies on it to
     * reject a SET whose first argument is missing.
     */
    private void clear_args() {
        operation = null;
        arg1_cast = -1;
        arg2_cast = -1;
        arg3_cast = -1;
        arg_count = 0;
    }

    //primary public facing interface method for injecting commands (and optional parameters) from camera connector
    public String run(String command, String commandString, String[] args) {

        // Fallback result for check-character requests that match no accepted shape, such as a GET
        // with arguments or a SET with zero or two arguments.
        String returnData=INVALID_PARAM_OR_MISSING_FEATURE;
        // Must come before parseCommand, because parseCommand only overwrites arguments that are
        // present. Without it, a short command would reuse the previous call's values.
        clear_args();

        String returnVal = parseCommand(command,commandString,args);

        // A SET that passed parsing still needs a first argument. An explicit "-1" converts to -1
        // as well, so it is rejected the same way as a missing argument.
        if ( (NO_ERROR.equals(returnVal) ) && ((CommonData.Operation.SET == operation) && (-1 == arg1_cast)) ) return INVALID_PARAM_OR_MISSING_FEATURE;

        // INVALID_COMMAND and EXTERNAL_IMPLEMENTATION are not caught here. They reach the final
        // else, fail its NO_ERROR test and are returned unchanged.
        if (INVALID_PARAM_OR_MISSING_FEATURE.equals(returnVal)) {
            return returnVal;

        } else if (SET_DEVICE_NAME.equals(returnVal)) {
            // Requires exactly one argument that starts and ends with a double quote and is at
            // least two characters long. A lone quote character is therefore rejected.
            if ((arg_count == 1)&&(args[0]!=null&&args[0].length()>=2&&args[0].startsWith("\"") && args[0].endsWith("\""))) {
                deviceName = args[0].substring(1, args[0].length() - 1);
                returnVal = "";
            } else return INVALID_PARAM_OR_MISSING_FEATURE;
        } else  if (SET_DATA_RESULT_TYPE.equals(returnVal)) {
            // The single argument has already been converted to an int by parseCommand, so a
            // non-numeric mask never reaches this point.
            if ((arg_count == 1) ) {
                // On rejection, parseDataResultType's error string is returned as is. On success,
                // the caller gets an empty string.
                returnVal = parseDataResultType(arg1_cast);
                if (NO_ERROR.equals(returnVal)) {
                    returnVal = "";
                }
            } else return INVALID_PARAM_OR_MISSING_FEATURE;

        } else if (C11_CHKCHAR.equals(returnVal)) {

            // Uses entry 34's fields to pick the library group and the option index into
            // C11_CHKCHAR_OPTION.
            CameraCommands cc = (commandStringToObjectLink.get(commandStrings[34]));
            returnVal = returnData;

            if (operation == CommonData.Operation.GET) {
                // A GET reports the locally held state, not a value read back from the scanner
                // library.
                if (arg_count == 0) {
                    returnVal = C11_CHKCHAR_STATE ? "ON" : "OFF";
                }

            } else if (operation == CommonData.Operation.SET) {
                if (arg_count == 1) {
                    // Only 1 (or "ON") enables. Any other number, such as 0 or 2, takes the
                    // disable path and clears all C11 options.
                    if (1 == arg1_cast) {
                        C11_CHKCHAR_STATE = true;
                        com.manateeworks.BarcodeScanner.MWBenableFlag(cc.mw_command_arg1, C11_CHKCHAR_OPTION[cc.mw_command_arg2]);
                    } else {
                        C11_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(4096, C11_CHKCHAR_OPTION);
                    }
                    returnVal = "";
                }
            } else return INVALID_COMMAND;

        } else if (MSI_CHKCHAR.equals(returnVal)) {

            // Mirrors the C11 branch, using entry 40 with MSI_CHKCHAR_OPTION and group 8192.
            CameraCommands cc = (commandStringToObjectLink.get(commandStrings[40]));
            returnVal = returnData;

            // The state read here is cleared by resetSDK, so after a reset this GET reports OFF.
            if (operation == CommonData.Operation.GET) {
                if (arg_count == 0) {
                    returnVal = MSI_CHKCHAR_STATE ? "ON" : "OFF";
                }

            } else if (operation == CommonData.Operation.SET) {
                if (arg_count == 1) {
                    if (1 == arg1_cast) {
                        MSI_CHKCHAR_STATE = true;
                        com.manateeworks.BarcodeScanner.MWBenableFlag(cc.mw_command_arg1, MSI_CHKCHAR_OPTION[cc.mw_command_arg2]);
                    } else {
                        MSI_CHKCHAR_STATE = false;
                        CameraCommands.disableAllFlags(8192, MSI_CHKCHAR_OPTION);
                    }
                    returnVal = "";
                }
            } else return INVALID_COMMAND;

        } else {
            // Only NO_ERROR reaches the command object. Any other routing code from parseCommand
            // falls through and is returned unchanged.
            if (NO_ERROR.equals(returnVal)) {
                // Passes the raw casts, with -1 for absent arguments, plus the real argument
                // count. The entry's run decides how to interpret GET, SET or OTHER with those
                // values.
                returnVal = commandStringToObjectLink.get(commandString).run(operation, arg1_cast, arg2_cast, arg3_cast, arg_count);
            }
        }

        // Returns an empty string for SETs handled in this method, ON/OFF for check-character
        // GETs, a status constant, or the delegated command's result.
        return returnVal;
    }

}
