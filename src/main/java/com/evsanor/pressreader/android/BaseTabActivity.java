/*
 * Makes tab activities use the application's shared resources, prepared before the framework's
 * onCreate and returned from getResources. On Honeycomb or later, a touch outside the dialog
 * window closes the activity.
 */
package com.evsanor.pressreader.android;

import android.app.TabActivity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.evsanor.pressreader.android.core.utils.UIUtils;

public class BaseTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GApp.sInstance.prepareResources(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Resources getResources() {
		return GApp.sInstance.getResources();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& UIUtils.isTouchOutsideDialog(getWindow(), ev)) {
			finish();
		}
		
		return super.dispatchTouchEvent(ev);
	}
}
