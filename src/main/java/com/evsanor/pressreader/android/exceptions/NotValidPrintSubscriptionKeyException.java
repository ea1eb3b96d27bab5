/*
 * Unchecked exception holding nothing but a detail message passed to RuntimeException.
 */
package com.evsanor.pressreader.android.exceptions;

public class NotValidPrintSubscriptionKeyException extends RuntimeException {
	public NotValidPrintSubscriptionKeyException(String detailMessage) {
		super(detailMessage);
	}
}
