/*
 * Adds a subscription name constant to the behaviour inherited from BaseSE.
 */
package com.evsanor.pressreader.android.se;

public class SunMediaSE extends BaseSE {

	public final static String DEFAULT_REGISTRATION_SUBSCRIPTION_TVA = "tvaemagazine_user_access_4_bundle(Subscriptions)";

}
