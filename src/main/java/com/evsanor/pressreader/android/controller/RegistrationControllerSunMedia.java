/*
 * After device registration, may show a welcome toast once. A background thread fetches the
 * account status. If trial days remain and the secondary adhoc is JDM, JDQ or TVA, it posts a
 * centred long toast to the UI thread. The flag in the custom user settings is then cleared
 * whether or not the toast was shown, so the check runs until a thread reaches that write.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;

public class RegistrationControllerSunMedia extends RegistrationController {
	
	private static final String SHOW_WELCOME_MESSAGE = "show_welcom_message";
	
	@Override
	public void afterDeviceRegistration(final Activity activity) {
		final GApp app = GApp.sInstance;
		// Defaults to true, so a fresh install takes the welcome path.
		final boolean showWelcomeMessage = app.getUserSettings().getCustom().getBoolean(SHOW_WELCOME_MESSAGE, true);
		if (showWelcomeMessage) {
			// The account status lookup runs off the calling thread, so the caller is not held up
			// by it.
			Thread loader = new Thread(new Runnable() {
				@Override
				public void run() {
					AccountStatus accountStatus = app.getAccountController().getAccountStatus();
					if (accountStatus.getFormattedTrialDays() > 0) {
						AppConfigurationBase configuration = app.getAppConfiguration();
						if (AppConfigurationBase.AdhocsEnum.isOneOf(new AppConfigurationBase.AdhocsEnum[]{AppConfigurationBase.AdhocsEnum.JDM, AppConfigurationBase.AdhocsEnum.JDQ, AppConfigurationBase.AdhocsEnum.TVA}, configuration.getSecondaryAdhoc())) {
							// Toasts must be shown from the UI thread, so the worker posts it
							// there instead of showing it itself.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast result = Toast.makeText(app.getApplicationContext(), app.getString(R.string.dlg_welcome), Toast.LENGTH_LONG);
									result.setGravity(Gravity.CENTER, 0, 0);
									result.show();
								}
							});
						}
					}
					// Runs after the trial check even when no toast was posted.
					app.getUserSettings().getCustom().edit().putBoolean(SHOW_WELCOME_MESSAGE, false).commit();
				}
			});
			loader.start();
		}
	}
	

}
