package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.BitmapFactory;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;

/**
 * A single data item keyed by type and id. A null data value marks it as not yet arrived.
 */
public class SimpleResult {
    private SimpleResultId resultId;

    private boolean arrived;
    private Date arrivedAtUtc;
    private String dataString;
    private Object data;


    public SimpleResult(SimpleResultId resultId) {
        this.resultId = resultId;
    }

    public SimpleResult(ResultType type, int resultId) {
        this(new SimpleResultId(type, resultId));
    }

    public SimpleResult(SimpleResultId resultId, Object data, Date arrivedAtUtc) {
        this.resultId = resultId;
        setData(data, arrivedAtUtc);
    }

    public SimpleResultId getResultId(){
        return resultId;
    }

    public boolean isArrived(){
        return arrived;
    }

    public Date getArrivedAtUtc() {
        return arrivedAtUtc;
    }

    public Object getData(){
        // Image payloads are stored as raw bytes and decoded into a new Bitmap on every call. For
        // other types, and an image not yet arrived, the object is returned as it was stored.
        if (ResultType.IMAGE.equals(resultId.getType()) && data != null) {
            return BitmapFactory.decodeByteArray(getRawData(), 0, getRawData().length);
        } else {
            return data;
        }
    }

    /**
     * Only valid when data is a byte[]; any other stored type fails with a ClassCastException.
     */
    public byte[] getRawData(){
        return (byte[])data;
    }

    public void setData(Object data, Date arrivedAtUtc){
        this.data = data;
        // Clears the cached string, since it was built from the previous data.
        this.dataString = null;
        if (data != null) {
            this.arrived = true;
            this.arrivedAtUtc = arrivedAtUtc;
        } else {
            this.arrived = false;
            // The epoch timestamp makes an entry without data look expired to the timeout purge.
            this.arrivedAtUtc = new Date(0);
        }
    }

    public String getDataAsString(){
        if (dataString != null) {
            // Converted before, return from cache
            return dataString;
        } else {
            // convert to string and store in cache
            String result = data != null ? data.toString() : "";
            dataString = result;
            return result;
        }
    }
}
