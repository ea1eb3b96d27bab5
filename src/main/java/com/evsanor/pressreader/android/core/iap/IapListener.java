package com.evsanor.pressreader.android.core.iap;

/**
 * Empty type; each service accepts only the listener subtype it checks for.
 */
public interface IapListener {
	// marker interface
}
