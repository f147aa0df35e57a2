package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Correlates the separate data items the reader sends for one read (string, XML, image, SVG,
 * quality, training) into ComplexResults. Incomplete groups are dropped on timeout or when the
 * cache overflows.
 */
public class ResultCollector implements
        DataManSystem.OnCodeQualityDataArrivedListener,
        DataManSystem.OnImageDataArrivedListener,
        DataManSystem.OnImageGraphicsArrivedListener,
        DataManSystem.OnXmlResultArrivedListener,
        DataManSystem.OnReadStringArrivedListener,
        DataManSystem.OnXmlStatisticsArrivedListener,
        DataManSystem.OnTrainingResultArrivedListener {
    /**
     * The length of time the ResultCollector object will continue attempting to build a {@link ComplexResult} object from the
     * individual {@link SimpleResult} objects it receives from {@link DataManSystem}. After this time has elapsed, the {@link SimpleResult}
     * objects in the cache will be dropped and raised via the {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)} method.
     * The default is 10000 milliseconds.
     */
    private long _resultTimeOut = 10000;
    /**
     * Period of the purge task once the first timeout delay has passed. Stale entries can
     * therefore linger up to this long past the timeout.
     */
    private long _purgeOldResultsFrequency = 1000;

    /**
     * Most entries kept. The oldest ones beyond this count are dropped on the next purge.
     */
    private int _resultCacheLength = 1024;

    /**
     * Guards collectedSimpleResults and collectedSimpleResultIds. Listener callbacks are always
     * made outside this lock.
     */
    private Object results_lock = new Object();
    private LinkedList<SimpleResultEntry> collectedSimpleResults = new LinkedList<SimpleResultEntry>();
    /**
     * Index of the ids in collectedSimpleResults, kept in step by the add and remove helpers so
     * lookups can bail out early.
     */
    private HashMap<SimpleResultId, Boolean> collectedSimpleResultIds = new HashMap<SimpleResultId, Boolean>();

    /**
     * Describes what datatypes this ResultCollector object is correlating. If the collector receives data that is not
     * within it's list of result types, then it immediately raises the {@link SimpleResult} to the
     * {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)}.
     */
    private EnumSet<ResultType> collectedResultTypes;
    private Executor executor;
    private Timer timer;
    private ResultTimeOutTimerTask resultTimeOutTask;

    private ResultCollectorListener listener;

    /**
     * Delegate for receiving {@link ComplexResult} objects that have been correlated (or partially correlated) from the individual {@link SimpleResult} objects in the cache.
     * <p>Other classes can subscribe via {@link #setResultCollectorListener(ResultCollectorListener)}.</p>
     */
    public interface ResultCollectorListener {
        /**
         * Called when asynchronous results for the batch have been correlated. Examples of async results include LearnString, image, and ReadXml. The arguments correspond to the DMCC Response Description
         *
         * @param complexResult
         *            A {@link ComplexResult} that has been correlated by the {@link ResultCollector} object.
         * @hide
         */
        void onComplexResultArrived(ComplexResult complexResult);

        /**
         * Called when results are dropped because the cache is full or if all of the expected results for an image are not received. The arguments correspond to the DMCC Response Description
         *
         * @param simpleResult
         *            Result that has not been correlated with other results and was dropped.
         */
        void onSimpleResultDropped(SimpleResult simpleResult);
    }


    /**
     * Constructor. This adds the ResultCollector hooks to the {@link DataManSystem} object so it can retrieve the results relayed by the DataManSystem object.
     *
     * @param dataManSystem DataManSystem object that communicates with the imager.
     * @param resultTypes   Result types that the ResultCollector correlates. Must not contain {@link ResultType#NONE}.
     * @param executor      This is a object that implements the {@link Executor} interface. It is used by the ResultCollector to parse and store the arriving results.
     */

    public ResultCollector(DataManSystem dataManSystem, EnumSet<ResultType> resultTypes, Executor executor) {
        if (resultTypes.contains(ResultType.NONE))
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");

        // XML_CONTENT is collected under READ_STRING, matching the type the arrival callbacks
        // report.
        collectedResultTypes = replaceIncorrectResultTypes(resultTypes);
        this.executor = executor;
        // Each collector creates its own Timer thread; release() cancels it.
        timer = new Timer();

        // register for all result data arriving from the system
        dataManSystem.setOnCodeQualityDataArrivedListener(this);
        dataManSystem.setOnReadStringArrivedListener(this);
        dataManSystem.setOnImageDataArrivedListener(this);
        dataManSystem.setOnImageGraphicsArrivedListener(this);
        dataManSystem.setOnXmlResultArrivedListener(this);
        dataManSystem.setOnXmlStatisticsArrivedListener(this);
        dataManSystem.setOnTrainingResultArrivedListener(this);
    }

    public void setResultCollectorListener(ResultCollectorListener resultCollectorListener) {
        this.listener = resultCollectorListener;
    }

    /**
     * Detaches the {@link ResultCollectorListener}, stops the time out timer and removes all cached results.
     */
    public void release() {
        this.listener = null;

        cancelTimeOutTimer();
        timer.cancel();
        removeAllCacheItems();
    }

    private EnumSet<ResultType> replaceIncorrectResultTypes(EnumSet<ResultType> resultTypes) {
        EnumSet<ResultType> output = EnumSet.noneOf(ResultType.class);
        for (ResultType resultType : resultTypes) {
            if (resultType == ResultType.XML_CONTENT)
                output.add(ResultType.READ_STRING);
            else
                output.add(resultType);
        }
        return output;
    }

    /**
     * Restarts the purge schedule: the first run comes after the timeout, then repeats at the
     * purge frequency.
     */
    private void updateResultTimeOutTimer() {
        if (resultTimeOutTask != null)
            resultTimeOutTask.cancel();

        resultTimeOutTask = new ResultTimeOutTimerTask();
        timer.scheduleAtFixedRate(resultTimeOutTask, _resultTimeOut, _purgeOldResultsFrequency);
    }

    private void cancelTimeOutTimer() {
        if (resultTimeOutTask != null) {
            resultTimeOutTask.cancel();
            resultTimeOutTask = null;
        }
    }

    /**
     * The length of time the ResultCollector object will continue attempting to build a {@link ComplexResult} object from the individual {@link SimpleResult} objects it receives from {@link DataManSystem}.
     * After this time has elapsed, the {@link SimpleResult} objects in the cache will be dropped and raised via the {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)} method.
     *
     * @param milliseconds Time in milliseconds. The default value is 10000.
     */
    public void setResultTimeOut(long milliseconds) {
        _resultTimeOut = milliseconds;
        updateResultTimeOutTimer();
    }

    /**
     * @return Returns the length of time the ResultCollector object will continue attempting to build a {@link ComplexResult} object from the individual {@link SimpleResult}
     * objects it receives from {@link DataManSystem}. After this time has elapsed, the {@link SimpleResult} objects in the cache will be dropped and raised via the
     * {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)} method. The value is listed in milliseconds and the default is 10000 milliseconds.
     */
    public long getResultTimeOut() {
        return _resultTimeOut;
    }

    /**
     * @return The current number of {@link SimpleResult} objects allowed to be cached before the ResultCollector starts dropping them. If it exceeds this limit when receiving
     * a new result, then the oldest result will be dropped or ignored on the next timeout. Default is 1024.
     */
    public int getResultCacheLength() {
        return _resultCacheLength;
    }

    /**
     * Modify the length of the cache
     *
     * @param listLength Maximum length of the results list. This should always be a positive number
     */
    public void setResultCacheLength(int listLength) {
        _resultCacheLength = listLength;

        // Applies the new limit immediately, dropping entries that are timed out or beyond the new
        // length.
        removeAllExpiredCacheItems();
    }

    /**
     * Removes all {@link SimpleResult} objects from the results cache and raises them via the
     * {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)} method.
     */
    public void clearCachedResults() {
        removeAllCacheItems();
    }

    /**
     * Removes all {@link SimpleResult} objects from the results cache and raises them via the
     * {@link ResultCollectorListener#onSimpleResultDropped(SimpleResult)} method.
     */
    public void emptyResultQueue() {
        removeAllCacheItems();
    }

    /**
     * Runs on the executor. It stores one parsed result, replaces any cached entry with the same
     * id, and raises every group that became complete.
     */
    public void parseAndStoreResponse(ResultType type, int resultId, Object data) {
        final SimpleResultEntry parsedSimpleResultEntry = parseResponse(type, resultId, data);
        if (parsedSimpleResultEntry == null) return;

        // Only one result type is collected, so there is nothing to correlate
        if (collectedResultTypes.size() == 1) {
            ComplexResult partialComplexResult = new ComplexResult();
            partialComplexResult.getSimpleResults().add(parsedSimpleResultEntry.getResult());
            raiseCompleted(partialComplexResult);
            return;
        }

        // Only try to combine if it is necessary (otherwise use the calls above)
        List<SimpleResult> droppedResults = new ArrayList<>();
        List<ComplexResultEntry> completedComplexResultEntries = new ArrayList<>();

        // Hide access to shared data in locked code (shared result lists)
        synchronized (results_lock) {
            SimpleResultEntry prevSimpleResultEntry = null;
            // Only an entry that was never part of a raised result is reported as dropped when it
            // is replaced.
            if (null != (prevSimpleResultEntry = searchCollectedSimpleResult_NonLocked(parsedSimpleResultEntry.getResult().getResultId()))) {
                // Found a result with the same resultId in the list, drop the previous one
                if (prevSimpleResultEntry.getNumRaisedCompletedEvents() < 1)
                    droppedResults.add(prevSimpleResultEntry.getResult());
                removeCollectedSimpleResult_NonLocked(prevSimpleResultEntry);
            }

            // Add the received result
            parsedSimpleResultEntry.setNumRaisedCompletedEvents(0);
            addCollectedSimpleResult_NonLocked(parsedSimpleResultEntry);

            // Try to merge collected results into a complete result
            completedComplexResultEntries = buildCompletedComplexResultsList();
            for (ComplexResultEntry completedComplexResultEntry : completedComplexResultEntries) {
                // Remove the merged into complexResult the contained simpleResults from the collected list
                removeCollectedSimpleResults_NonLocked(completedComplexResultEntry.getSimpleResults());
            }
        }
        // Raise the events after releasing the locks
        for (SimpleResult simpleResult : droppedResults) {
            raiseDropped(simpleResult);
        }
        for (ComplexResultEntry ce : completedComplexResultEntries) {
            raiseCompleted(ce);
        }
    }

    /**
     * Returns null for types not handled below, and the caller then ignores the data. Ids are
     * attached according to type: image ids for IMAGE, referred ids for SVG, and both contained
     * and image ids for ReadXml.
     */
    private SimpleResultEntry parseResponse(ResultType type, int response_id, Object data) {
        SimpleResultEntry parsedSimpleResultEntry = null;
        Date arrivedAtUtc = new Date();

        switch (type) {
            case TRAINING_RESULTS:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.TRAINING_RESULTS, response_id, data, arrivedAtUtc);
                parsedSimpleResultEntry.addContainedResultId(response_id);
                break;
            case XML_STATISTICS:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.XML_STATISTICS, response_id, data, arrivedAtUtc);
                parsedSimpleResultEntry.addContainedResultId(response_id);
                break;
            case READ_STRING:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.READ_STRING, response_id, data, arrivedAtUtc);
                parsedSimpleResultEntry.addContainedResultId(response_id);
                break;
            case READ_XML:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.READ_XML, response_id, data, arrivedAtUtc);
                DmccResponseParserUtils.XmlIds xmlResultIds = DmccResponseParserUtils.extractIdsFromReadXml(parsedSimpleResultEntry.getResult().getDataAsString());

                parsedSimpleResultEntry.addContainedResultIds(xmlResultIds.containedResultIds);
                parsedSimpleResultEntry.addReferredImageIds(xmlResultIds.referredImageIds);

                // For XML all image IDs are referenced in the single READ_XML result -> add all of them as expected child results
                addExpectedMultipleResults(parsedSimpleResultEntry, xmlResultIds.referredImageIds);
                break;
            case IMAGE_GRAPHICS:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.IMAGE_GRAPHICS, response_id, data, arrivedAtUtc);
                DmccResponseParserUtils.SvgIds svgSymbolIds = DmccResponseParserUtils.extractIdsFromSvg(parsedSimpleResultEntry.getResult().getDataAsString());

                if (svgSymbolIds.referredImageId > 0) {
                    parsedSimpleResultEntry.addReferredImageId(svgSymbolIds.referredImageId);
                }
                parsedSimpleResultEntry.addReferredResultIds(svgSymbolIds.referredResultIds);
                break;
            case IMAGE:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.IMAGE, response_id, data, arrivedAtUtc);
                parsedSimpleResultEntry.addContainedImageId(response_id);
                break;
            case CODE_QUALITY_DATA:
                parsedSimpleResultEntry = new SimpleResultEntry(ResultType.CODE_QUALITY_DATA, response_id, data, arrivedAtUtc);
                parsedSimpleResultEntry.addContainedResultId(response_id);
                break;
        }
        return parsedSimpleResultEntry;
    }

    /**
     * Registers an IMAGE and/or IMAGE_GRAPHICS entry, keyed by image id, for each referred image,
     * but only for the types being collected. The group is then not complete until those entries
     * arrive.
     */
    private void addExpectedMultipleResults(SimpleResultEntry toResultEntry, HashSet<Integer> referredImageIds) {
        for (int imageId : referredImageIds) {
            if (ComplexResultEntry.isImageCollected(collectedResultTypes))
                toResultEntry.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, imageId));
            if (ComplexResultEntry.isImageGraphicsCollected(collectedResultTypes))
                toResultEntry.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, imageId));
        }
    }

    /**
     * Must be called while holding results_lock. It groups cached entries that share ids and
     * returns only the groups that are complete for the collected types.
     */
    private List<ComplexResultEntry> buildCompletedComplexResultsList() {
        //Double Linked List is used here since we need to remove the elements during merging
        LinkedList<ComplexResultEntry> mergedResults = new LinkedList<>();

        // The first pass only joins an entry with the group just before it. This is cheap for the
        // usual case where related items arrive one after another.
        for (SimpleResultEntry s : collectedSimpleResults) {
            ComplexResultEntry ce = new ComplexResultEntry();
            ce.addSimpleResult(s);
            boolean mergedWithPrev = false;
            if (mergedResults.size() > 0) {
                // Compare the new result with the previous result only and merge them if they have common ids.
                mergedWithPrev = ce.joinInto(mergedResults.getLast());
            }
            if (!mergedWithPrev) {
                mergedResults.addLast(ce);
            }
        }

        // Run additional passes to merge ids that could be scattered throughout the list. Stop when there are no merges on the current pass
        while (mergedResults.size() >= 2 &&
              orderedPairMergePassExecuted(mergedResults))
        {
            //run merge passes if necessary
        }

        // Collect the completed results
        List<ComplexResultEntry> completedResults = new ArrayList<>();
        for (ComplexResultEntry ce : mergedResults) {
            if (ce.isComplete(collectedResultTypes)) {
                completedResults.add(ce);
            }
        }
        return completedResults;
    }

    /**
     * Performs at most one join per call: the earlier entry is merged into a later one and then
     * removed. Returns false once no pair shares ids, which ends the caller's loop.
     */
    private static boolean orderedPairMergePassExecuted(LinkedList<ComplexResultEntry> mergedResults) {
        boolean mergePassExecuted = false;
        int iprev = 0;
        ComplexResultEntry prev;
        while (!mergePassExecuted && iprev < mergedResults.size()) {
            int icurr = iprev + 1;
            prev = mergedResults.get(iprev);
            while (!mergePassExecuted && icurr < mergedResults.size()) {
                ComplexResultEntry curr = mergedResults.get(icurr);
                mergePassExecuted = prev.joinInto(curr);
                if (mergePassExecuted) {
                    mergedResults.remove(prev);
                } else {
                    icurr++;
                }
            }
            if (!mergePassExecuted) {
                iprev++;
            }
        }

        return mergePassExecuted;
    }

    // Drops data of types that are not collected, otherwise hands it to the executor for parsing and storing.
    private void responseArrived(final ResultType incoming_data_type, final int responseId, final Object data) {
        // Check the collector to see if it is collecting this datatype
        if (!collectedResultTypes.contains(incoming_data_type)) {
            // if not, just raise the dropped message and discard the data
            raiseDropped(new SimpleResult(new SimpleResultId(incoming_data_type, responseId), data, new Date()));
            return;
        }

        // Start the time out timer if it is not running
        if (null == resultTimeOutTask){
            updateResultTimeOutTimer();
        }

        try {
            executor.execute(new Runnable() {
                public void run() {
                    parseAndStoreResponse(incoming_data_type, responseId, data);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Cannot execute anymore tasks, the response is discarded
        }
    }

    /**
     * Training, statistics and code quality data carry no response id, so they are all keyed as id
     * 0.
     */
    public void onTrainingResultArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.TRAINING_RESULTS, 0, response);
    }

    public void onXmlStatisticsArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.XML_STATISTICS, 0, response);
    }

    public void onXmlResultArrived(DataManSystem dataManSystem, int response_id, String response) {
        responseArrived(ResultType.READ_XML, response_id, response);
    }

    public void onReadStringArrived(DataManSystem dataManSystem, int response_id, String response) {
        responseArrived(ResultType.READ_STRING, response_id, response);
    }

    public void onImageGraphicsArrived(DataManSystem dataManSystem, int response_id, String response) {
        responseArrived(ResultType.IMAGE_GRAPHICS, response_id, response);
    }

    public void onImageDataArrived(DataManSystem dataManSystem, int response_id, byte[] response) {
        responseArrived(ResultType.IMAGE, response_id, response);
    }

    public void onCodeQualityDataArrived(DataManSystem dataManSystem, String response) {
        responseArrived(ResultType.CODE_QUALITY_DATA, 0, response);
    }

    // Discards all results and removes them from cache. Raises the OnDropped event with every discarded result if it hasn't been raised yet.
    private void removeAllCacheItems() {
        // A MAX_VALUE cutoff together with a length of 0 marks every entry for removal.
        removeAllExpiredCacheItems(true, Long.MAX_VALUE, 0);
    }

    // Discards all results that have lived in the cache for too long or when the cache size is over max limit.
    // Raises the OnDropped event with every discarded result if it hasn't been raised yet.
    private void removeAllExpiredCacheItems() {
        // Items that arrived earlier than the time out before now will be dropped
        removeAllExpiredCacheItems(false, new Date().getTime() - _resultTimeOut, _resultCacheLength);
    }

    private class ResultTimeOutTimerTask extends TimerTask {
        public void run() {
            removeAllExpiredCacheItems();

            // Read without the lock. It only decides whether to stop the timer, which restarts on
            // the next arrival.
            if (collectedSimpleResults.isEmpty()){
                cancelTimeOutTimer();
            }
        }
    }

    /**
     * Iterates over a copy because removal changes the list. Entries are checked oldest first, so
     * eviction by length removes the oldest ones until the size is within the limit.
     */
    private void removeAllExpiredCacheItems(boolean forceDrop, long cachedResultExpiredBefore, int cachedResultMaxLen) {
        List<SimpleResult> droppedSimpleResults = new ArrayList<>();
        synchronized (results_lock) {
            // Remove expired cache items
            for (SimpleResultEntry sce : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
                boolean isPartialComplexResultTimedOut = sce.getResult().getArrivedAtUtc().getTime() < cachedResultExpiredBefore;
                boolean isPartialComplexResultEvicted = collectedSimpleResults.size() > cachedResultMaxLen;
                if (forceDrop || isPartialComplexResultTimedOut || isPartialComplexResultEvicted) {
                    // Existing item has timed out or evicted -> must be dropped(if not raised completed earlier) and discarded

                    // First save the dropped result data, raise dropped after unlocking
                    if (sce.getNumRaisedCompletedEvents() < 1)
                        droppedSimpleResults.add(sce.getResult());

                    // Remove original result from the internal collection
                    removeCollectedSimpleResult_NonLocked(sce);
                }
            }
        }
        // Raise the saved droppedSimpleResults after unlocking
        for (SimpleResult simRes : droppedSimpleResults) {
            raiseDropped(simRes);
        }
    }

    private void raiseCompleted(ComplexResultEntry complexResultEntry) {
        // Reads the field once, so a concurrent release() cannot clear it between the null check
        // and the call.
        ResultCollectorListener listener = this.listener;
        if (listener != null) {
            listener.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(complexResultEntry, false));
        }
    }

    private void raiseCompleted(ComplexResult complexResult) {
        ResultCollectorListener listener = this.listener;
        if (listener != null) {
            listener.onComplexResultArrived(complexResult);
        }
    }

    private void raiseDropped(SimpleResult simpleResult) {
        ResultCollectorListener listener = this.listener;
        if (listener != null) {
            listener.onSimpleResultDropped(simpleResult);
        }
    }

    private void addCollectedSimpleResult_NonLocked(SimpleResultEntry newSimpleResultEntry) {
        collectedSimpleResults.addLast(newSimpleResultEntry);
        collectedSimpleResultIds.put(newSimpleResultEntry.getResult().getResultId(), true);
    }

    private void removeCollectedSimpleResults_NonLocked(HashMap<SimpleResultId, SimpleResultEntry> sreList) {
        for (SimpleResultEntry sre : collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
            if (sreList.containsKey(sre.getResult().getResultId())) {
                removeCollectedSimpleResult_NonLocked(sre);
            }
        }
    }

    private void removeCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntryToRemove) {
        if (simpleResultEntryToRemove == null)
            return;

        SimpleResultId resultId = simpleResultEntryToRemove.getResult().getResultId();

        collectedSimpleResultIds.remove(resultId);

        collectedSimpleResults.remove(simpleResultEntryToRemove);
    }

    private SimpleResultEntry searchCollectedSimpleResult_NonLocked(SimpleResultId seekedSimpleResultId) {
        if (!collectedSimpleResultIds.containsKey(seekedSimpleResultId))
            return null;

        for (SimpleResultEntry sre : collectedSimpleResults) {
            if (sre.getResult().getResultId().equals(seekedSimpleResultId)) {
                return sre;
            }
        }

        return null;
    }
}
