/*
 * Gives registration controllers default behaviour, which subclasses override where their app
 * needs something else. Most hooks do nothing or return neutral values: no layout, no external
 * purchase, null URLs, an empty ISO code and the my-subscriptions entry shown. It also derives the
 * bundle product id from the app configuration and builds the default start intent.
 */
package com.evsanor.pressreader.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

import java.util.Date;

public abstract class BaseRegistrationController implements BaseController {

	public static final String POST_AUTHORIZATION_PERFORMED = "post_authorization_performed";

	@Override
	public int getContentViewId()  {
		return 0;
	}

	@Override
	public void beforeContentViewSet(Activity activity) {	}

	@Override
	public void setupView() {	}

	public void selectBundle(Activity activity, String bundleId, Date issueDate) { }
	public void startRegistration(Activity activity) {	}
	public boolean isExternalPurchase() { return false; }
	public String externalPurchaseUrl() { return null; }
	public String externalPromoUrl() { return null; }	
	public void afterDeviceRegistration(Activity activity) { }
	public String getDefaultIsoCode() { return ""; }
	public boolean showMySubscriptions() { return true; }
	
	/**
	 * Returns an empty string outside smart edition and for any adhoc value not listed, so callers
	 * may receive "" as the product id.
	 */
	public String getBudnlesSubscription() {
		String subscription = "";
		if (GeneralInfo.isSmartEdition()) {
			AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
			switch ( appConfig.getAdhoc()) {
			case CLARIN:
				subscription = "clarinolesmartedition_user_access_4_bundle";
				break;
			case LA_NACION:
				subscription = "lanacion_user_access_4_bundle";
				break;
			case OLE:
				subscription = "olev1_user_access_4_bundle";
				break;
			case DIARIOS_REVISTAS:
				subscription = "1983357659_user_access_4_bundle";
				break;
			case KIOSKO_PERFIL:
				subscription = "kiosko_perfil_user_access_4_bundle";
				break;
			case KIOSKOYMAS:
				subscription = "kioskoymas_bundle(Subscriptions)";
				break;
			case SUN_MEDIA :
				// Sun Media yields a product id only when the secondary adhoc is TVA; otherwise
				// the result stays empty.
				if (appConfig.getSecondaryAdhoc() == AppConfigurationBase.AdhocsEnum.TVA)
					subscription = "tvaemagazine_user_access_4_bundle(Subscriptions)";
				break;
			default:
				break;
			}
		}
		return subscription;
	}

	public Intent getStartActivity() {
		// Clear-top means an existing library activity in the task is brought forward and those
		// above it are finished, rather than a new one being stacked.
		return GApp.sInstance.getPageController().getMyLibrary().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

}
