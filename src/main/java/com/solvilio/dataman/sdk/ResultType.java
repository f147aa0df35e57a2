package com.solvilio.dataman.sdk;

/**
 * Kinds of result a reader can send; each value is its DATA.RESULT-TYPE bit (CommonData).
 */
public enum ResultType {
    /**
     * NONE sets no bit, so it matches no result type.
     */
    NONE(0),
    READ_STRING(CommonData.DMCC_RESULT_TYPE_RESULT),
    READ_XML(CommonData.DMCC_RESULT_TYPE_XMLRESULT),
    XML_STATISTICS(CommonData.DMCC_RESULT_TYPE_XMLSTATS),
    IMAGE(CommonData.DMCC_RESULT_TYPE_IMAGE),
    IMAGE_GRAPHICS(CommonData.DMCC_RESULT_TYPE_GRAPHICS),
    TRAINING_RESULTS(CommonData.DMCC_RESULT_TYPE_TRAIN_RES),
    CODE_QUALITY_DATA(CommonData.DMCC_RESULT_TYPE_CQ_GRAPH),
    XML_CONTENT(CommonData.DMCC_RESULT_TYPE_XMLCONTENT);

    private final int value;

    ResultType(int value) {
        this.value = value;
    }

    /**
     * The bit of this type; several types can be combined with bitwise OR.
     */
    public int getValue() {
        return value;
    }
}
