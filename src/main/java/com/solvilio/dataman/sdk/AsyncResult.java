package com.solvilio.dataman.sdk;

import java.util.concurrent.TimeoutException;

/**
 * The outcome of an operation that completes later.
 */
public interface AsyncResult<T> {
    /**
     * Once true, get returns without waiting.
     */
    boolean isCompleted();

    T get() throws InterruptedException;

    /**
     * Throws TimeoutException when no outcome arrives within timeoutMs.
     */
    T get(long timeoutMs) throws InterruptedException, TimeoutException;
}
