/*
 * Wraps the Adobe measurement library in static helpers. configureAppMeasurement creates one
 * shared measurement object and configures it from the app configuration. stopActivity, view,
 * event and custom report through that object only after this call and do nothing before it.
 * startActivity instead checks the Omniture flag and uses the library's shared instance directly.
 */
package com.evsanor.pressreader.android.core.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;

import java.util.Hashtable;

public class AdobeOmniture {
	/**
	 * Stays null until configureAppMeasurement runs; later calls of that method keep the first
	 * configuration.
	 */
	private static ADMS_Measurement sMeasurement;

	public static void startActivity(Activity activity) {
		if (GApp.sInstance.getAppConfiguration().isEnableOmniture()) {
			ADMS_Measurement.sharedInstance(activity).startActivity(activity);
		}
	}

	public static void stopActivity() {
		if (sMeasurement != null) {
			sMeasurement.stopActivity();
		}
	}

	public static void configureAppMeasurement(final Context ctx) {
		AppConfigurationBase config = GApp.sInstance.getAppConfiguration();
		if (sMeasurement == null) {
			sMeasurement = ADMS_Measurement.sharedInstance(ctx);
			sMeasurement.configureMeasurement(config.getOmnitureRsid(),
					config.getOmnitureTrackingServer());
		}
	}

	public static void view(String view) {

		if (sMeasurement != null) {
			sMeasurement.trackAppState(view);
		}
	}

	public static void event(final String category, final String action,
			final String label, final int value) {
		if (sMeasurement != null) {
			// Hashtable rejects null values, so action and label must not be null here; value is
			// boxed to Integer.
			Hashtable<String, Object> context = new Hashtable<String, Object>();
			context.put("action", action);
			context.put("label", label);
			context.put("value", value);
			sMeasurement.trackEvents(category, context);
		}
	}
	public static void custom(int slot, final String name, final String value) {
		if (sMeasurement != null) {
			sMeasurement.track(new Hashtable<String, Object>() {
				{put(name,value);}
			});
		}
	}
	
}
