package com.evsanor.pressreader.android.core;

/**
 * Helper class required for Java to get around the 'final' keyword on local
 * variables within an anonymous class.
 */
public final class NDWrapper<T> {
	/**
	 * Lets anonymous listeners share a changeable value through a final local reference.
	 */
	public T value;

	public NDWrapper() {

	}

	public NDWrapper(T value) {
		this.value = value;
	}
}
