/*
 * Holds an ordered list of read results together with the XML they came from, and offers
 * iteration, indexed access and a count. parse builds an instance from a collector result through
 * a new parser on each call.
 */
package com.solvilio.mobile.barcode.sdk;

import com.solvilio.dataman.sdk.DataManDeviceClass;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * It represents a list of Read Results ({@link ReadResult}).
 *
 * @see ReadResult
 */
@SuppressWarnings("unused")
public class ReadResults implements Serializable, Iterable<ReadResult> {
    private static final long serialVersionUID = 1L;
    private ArrayList<ReadResult> results;
    private String xml;

    ReadResults() {
        results = new ArrayList<>();
    }

    ReadResults(ArrayList<ReadResult> results, String xml) {
        this.results = results;
        this.xml = xml;
    }

    @Override
    public Iterator<ReadResult> iterator() {
        return results.iterator();
    }

    public ReadResult getResultAt(int positionInList) {
        // Indexes straight into the list, so a position outside 0 to getCount() minus one throws
        // IndexOutOfBoundsException.
        return results.get(positionInList);
    }

    public int getCount() {
        return results.size();
    }

    public String getXml() {
        return xml;
    }

    public List<ReadResult> getSubResults() {
        // Sub results are every entry after the first, returned as a view backed by the list: with
        // three results it holds indices 1 and 2, and with zero or one result it is null rather
        // than empty.
        List<ReadResult> subResults = null;
        if (results != null && results.size() > 1) {
            subResults = results.subList(1, results.size());
        }

        return subResults;
    }

    public static ReadResults parse(ComplexResult complexResult,
                             ReaderDevice.ResultParser resultParser,
                             ReadStringEncoding readStringEncoding,
                             DataManDeviceClass deviceClass)
            throws XmlPullParserException, IOException {
        return new ReadResultsParser().parse(complexResult,
                resultParser,
                readStringEncoding,
                deviceClass);
    }

}
