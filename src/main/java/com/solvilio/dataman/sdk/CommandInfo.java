/*
 * Tracks one sent command until it finishes, either with a response via setComplete or with an
 * error via setError; the first of these wins and any later call is ignored. Callers block in
 * get() or get(timeout) on lockObject until completion, and an optional listener is posted to the
 * DataManSystem's Handler. Run as a Runnable, it acts as the timeout: it removes itself from the
 * system's pending commands and fails with TimeoutException only if it was still pending.
 * Round-trip time is measured from construction to completion.
 */
package com.solvilio.dataman.sdk;

import java.util.Date;
import java.util.concurrent.TimeoutException;

class CommandInfo implements AsyncResult<DmccResponse>, Runnable {

    private final Object lockObject = new Object();
    private DataManSystem mDataManSystem;
    private int mId;
    private String mCommand;
    private byte[] mBinaryData;
    /**
     * Volatile so the unsynchronized check in run sees a completion made on another thread.
     */
    private volatile boolean mCompleted;
    private int mTimeout;
    private boolean mExpectBinaryResponse;
    private DmccResponse mResponse;
    private DataManSystem.OnResponseReceivedListener mOnResponseReceivedListener;
    /**
     * Set at construction, so the round-trip time includes queueing and writing, not only the
     * device's reply.
     */
    protected Date mStartTime;
    private Date mCompletionTime;
    private Exception mException;

    CommandInfo(DataManSystem dataManSystem, int id, String command, byte[] data, int timeOut, boolean expectBinaryResponse, DataManSystem.OnResponseReceivedListener responseReceivedListener){
        this.mDataManSystem = dataManSystem;
        this.mId = id;
        this.mCommand = command;
        this.mBinaryData = data;
        this.mTimeout = timeOut;
        this.mExpectBinaryResponse = expectBinaryResponse;
        this.mOnResponseReceivedListener = responseReceivedListener;
        this.mStartTime = getCurrentDate();

    }

    int getId() {
        return this.mId;
    }

    String getCommand() {
        return this.mCommand;
    }

    byte[] getBinaryData() {
        return mBinaryData;
    }

    @Override
    public boolean isCompleted() {
        return this.mCompleted;
    }

    int getTimeout() {
        return this.mTimeout;
    }

    boolean getExpectBinaryResponse() {
        return this.mExpectBinaryResponse;
    }

    DmccResponse getResponse() {
        return this.mResponse;
    }

    Date getStartTime() {
        return this.mStartTime;
    }

    Date getCompletionTime() {
        return this.mCompletionTime;
    }

    Exception getException() {
        return this.mException;
    }

    /**
     * Single clock source for both the start and completion times; overriding it changes both.
     */
    protected Date getCurrentDate(){
        return new Date();
    }

    /**
     * notifyAll wakes every waiting get(). The listener is posted to the system's Handler, so it
     * runs later, outside this lock.
     */
    void setComplete(DmccResponse response) {
        synchronized (lockObject) {
            // Completion happens once: whichever of setComplete, setError or the timeout arrives
            // first decides the result.
            if (mCompleted)
                return;

            log("CommandInfo.setComplete", String.format("Command \"%s\" [#%d] completed successfully.", this.mCommand, this.mId));
            this.mCompletionTime = getCurrentDate();
            this.mResponse = response;
            // E.g. created at t=1000 ms and completed at t=1350 ms gives a round trip of 350 ms.
            this.mResponse.setCommandRoundtripTime(mCompletionTime.getTime() - mStartTime.getTime());
            this.mCompleted = true;
            this.lockObject.notifyAll();
            raiseUserCallback();
        }
    }

    void setError(Exception exception) {
        synchronized (lockObject) {
            if (mCompleted)
                return;

            log("CommandInfo.setError", String.format("Command \"%s\" [#%d] completed with error.", this.mCommand, this.mId));
            this.mCompletionTime = getCurrentDate();
            this.mException = exception;
            // An error still produces a DmccResponse wrapping the exception, so get() and the
            // listener receive a response object after a failure too.
            this.mResponse = new DmccResponse(exception);
            this.mResponse.setCommandRoundtripTime(mCompletionTime.getTime() - mStartTime.getTime());
            this.mCompleted = true;
            this.lockObject.notifyAll();
            raiseUserCallback();
        }
    }

    private void raiseUserCallback() {
        // With no listener, nothing is posted.
        if (this.mOnResponseReceivedListener != null) {
            this.mDataManSystem.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    DataManSystem.OnResponseReceivedListener responseReceivedListener = CommandInfo.this.mOnResponseReceivedListener;
                    if(responseReceivedListener != null) {
                        responseReceivedListener.onResponseReceived(CommandInfo.this.mDataManSystem, CommandInfo.this.mResponse);
                    }
                }
            });
        }
    }

    private void log(String tag, String message) {
        Logger logger = mDataManSystem.getLogger();
        if (logger != null && logger.isEnabled()) {
            logger.log(tag, message);
        }
    }

    @Override
    public DmccResponse get() throws InterruptedException {
        synchronized (lockObject) {
            if (!mCompleted) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete.", this.mCommand, this.mId));
                // Waits with no limit until setComplete or setError calls notifyAll.
                this.lockObject.wait();
            }
        }
        return this.mResponse;
    }

    @Override
    public DmccResponse get(long timeOut) throws InterruptedException, TimeoutException{
        synchronized (lockObject) {
            if (!mCompleted) {
                log("CommandInfo.get", String.format("Waiting for command \"%s\" [#%d] to complete with timeout = %d.", this.mCommand, this.mId, timeOut));
                // Waits up to timeOut ms and throws if the command is still incomplete afterwards;
                // per Object.wait, a timeOut of 0 waits with no limit.
                this.lockObject.wait(timeOut);
                if (!mCompleted)
                {
                    log("CommandInfo.get", String.format("Waiting timed out for command \"%s\" [#%d]", this.mCommand, this.mId));
                    throw new TimeoutException();
                }
            }
        }
        return this.mResponse;
    }

    @Override
    public void run() {
        // Quick check without the lock; a command that has already completed does nothing.
        if (!mCompleted) {
            synchronized (lockObject) {
                // Removal decides the outcome: null means the id was no longer pending, so no
                // timeout error is set.
                if (mDataManSystem.getPendingCommands().remove(mId) == null) {
                    return;
                }
            }

            log("CommandInfo.run", String.format("Command \"%s\" [#%d] timed out, removing from queue.", this.mCommand, this.mId));

            // Commands that timeout exceptionally. A command that completes before it times
            // out successfully will not set an exception.
            setError(new TimeoutException());
        }
    }
}
