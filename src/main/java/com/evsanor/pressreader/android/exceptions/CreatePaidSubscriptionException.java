/*
 * Unchecked exception holding nothing but a detail message passed to RuntimeException.
 */
package com.evsanor.pressreader.android.exceptions;

public class CreatePaidSubscriptionException extends RuntimeException  {
	public CreatePaidSubscriptionException(String detailMessage) {
		super(detailMessage);
	}
}
