package com.solvilio.dataman.sdk;

/**
 * Status in the brackets of a DMCC frame: command outcomes, and the kind of result a result frame carries.
 */
public enum DmccResponseStatusCode {
    /**
     * NO_ERROR is the only success for a command reply; 1 to 5 name the kind of data a result
     * frame carries.
     */
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(3),
    IMAGE(4),
    IMAGE_GRAPHICS(5),
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    PARAMETER_REJECTED(104),
    /**
     * Also where the parser ends up for a status it cannot read, since it passes -1.
     */
    INVALID_STATUS_CODE(-1);

    private final int value;

    DmccResponseStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give INVALID_STATUS_CODE.
     */
    public static DmccResponseStatusCode fromValue(int value) {
        // Looks through every value on each call; the first match wins.
        for (DmccResponseStatusCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return INVALID_STATUS_CODE;
    }
}
