/*
 * Adds an instructions entry to a settings category or screen, but only when the app configuration
 * reports La Nacion. The entry opens the Instructions activity from the application context.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Instructions;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;

public class SettingsController {
	public void buildAdditionalGeneralInfoItems(PreferenceManager manager, PreferenceCategory parent, Activity activity) {
		AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
		if (appConfig.isLaNacion()) 
			parent.addPreference(buildInstructionsItem(manager, activity));
	}
	/**
	 * Same rule as the category version, for callers that add the entry straight to a preference
	 * screen.
	 */
	public void buildAdditionalGeneralInfoItems(PreferenceManager manager, PreferenceScreen parent, Activity activity) {
		AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
		if (appConfig.isLaNacion()) 
			parent.addPreference(buildInstructionsItem(manager, activity));
	}
	
	private PreferenceScreen buildInstructionsItem(PreferenceManager manager, Activity activity) {

		final PreferenceScreen pref = manager.createPreferenceScreen(activity);
		pref.setTitle(R.string.pref_instructions);
		pref.setSummary(GApp.sInstance.getString(R.string.pref_instructions_summary));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(GApp.sInstance.getApplicationContext(), Instructions.class);
				// An activity started from the application context, not an activity, needs
				// NEW_TASK, or Android rejects the start.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GApp.sInstance.getApplicationContext().startActivity(intent);
				// Returning true marks the click handled, so no further handling of the preference
				// occurs.
				return true;
			}
		});
		return pref;
	}
}
