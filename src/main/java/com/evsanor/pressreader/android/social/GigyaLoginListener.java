/*
 * Turns a Gigya login into a device authorization with the service. onLogin starts a new thread
 * that picks a user name and posts progress messages. It calls authorize with the user's UID, UID
 * signature and signature timestamp, then posts the outcome to the Handler. onError posts a
 * separate error id on the calling thread. getSocialValue wraps every field lookup so that a
 * failed read becomes null instead of an exception.
 */
package com.evsanor.pressreader.android.social;

import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.model.ApplicationConstants;
import com.evsanor.pressreader.android.model.Extensions;

/**
 * Gigya login listener that authorizes the device on a worker thread and reports progress to
 * mHandler as MSG_SHOW_PROGRESS_DIALOG on start, then MSG_AUTHORIZED and MSG_HIDE_PROGRESS_DIALOG
 * on success, or MSG_ERROR with a string id in arg1 on failure.
 */
public class GigyaLoginListener implements GSLoginUIListener {
	private Handler mHandler;

	public GigyaLoginListener(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onLogin(final String provider, final GSObject user, final Object context) {
		(new Thread(new Runnable() {
			@Override
			public void run() {

				String username = null;
				try {
					// The fallback order is email, nickname, UID. An empty email with a non-empty
					// nickname yields the nickname.
					if (user != null) {
						username = getSocialValue(user, "email");
						if (Extensions.isNullOrEmpty(username))
							username = getSocialValue(user, "nickname");
						if (Extensions.isNullOrEmpty(username))
							username = getSocialValue(user, "UID");
					}

					// Posted after the user name is chosen and before the blocking authorize call.
					// On the failure path only MSG_ERROR follows it.
					mHandler.sendEmptyMessage(ApplicationConstants.MSG_SHOW_PROGRESS_DIALOG);

					// With a null user, each getSocialValue call catches the failure and returns
					// null, so authorize receives null identity values.
					DeviceAuthorizationManager.authorize(GApp.sInstance.getResources().getString(R.string.service_name), username, "",
							GeneralInfo.getSystemModel(), getSocialValue(user, "UID"), getSocialValue(user, "UIDSignature"), getSocialValue(user, "signatureTimestamp"));
					mHandler.sendEmptyMessage(ApplicationConstants.MSG_AUTHORIZED);
					mHandler.sendEmptyMessage(ApplicationConstants.MSG_HIDE_PROGRESS_DIALOG);
				} catch (Exception e) {

					Message msg = new Message();
					msg.what = ApplicationConstants.MSG_ERROR;
					// Same mapping as the Engage path: the generic id stays unless a
					// ResponseException carries code 200, 201 or 403.
					msg.arg1 = R.string
							.error_user_authorization;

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
		})).start();

	}

	/**
	 * Any exception from the lookup, including one caused by a null user, yields null.
	 */
	private String getSocialValue(GSObject user, String key) {
		String result = null;
		try {
			result = user.getString(key);
		} catch (Exception e) {}
		return result;
	}

	@Override
	public void onLoad(Object context) {}

	@Override
	public void onClose(boolean completed, Object context) {}

	@Override
	public void onError(GSResponse error, Object context) {
		Message msg = new Message();
		msg.what = ApplicationConstants.MSG_ERROR;
		// Uses a different id from the onLogin failure path, so the receiver can tell login-dialog
		// errors from authorization errors.
		msg.arg1 = R.string.error_unexpected_social_network_authentication;
		mHandler.sendMessage(msg);
	}
}
