package com.peltabex.android;

/**
 * A Peltabex call that could not be carried out.
 */
public class PeltabexException extends Exception {
    public PeltabexException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it shows in stack traces.
     */
    public PeltabexException(String message, Throwable cause) {
        super(message, cause);
    }
}
