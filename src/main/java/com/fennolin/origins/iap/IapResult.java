package com.fennolin.origins.iap;

/**
 * The outcome of a store operation: the store's response code (0 is success; the helper's own
 * failures are negative) and a message.
 */
public class IapResult {
    private final int response;
    private final String message;

    public IapResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * Only 0 is success. Both the store's error codes and the helper's negative codes count as
     * failure.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IapResult: " + message + " (response " + response + ")";
    }
}
