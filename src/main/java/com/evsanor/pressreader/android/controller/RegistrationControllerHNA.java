/*
 * Opens the HTML instructions screen after device registration only the first time, using a flag
 * in the custom user settings.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.InstructionsHtml;

public class RegistrationControllerHNA extends RegistrationController {
		
	private static final String INSTRUCTIONS_SHOWED = "instructions_showed"; 
	
	@Override
	public void afterDeviceRegistration(final Activity activity) {
		// The flag is checked on the calling thread, but it is only set after the activity start
		// runs on the UI thread.
		if (!GApp.sInstance.getUserSettings().getCustom().getBoolean(INSTRUCTIONS_SHOWED, false)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivity(new Intent(activity.getApplicationContext(), InstructionsHtml.class));
					// commit writes the flag synchronously, so later checks see true.
					GApp.sInstance.getUserSettings().getCustom().edit().putBoolean(INSTRUCTIONS_SHOWED, true).commit();
				}
			});
		}
	}
	

}
