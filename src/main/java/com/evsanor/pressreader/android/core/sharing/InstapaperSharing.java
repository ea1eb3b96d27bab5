/*
 * Signs an xAuth POST with only the consumer key and secret, since there is no token yet. It sends
 * the same three x_auth fields as the form body and turns the answer into a Token. A 401 or 403
 * becomes InvalidCredentialsException, and an answer holding no token becomes IOException.
 */
package com.evsanor.pressreader.android.core.sharing;

import com.evsanor.pressreader.android.core.sharing.exceptions.InvalidCredentialsException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Instapaper's xAuth login: the user's login and password are traded for an access token.
 */
public class InstapaperSharing extends BaseOAuthProvider {
	protected static final String OAUTH_ACCESS_TOKEN = "https://www.instapaper.com/api/1/oauth/access_token";

	public static final InstapaperSharing sInstance = new InstapaperSharing();

	public Token getAuthToken(String consumerKey, String consumerSecret, String login, String password)
			throws InvalidCredentialsException, Exception {
		// The x_auth fields are signed but stay out of the header, because their names don't start
		// with oauth_.
		String header = authorizationHeader("POST", OAUTH_ACCESS_TOKEN, consumerKey, consumerSecret, null,
				"x_auth_username", login, "x_auth_password", password, "x_auth_mode", "client_auth");
		// The form values are encoded the same way as the signed ones, so the server rebuilds the
		// same base string.
		HttpURLConnection connection = send(OAUTH_ACCESS_TOKEN, header, "x_auth_username=" + encode(login)
				+ "&x_auth_password=" + encode(password) + "&x_auth_mode=client_auth");
		// The status is checked before read, whose getInputStream would throw a plain IOException
		// for these codes.
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
			connection.disconnect();
			throw new InvalidCredentialsException("HTTP " + status);
		}
		Token token = extract(read(connection));
		if (token == null) {
			throw new IOException("No access token");
		}
		return token;
	}
}
