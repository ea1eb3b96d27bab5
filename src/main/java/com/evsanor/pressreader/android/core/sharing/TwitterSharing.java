/*
 * Runs the two-step exchange through the shared fields. getAuthorizationUrl stores the consumer
 * key, the secret and the request token, and getAccessToken signs with them. So getAccessToken
 * must follow a successful getAuthorizationUrl on the same instance.
 */
package com.evsanor.pressreader.android.core.sharing;

/**
 * Twitter's OAuth 1.0a login. The request token of the last authorization URL is kept for the
 * access token exchange.
 */
public class TwitterSharing extends BaseOAuthProvider {
	protected static final String OAUTH_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	protected static final String AUTH_WEB_URL = "https://api.twitter.com/oauth/authorize?oauth_token=";
	protected static final String OAUTH_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";

	public static final TwitterSharing sInstance = new TwitterSharing();

	private volatile String mConsumerKey;
	private volatile String mConsumerSecret;
	/**
	 * volatile makes the values stored by one thread visible to the thread that finishes the
	 * exchange. A second authorization URL replaces the stored request token.
	 */
	private volatile Token mRequestToken;

	public String getAuthorizationUrl(String consumerKey, String consumerSecret, String callbackUri) throws Exception {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		// The empty form makes send POST with an empty body, and oauth_callback goes into the
		// signed header.
		mRequestToken = extract(read(send(OAUTH_REQUEST_TOKEN, authorizationHeader("POST", OAUTH_REQUEST_TOKEN,
				consumerKey, consumerSecret, null, "oauth_callback", callbackUri), "")));
		return AUTH_WEB_URL + encode(mRequestToken.getToken());
	}

	public Token getAccessToken(String oauthVerifier) throws Exception {
		// The request token's secret completes the signing key, and oauth_verifier travels in the
		// header.
		return extract(read(send(OAUTH_ACCESS_TOKEN, authorizationHeader("POST", OAUTH_ACCESS_TOKEN,
				mConsumerKey, mConsumerSecret, mRequestToken, "oauth_verifier", oauthVerifier), "")));
	}
}
