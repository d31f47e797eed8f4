/*
 * Checked exception carrying only a message, with no wrapped cause.
 */
package com.fennolin.origins.iap.exceptions;

public class IapException extends Exception {
	public IapException(String message) {
		super(message);
	}
}
