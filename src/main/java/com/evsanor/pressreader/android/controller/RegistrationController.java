/*
 * Default registration controller: bundle selection goes to Authorization.register, and
 * registration opens the registration screen with the bundle product id attached.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.Authorization;
import com.evsanor.pressreader.android.GApp;

import java.util.Date;

public class RegistrationController extends BaseRegistrationController {
	
	@Override
	public void selectBundle(Activity activity, String forItemCid, Date forDate) {
		Authorization.register(activity, forItemCid, forDate);
	}

	@Override
	public void startRegistration(Activity activity) {		
		Intent startRegistration = GApp.sInstance.getPageController().getRegistration();
		// The extra may be the empty string from getBudnlesSubscription.
		startRegistration.putExtra("product-id", getBudnlesSubscription());
		activity.startActivity(startRegistration);
	}

}
