/*
 * Controller that defaults to the "ES" country code, hides my subscriptions, starts at the local
 * store and purchases through external URLs.
 */
package com.evsanor.pressreader.android.controller;

import android.content.Intent;

import com.evsanor.pressreader.android.GApp;

public class RegistrationControllerKyM extends RegistrationController {

	@Override
	public String getDefaultIsoCode() {
		return "ES";
	}
	
	@Override
	public boolean showMySubscriptions() {
		return false;
	}
	
	@Override
	public Intent getStartActivity() {
		// Unlike the base version, this intent has no clear-top flag added here.
		return GApp.sInstance.getPageController().getLocalStore();
	}

	@Override
	public boolean isExternalPurchase() {		
		return true;
	}
	
	@Override
	public String externalPurchaseUrl() {
		return "http://www.store.example/fastpurchase_android.php?";
	}
	
	@Override
	public String externalPromoUrl() {
		// Ends at the code parameter, so text appended to it becomes that parameter's value.
		return "http://www.store.example/fastpurchase_android.php?code=";
	}
}
