package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * A cached {@link SimpleResult} with the ids it holds or points to, by which the collector groups
 * it with the other items of the same read.
 */
class SimpleResultEntry {
    private final SimpleResult result;
    /** Result ids this item is (a read string) or holds (the result elements of a ReadXml). */
    private final HashSet<Integer> containedResultIds = new HashSet<>();
    /** Result ids this item points to (the groups of an SVG). */
    private final HashSet<Integer> referredResultIds = new HashSet<>();
    /** Image ids this item is (an image). */
    private final HashSet<Integer> containedImageIds = new HashSet<>();
    /** Image ids this item points to (image_id of a ReadXml, root id of an SVG). */
    private final HashSet<Integer> referredImageIds = new HashSet<>();
    /** Items the group must hold before it is complete. */
    private final HashSet<SimpleResultId> expectedSimpleResults = new HashSet<>();
    /**
     * Starts at 0; convertToComplexResult adds one each time this item's group is converted.
     */
    private int numRaisedCompletedEvents;

    SimpleResultEntry(ResultType type, int responseId, Object data, Date arrivedAtUtc) {
        // The item's id is fixed here; the id sets start empty and are filled by the add methods.
        result = new SimpleResult(new SimpleResultId(type, responseId), data, arrivedAtUtc);
    }

    SimpleResult getResult() {
        return result;
    }

    /**
     * The sets ignore duplicates, so adding an id twice changes nothing.
     */
    void addContainedResultId(int id) {
        containedResultIds.add(id);
    }

    void addContainedResultIds(Collection<Integer> ids) {
        containedResultIds.addAll(ids);
    }

    void addReferredResultIds(Collection<Integer> ids) {
        referredResultIds.addAll(ids);
    }

    void addContainedImageId(int id) {
        containedImageIds.add(id);
    }

    void addReferredImageId(int id) {
        referredImageIds.add(id);
    }

    void addReferredImageIds(Collection<Integer> ids) {
        referredImageIds.addAll(ids);
    }

    void addExpectedSimpleResult(SimpleResultId id) {
        expectedSimpleResults.add(id);
    }

    /**
     * The getters return the live sets; ComplexResultEntry copies their contents into its own.
     */
    HashSet<Integer> getContainedResultIds() {
        return containedResultIds;
    }

    HashSet<Integer> getReferredResultIds() {
        return referredResultIds;
    }

    HashSet<Integer> getContainedImageIds() {
        return containedImageIds;
    }

    HashSet<Integer> getReferredImageIds() {
        return referredImageIds;
    }

    HashSet<SimpleResultId> getExpectedSimpleResults() {
        return expectedSimpleResults;
    }

    int getNumRaisedCompletedEvents() {
        return numRaisedCompletedEvents;
    }

    void setNumRaisedCompletedEvents(int numRaisedCompletedEvents) {
        this.numRaisedCompletedEvents = numRaisedCompletedEvents;
    }
}
