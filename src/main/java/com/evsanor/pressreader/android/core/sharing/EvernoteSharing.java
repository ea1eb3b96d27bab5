/*
 * Talks to Evernote's OAuth endpoint with plaintext signing over HTTP GET. getRequestToken fetches
 * a temporary token, getAuthorizationUrl builds the mobile page the user approves, and
 * getAccessToken trades the request token and the verifier for an access token. Both token calls
 * use one endpoint and the single HttpClient held by the shared sInstance, and pass the raw
 * response body to the inherited extract.
 */
package com.evsanor.pressreader.android.core.sharing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EvernoteSharing extends BaseOAuthProvider {

	protected static final String AUTH_WEB_URL = "https://www.evernote.com/OAuth.action?format=mobile";
	protected static final String OAUTH_ACCESS_TOKEN = "https://www.evernote.com/oauth";
	protected static final String OAUTH_REQUEST_TOKEN = "https://www.evernote.com/oauth";
	public static final EvernoteSharing sInstance = new EvernoteSharing();

	private final HttpClient mHttpClient = new DefaultHttpClient();

	@Override
	public Token getRequestToken(String key, String secret) throws UnsupportedOperationException {
		// With plaintext signing the consumer secret itself is sent as oauth_signature; the
		// callback matches OAuthAuthorization.REDIRECT_URI.
		HttpGet get = new HttpGet(OAUTH_REQUEST_TOKEN + "?oauth_consumer_key=" + key + "&oauth_signature=" + secret + "&oauth_signature_method=plaintext&oauth_callback=fbconnect://success");
		String response = sendRequest(get);
		return extract(response);
	}

	@Override
	public String getAuthorizationUrl(Token token) {
		return AUTH_WEB_URL + "&oauth_token=" + token.getToken() + "&oauth_callback=fbconnect://success";
	}
	
	@Override
	public Token getAccessToken(String key, String secret, Token requestToken, String verifier) {
		// This uses the same endpoint as the request step; adding the request token and the
		// verifier from the redirect makes it the access-token exchange.
		HttpGet get = new HttpGet(OAUTH_ACCESS_TOKEN + "?oauth_consumer_key=" + key + "&oauth_signature=" + secret + "&oauth_signature_method=plaintext&oauth_token=" + requestToken.getToken() + "&oauth_callback=fbconnect://success&oauth_verifier=" + verifier);
		String response = sendRequest(get);
		return extract(response);
	}

	/**
	 * Returns the body with its line breaks removed; on a protocol or I/O error it returns the
	 * empty string, and extract receives that.
	 */
	private String sendRequest(HttpGet get) {
		String resposeString = "";

		try {
			resposeString = mHttpClient.execute(get, new ResponseHandler<String>() {

				public String handleResponse(HttpResponse response) throws IOException {
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					String line = null;
					StringBuilder builder = new StringBuilder();
					while ((line = reader.readLine()) != null)
						builder.append(line);

					return builder.toString();
				}
			});
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resposeString;
	}

	

}
