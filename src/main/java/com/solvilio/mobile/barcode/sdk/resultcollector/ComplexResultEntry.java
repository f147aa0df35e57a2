package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A group of cached entries that belong to one read. Groups join when they share a result id
 * (read string, ReadXml results, SVG groups) or an image id (image, image_id, SVG root). Equality
 * is identity, which the collector's list removal relies on.
 */
class ComplexResultEntry {
    /** Members in the order they were added; a LinkedHashMap keeps that order. */
    private final LinkedHashMap<SimpleResultId, SimpleResultEntry> simpleResults = new LinkedHashMap<>();
    private final HashSet<Integer> resultIds = new HashSet<>();
    private final HashSet<Integer> imageIds = new HashSet<>();
    private final HashSet<SimpleResultId> expectedSimpleResults = new HashSet<>();

    ComplexResultEntry() {
    }

    void addSimpleResult(SimpleResultEntry entry) {
        // An item with an id already present replaces the earlier one but keeps its position; ids
        // are only ever added.
        simpleResults.put(entry.getResult().getResultId(), entry);
        resultIds.addAll(entry.getContainedResultIds());
        resultIds.addAll(entry.getReferredResultIds());
        imageIds.addAll(entry.getContainedImageIds());
        imageIds.addAll(entry.getReferredImageIds());
        expectedSimpleResults.addAll(entry.getExpectedSimpleResults());
    }

    /**
     * Moves every member of this group into target when the two share a result id or an image id.
     *
     * @return true if joined; false leaves both groups unchanged
     */
    boolean joinInto(ComplexResultEntry target) {
        // Groups sharing neither kind of id stay apart; a result id is never compared with an
        // image id.
        if (Collections.disjoint(resultIds, target.resultIds) && Collections.disjoint(imageIds, target.imageIds))
            return false;
        for (SimpleResultEntry entry : simpleResults.values()) {
            // This group is not emptied, so afterwards both groups hold the same entries.
            target.addSimpleResult(entry);
        }
        return true;
    }

    /**
     * @return true when every collected type has an arrived member and every expected item is here
     */
    boolean isComplete(EnumSet<ResultType> collectedTypes) {
        EnumSet<ResultType> arrivedTypes = EnumSet.noneOf(ResultType.class);
        for (SimpleResultEntry entry : simpleResults.values()) {
            // Not-arrived members count toward the expected items but not toward the arrived
            // types.
            if (entry.getResult().isArrived())
                arrivedTypes.add(entry.getResult().getResultId().getType());
        }
        // With no collected types and nothing expected, a group is complete as soon as it exists.
        return arrivedTypes.containsAll(collectedTypes) && simpleResults.keySet().containsAll(expectedSimpleResults);
    }

    HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults() {
        // Returns the live map, not a copy.
        return simpleResults;
    }

    static boolean isImageCollected(EnumSet<ResultType> collectedTypes) {
        return collectedTypes.contains(ResultType.IMAGE);
    }

    static boolean isImageGraphicsCollected(EnumSet<ResultType> collectedTypes) {
        return collectedTypes.contains(ResultType.IMAGE_GRAPHICS);
    }

    /**
     * Builds the ComplexResult of the group's members and counts the raise on each member.
     *
     * @param addMissingExpected also add a not-arrived placeholder for each expected item missing
     */
    static ComplexResult convertToComplexResult(ComplexResultEntry entry, boolean addMissingExpected) {
        ComplexResult complexResult = new ComplexResult();
        for (SimpleResultEntry member : entry.simpleResults.values()) {
            // Counted on every call, so a group converted twice shows 2 on each member.
            member.setNumRaisedCompletedEvents(member.getNumRaisedCompletedEvents() + 1);
            complexResult.getSimpleResults().add(member.getResult());
        }
        if (addMissingExpected) {
            for (SimpleResultId expected : entry.expectedSimpleResults) {
                if (!entry.simpleResults.containsKey(expected))
                    complexResult.getSimpleResults().add(new SimpleResult(expected));
            }
        }
        return complexResult;
    }
}
