/*
 * Starts at the local store when the network is available and at the library otherwise, without
 * the clear-top flag.
 */
package com.evsanor.pressreader.android.controller;

import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

public class RegistrationControllerYedioth extends RegistrationController {
		
	@Override
	public Intent getStartActivity() {
		return NetworkConnectionChecker.isNetworkAvailable() ?  GApp.sInstance.getPageController().getLocalStore() : GApp.sInstance.getPageController().getMyLibrary();
	}
	
}
