/*
 * Turns a successful Engage sign-in into a device authorization with the service.
 * jrAuthenticationDidSucceedForUser reads the profile and picks a user name. It calls
 * DeviceAuthorizationManager.authorize with the profile identifier, then reports the result
 * through the Handler given to the constructor. That Handler is the only state, and it is used
 * without a null check. A failed request is mapped from its server response code to a user-facing
 * string resource.
 */
package com.evsanor.pressreader.android.social;

import android.os.Handler;
import android.os.Message;

import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.model.ApplicationConstants;
import com.evsanor.pressreader.android.model.Extensions;

/**
 * Receives Engage callbacks and reports the outcome to mHandler as MSG_AUTHORIZED on success or
 * MSG_ERROR with a string id in arg1 on failure. Only authentication success is handled; every other
 * callback is a no-op.
 */
public class EngageAuthorizationDelegate implements JREngageDelegate {
	private Handler mHandler;

	public EngageAuthorizationDelegate(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {

		// A null auth_info gives a null profile. authorize is still called, with a null user name
		// and a null identifier.
		JRDictionary profile = auth_info == null ? null : auth_info.getAsDictionary("profile");

		try {
			String username = null;
			// The fallback order is email, displayName, preferredUsername, identifier. For
			// example, an empty email with a non-empty displayName yields the displayName, and
			// later keys are not read.
			if (profile != null) {

				username = profile.getAsString("email");
				if (Extensions.isNullOrEmpty(username))
					username = profile.getAsString("displayName");

				if (Extensions.isNullOrEmpty(username))
					username = profile.getAsString("preferredUsername");

				if (Extensions.isNullOrEmpty(username))
					username = profile.getAsString("identifier");
			}

			// Runs on the thread that delivered the callback and blocks until the server answers;
			// any exception turns into MSG_ERROR.
			DeviceAuthorizationManager.authorize(GApp.sInstance.getResources().getString(R.string.service_name), username, "",
					GeneralInfo.getSystemModel(), profile != null ? profile.getAsString("identifier") : null);
			// Reached only if authorize returns without throwing.
			mHandler.sendEmptyMessage(ApplicationConstants.MSG_AUTHORIZED);
		} catch (Exception e) {

			Message msg = new Message();
			msg.what = ApplicationConstants.MSG_ERROR;
			// This generic id is the default. It is replaced only when a ResponseException carries
			// code 200, 201 or 403, so a code such as 500 keeps it.
			msg.arg1 = R.string.error_user_authorization;

			// Any other exception type, such as a runtime error while reading the profile, also
			// keeps the generic id.
			if (e instanceof HttpRequestHelper.ResponseException) {
				HttpRequestHelper.ResponseException re = (HttpRequestHelper.ResponseException) e;
				int errorCode = re.getResponseErrorCode();
				switch (errorCode) {
				case 200: {
					msg.arg1 = R.string.error_response_200;
				}
					break;
				case 201: {
					msg.arg1 = R.string.error_response_201;
				}
					break;
				case 403: {// error signin with social network
					msg.arg1 = R.string.error_social_network_authentication;
				}
					break;
				default:
					break;
				}
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response,
			String tokenUrlPayload, String provider) {}

	@Override
	public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {}

	@Override
	public void jrSocialDidCompletePublishing() {}

	@Override
	public void jrEngageDialogDidFailToShowWithError(JREngageError error) {}

	@Override
	public void jrAuthenticationDidNotComplete() {}

	/**
	 * Failures reported by Engage, including cancelled or failed authentication, send nothing to
	 * mHandler, so the receiver gets no message on those paths.
	 */
	@Override
	public void jrAuthenticationDidFailWithError(JREngageError error, String provider) {}

	@Override
	public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,
			String provider) {}

	@Override
	public void jrSocialDidNotCompletePublishing() {}

	@Override
	public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error,
			String provider) {}

}
