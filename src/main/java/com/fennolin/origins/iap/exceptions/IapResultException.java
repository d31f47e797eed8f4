/*
 * Checked exception that carries an IapResult. Every constructor ends in the one that takes a
 * result and a cause. That constructor uses the result's message as the exception message and
 * stores the result for getResponse.
 */
package com.fennolin.origins.iap.exceptions;

import com.fennolin.origins.iap.IapResult;

public class IapResultException extends Exception {
	IapResult response;
    
	public IapResultException(IapResult response) {
        this(response, null);
    }

	public IapResultException(int response, String message) {
        this(new IapResult(response, message));
    }
    
	public IapResultException(IapResult response, Exception cause) {
        super(response.getMessage(), cause);
        this.response = response;
    }

	public IapResultException(int response, String message, Exception cause) {
        this(new IapResult(response, message), cause);
    }

    // Returns the IapResult associated with this error
	public IapResult getResponse() { 
		return response;
	}
}
