package com.solvilio.dataman.sdk;

import java.util.Arrays;
import java.util.Objects;

/**
 * Data of DmccResponse may consist of three parts: response body, status code and error description.
 * <ul>
 * <li>Response body is present only in a successful response. It should be null when an error happens.</li>
 * <li>Status code indicates the result of the execution, 0 means OK.</li>
 * <li>Error description means that there is an exception thrown in the code while sending or receiving information.</li>
 * </ul>
 */

public class DmccResponse {
    /**
     * ID of the DMCC command sent to the reader.
     * If error happens, it is -1.
     */
    private final int commandId;
    /**
     * ID of the DMCC response received from the reader.
     * If error happens, it is -1.
     */
    private final int responseId;
    /**
     * Status of the response from reader.
     */
    private final DmccResponseStatusCode status;
    /**
     * The response body based on the DMCC command sent to the reader.
     * <p>
     * Response body is null when error happens.
     */
    private final String payLoad;
    /**
     * The raw data of the response.
     */
    private final byte[] binaryData;
    /**
     * The exception that happened while sending or receiving, or null.
     */
    private final Exception error;
    /**
     * Not final, because it is set after construction. It takes part in equals and hashCode, so
     * changing it while the response sits in a hash-based collection loses it there. Two responses
     * with identical content but different timings are unequal.
     */
    private long mCommandRoundtripTime;


    /**
     * The byte array is kept as given, not copied. Later writes by the caller show through here
     * and change equals and hashCode.
     */
    DmccResponse(int commandId, int responseId, DmccResponseStatusCode status, String payLoad,
                 byte[] bindata) {
        this.commandId = commandId;
        this.responseId = responseId;
        this.status = status;
        this.payLoad = payLoad;
        this.binaryData = bindata;
        error = null;
    }

    /**
     * Error form: both ids are -1, the status is INVALID_STATUS_CODE, and payload and binary data
     * are null. Check getError() before reading the data.
     */
    DmccResponse(Exception e) {
        error = e;
        commandId = -1;
        responseId = -1;
        status = DmccResponseStatusCode.INVALID_STATUS_CODE;
        payLoad = null;
        binaryData = null;
    }

    int getCommandId() {
        return commandId;
    }

    public int getResponseId() {
        return responseId;
    }

    DmccResponseStatusCode getStatus() {
        return status;
    }

    /**
     * Get status code of the response from reader.
     *
     * @return status code
     */
    public int getStatusCode() {
        // status should be NO_ERROR when there is no error
        return (status == null ? DmccResponseStatusCode.NO_ERROR : status).getValue();
    }

    /**
     * Get the response body from reader based on DMCC command.
     * <p>
     * Response body is null when error happens.
     *
     * @return response body
     */
    public String getPayLoad() {
        return payLoad;
    }

    /**
     * This method returns the raw data of the response.
     */
    public byte[] getBinaryData() {
        // Returns the internal array itself, or null for an error response.
        return binaryData;
    }

    /**
     * Returns the exception that happened while sending or receiving, or null.
     */
    public Exception getError() {
        return error;
    }

    long getCommandRoundtripTime() {
        return mCommandRoundtripTime;
    }

    void setCommandRoundtripTime(long msTime) {
        mCommandRoundtripTime = msTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() means a subclass instance is never equal to a plain DmccResponse.
        if (o == null || getClass() != o.getClass()) return false;
        DmccResponse that = (DmccResponse) o;
        return commandId == that.commandId
                && responseId == that.responseId
                && mCommandRoundtripTime == that.mCommandRoundtripTime
                && status == that.status
                && Objects.equals(payLoad, that.payLoad)
                && Arrays.equals(binaryData, that.binaryData)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(commandId,
                responseId,
                status,
                payLoad,
                error,
                mCommandRoundtripTime);
        // The array is hashed by content here because Objects.hash would use its identity hash.
        // That would break the match with Arrays.equals in equals.
        result = 31 * result + Arrays.hashCode(binaryData);
        return result;
    }
}
