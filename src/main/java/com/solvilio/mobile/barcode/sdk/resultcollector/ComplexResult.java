package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

/**
 * The data items of one read, correlated by the {@link ResultCollector}.
 */
public class ComplexResult {
    /**
     * Callers add to this list directly; there is no setter or copy.
     */
    private final List<SimpleResult> simpleResults = new ArrayList<>();

    public ComplexResult() {
    }

    /**
     * @return the live list of the items, in arrival order
     */
    public List<SimpleResult> getSimpleResults() {
        return simpleResults;
    }
}
