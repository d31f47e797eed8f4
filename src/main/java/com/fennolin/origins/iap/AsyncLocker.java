/*
 * Lets at most one named asynchronous billing operation run at a time. beginOperation claims the
 * slot under a lock, and endOperation releases it.
 */
package com.fennolin.origins.iap;

import com.fennolin.origins.iap.exceptions.IapException;

public class AsyncLocker {
    private final Object lock = new Object();
    boolean inProgress = false;
    String operationName = "";

    void beginOperation(String operationName) throws IapException {
        synchronized (lock) {
            // A second begin throws an IapException naming both operations instead of waiting for
            // the first.
            if (inProgress) {
                throw new IapException("Can't start async operation (" +
                        operationName + ") because another async operation (" +
                        this.operationName + ") is in progress.");
            }
            this.operationName = operationName;
            inProgress = true;
            IapLogger.log("IapAsyncLocker", "Starting async operation: " + operationName);
        }
    }

    /**
     * Releases the slot unconditionally, even when nothing is in progress.
     */
    void endOperation() {
        synchronized (lock) {
            IapLogger.log("IapAsyncLocker", "Ending async operation: " + operationName);
            operationName = "";
            inProgress = false;
        }
    }
}
