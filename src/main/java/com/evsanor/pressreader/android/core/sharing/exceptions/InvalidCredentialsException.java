package com.evsanor.pressreader.android.core.sharing.exceptions;

/**
 * The service refused the login and password.
 */
public class InvalidCredentialsException extends Exception {
	/**
	 * Exceptions are Serializable, so the id is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
