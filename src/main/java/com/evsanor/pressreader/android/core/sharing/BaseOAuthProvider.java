/*
 * Subclasses override the three token methods, which throw here, and build their calls from the
 * static helpers. authorizationHeader signs a request, send opens the connection and writes any
 * form body, read returns the body and disconnects, and extract pulls the token pair out of the
 * answer. No state is shared; a Token is an immutable pair.
 */
package com.evsanor.pressreader.android.core.sharing;

import android.util.Base64;

import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the sharing services' OAuth clients: the token exchange of OAuth 1.0a providers, the
 * parsing of their form-encoded answers and an HMAC-SHA1 request signer.
 */
public abstract class BaseOAuthProvider {

	/**
	 * Each base version throws, so calling a method that a provider does not override fails at run
	 * time.
	 */
	public Token getRequestToken(String consumerKey, String consumerSecret) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getAuthorizationUrl(Token requestToken) {
		throw new UnsupportedOperationException();
	}

	public Token getAccessToken(String key, String secret, Token requestToken, String verifier) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads "oauth_token=...&oauth_token_secret=..."; returns null when the answer holds no token.
	 */
	protected Token extract(String response) {
		String token = null;
		String secret = null;
		try {
			for (String pair : response.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no '=' or an empty name. When a name repeats, its later
				// value overwrites the earlier one.
				if (eq > 0) {
					String name = pair.substring(0, eq);
					// Only the value is URL-decoded; the name is compared as sent.
					String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
					if ("oauth_token".equals(name)) {
						token = value;
					} else if ("oauth_token_secret".equals(name)) {
						secret = value;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// A token without a secret still gives a Token, so "oauth_token=ab&x=1" yields ("ab",
		// null).
		return token != null ? new Token(token, secret) : null;
	}

	protected static String encode(String value) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, and these replacements turn it into the percent-encoding
		// that OAuth signing needs. A literal '+' is already encoded as %2B, so only spaces are
		// affected by the first replacement. For example, "a b*~" becomes "a+b*%7E" and then
		// "a%20b%2A~".
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Builds the OAuth 1.0a HMAC-SHA1 Authorization header of a request. params are name/value
	 * pairs: those named oauth_* go into the header, the others are the request's form fields.
	 */
	protected static String authorizationHeader(String method, String url, String consumerKey, String consumerSecret,
			Token token, String... params) throws GeneralSecurityException, UnsupportedEncodingException {
		// TreeMap keeps names sorted, which gives the parameter order that both the base string
		// and the header use.
		TreeMap<String, String> oauth = new TreeMap<String, String>();
		oauth.put("oauth_consumer_key", consumerKey);
		oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token != null) {
			oauth.put("oauth_token", token.getToken());
		}
		TreeMap<String, String> signed = new TreeMap<String, String>(oauth);
		// params must come in name/value pairs; an odd count makes params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2) {
			signed.put(params[i], params[i + 1]);
			if (params[i].startsWith("oauth_")) {
				oauth.put(params[i], params[i + 1]);
			}
		}
		StringBuilder base = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			base.append(base.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		// The signing key is "consumerSecret&tokenSecret", with nothing after '&' when there is no
		// token secret, for example "cs&" while asking for a request token.
		String key = encode(consumerSecret) + "&" + (token != null && token.getSecret() != null ? encode(token.getSecret()) : "");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		// The parameter string is encoded a second time here, so its '=' and '&' become %3D and
		// %26.
		String text = method + "&" + encode(url) + "&" + encode(base.toString());
		oauth.put("oauth_signature", Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			// 6 is the length of "OAuth ", so only the first entry goes without the ", "
			// separator.
			header.append(header.length() == 6 ? "" : ", ").append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * Sends a GET, or a form POST when form is not null, and returns the open connection.
	 */
	protected static HttpURLConnection send(String url, String authorization, String form) throws IOException {
		// An empty form still selects POST and sends an empty body.
		HttpURLConnection connection = NetworkUtils.createConnectionInstance(url, form == null ? "GET" : "POST");
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (form != null) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// The connection is returned unread, so a caller can check the status code before calling
		// read.
		return connection;
	}

	/**
	 * The body of a successful answer; an error status throws an IOException.
	 */
	protected static String read(HttpURLConnection connection) throws IOException {
		try {
			return FileUtil.readStream(connection.getInputStream()).toString().trim();
		} finally {
			// The connection is disconnected whether or not reading succeeds, so it can't be used
			// after this call.
			connection.disconnect();
		}
	}

	/**
	 * The secret may be null, as in Facebook tokens and answers that hold no oauth_token_secret.
	 */
	public static class Token {
		private final String mToken;
		private final String mSecret;

		public Token(String token, String secret) {
			mToken = token;
			mSecret = secret;
		}

		public String getToken() {
			return mToken;
		}

		public String getSecret() {
			return mSecret;
		}
	}
}
