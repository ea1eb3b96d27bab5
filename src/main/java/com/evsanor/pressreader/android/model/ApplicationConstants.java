/*
 * Shared integer constants: one time conversion factor and a run of message codes numbered 0 to 18
 * without gaps or repeats. Because every code is distinct, a single switch can tell them apart.
 */
package com.evsanor.pressreader.android.model;

public interface ApplicationConstants {
	
	/**
	 * Multiply seconds by this to get milliseconds, so 5 seconds becomes 5000.
	 */
	int MILLISECONDS_IN_SECOND = 1000;
	
	int MSG_SHOW_PROGRESS_DIALOG = 0;
	int MSG_HIDE_PROGRESS_DIALOG = 1;
	int MSG_PURCHASE_BUNDLE_ERROR = 2;
	int MSG_PURCHASE_BUNDLE_OK = 3;
	int MSG_START_ACTIVITY = 4;
	int MSG_NOT_VALID_CC = 5;
	int MSG_REGISTRATION_REQUIRED = 6;
	int MSG_BUNDLE_INFO = 7;
	int MSG_PROMOCODE_ALREADY_APPLIED = 8;
	int MSG_SUBSCRIPTIONS_LOADED = 9;
	int MSG_ERROR_LOAD_SUBSCRIPTIONS = 10;
	int MSG_ERROR_NOT_VALID_PRINT_VALIDATION_KEY = 11;
	int MSG_ERROR_PRINT_VALIDATION_KEY_IN_USE = 12;
	int MSG_PRINT_SUBSCRIBER_INFO_RECEIVED = 13;
	int MSG_PRINT_SUBSCRIBER_VALIDATED = 14;
	int MSG_AUTHORIZED = 15;
	int MSG_ERROR = 16;
	int MSG_BUNDLE_ADJUSTED_PRICE = 17;
	int MSG_DO_REDIRECT = 18;
}
