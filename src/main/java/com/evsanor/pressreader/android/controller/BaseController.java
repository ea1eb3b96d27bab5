/*
 * Declares three hooks: a content view id, a step given the activity, and view setup.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;

public interface BaseController {
	public int getContentViewId();
	public void beforeContentViewSet(Activity activity);
	public void setupView();
}
