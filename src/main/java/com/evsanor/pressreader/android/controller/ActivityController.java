/*
 * Picks the registration controller for the running app. In smart edition the configured adhoc
 * value selects one of five specialised subclasses. Any other adhoc value, and every build that is
 * not smart edition, gets the plain RegistrationController.
 */
package com.evsanor.pressreader.android.controller;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

public class ActivityController {
	public BaseController getRegistrationController() {
		RegistrationController controller;
		
		if (GeneralInfo.isSmartEdition()) {
			AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
			switch (appConfig.getAdhoc()) {
			case KIOSKOYMAS:
				controller = new RegistrationControllerKyM();
				break;
			case SUN_MEDIA :
				controller = new RegistrationControllerSunMedia();
				break;
			case HNA :
				controller = new RegistrationControllerHNA();
				break;
			case LA_NACION:
				controller = new RegistrationControllerLaNacion();
				break;
			case YEDIOTH:
				controller = new RegistrationControllerYedioth();
				break;
			default: 
				controller = new RegistrationController();
			}
		}
		else {
			controller = new RegistrationController();
		}
		
		return controller;
	}
}
