/*
 * Unchecked exception holding nothing but a detail message passed to RuntimeException.
 */
package com.evsanor.pressreader.android.exceptions;

public class NotValidCCException extends RuntimeException  {
	public NotValidCCException(String detailMessage) {
		super(detailMessage);
	}
}
