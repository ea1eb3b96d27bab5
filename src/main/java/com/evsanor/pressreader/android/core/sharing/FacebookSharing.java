package com.evsanor.pressreader.android.core.sharing;

import org.json.JSONObject;

/**
 * Facebook's OAuth 2 login: the dialog URL and the exchange of its code for an access token.
 * Posting itself goes through the app server's "share" request.
 */
public class FacebookSharing extends BaseOAuthProvider {
	protected static final String AUTH_WEB_URL = "https://www.facebook.com/dialog/oauth";
	protected static final String OAUTH_ACCESS_TOKEN = "https://graph.facebook.com/oauth/access_token";

	public static final FacebookSharing sInstance = new FacebookSharing();

	public String getAuthorizationUrl(String appId, String appSecret, String redirectUri) throws Exception {
		// scope asks for the permission to post, and display=touch asks for the mobile dialog.
		return AUTH_WEB_URL + "?client_id=" + encode(appId) + "&redirect_uri=" + encode(redirectUri)
				+ "&display=touch&scope=publish_actions";
	}

	public Token getAccessToken(String appId, String appSecret, String redirectUri, String code) throws Exception {
		// This is a plain GET with no Authorization header; the app secret goes in the query.
		String response = read(send(OAUTH_ACCESS_TOKEN + "?client_id=" + encode(appId) + "&redirect_uri=" + encode(redirectUri)
				+ "&client_secret=" + encode(appSecret) + "&code=" + encode(code), null, null));
		// The answer is read as JSON, and getString throws JSONException when access_token is
		// absent.
		return new Token(new JSONObject(response).getString("access_token"), null);
	}
}
