/*
 * Opens the Instructions screen on the UI thread after every device registration, with no flag
 * limiting it to the first time.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.Instructions;

public class RegistrationControllerLaNacion extends RegistrationController {
	
	@Override
	public void afterDeviceRegistration(final Activity activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivity(new Intent(activity.getApplicationContext(), Instructions.class));
				}
			});
	}
	

}
