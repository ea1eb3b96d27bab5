/*
 * Exchanges an OAuth authorization code for an access token and user ID, then fetches the user's
 * XML profile and parses it into an SSOAccount. loadTokenInternal must run before any other
 * request, because prepareRequest reads the access token and userId it stores. Both the profile
 * fetch and create3rd depend on those headers. Every network call goes through sendRequest, and
 * SAX listeners write parsed values straight onto the shared account object.
 */
package com.evsanor.pressreader.android.samsung;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.evsanor.pressreader.android.core.NDWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class SSORequest {

	private static final String API_URL = "https://api.samsungosp.com";

	/**
	 * Token exchange has to come before the profile load. A failure in either step propagates as
	 * an exception, and the partly filled account is never returned.
	 */
	public SSOAccount loadSSOAccount(String authorizationCode) throws Exception {
		SSOAccount account = new SSOAccount();
		account.setAuthorizationCode(authorizationCode);

		loadTokenInternal(account);
		loadUserInfoInternal(account);

		return account;
	}

	/**
	 * Requires account.userId and the access token to be set already, since they go into the URL
	 * path and the headers. Returns the same instance it was given.
	 */
	public SSOAccount loadUserInfoInternal(final SSOAccount account) throws Exception {
		HttpGet http = new HttpGet(API_URL + "/v2/profile/user/user/" + account.userId);
		prepareRequest(http, account);

		String data = sendRequest(http);
		parseUserInfo(account, data);

		return account;
	}

	/**
	 * Registers listeners on the expected element paths before parsing, so each matching element
	 * assigns its text directly onto the account. Elements that are absent leave their fields
	 * untouched.
	 */
	public static void parseUserInfo(final SSOAccount account, String data) throws SAXException {
		final RootElement root = new RootElement("UserVO");
		Element userBaseVO = root.getChild("userBaseVO");
		userBaseVO.getChild("countryCode").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// The profile carries a three-letter country code. The loop scans every ISO
				// country and keeps the two-letter code whose ISO3 form matches
				// case-insensitively, so "CAN" becomes "CA". If nothing matches, countryCode keeps
				// its previous value.
				String[] iso = Locale.getISOCountries();
				for (String code : iso) {
					Locale locale = new Locale("", code);
					if (locale.getISO3Country().equalsIgnoreCase(body)) {
						account.countryCode = locale.getCountry();
						break;
					}
				}
			}
		});

		Element userBaseIndividualVO = userBaseVO.getChild("userBaseIndividualVO");
		userBaseIndividualVO.getChild("familyName").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				account.familyName = body;
			}
		});
		userBaseIndividualVO.getChild("givenName").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				account.givenName = body;
			}
		});

		userBaseVO.getChild("userContactAddressVO").getChild("postalCodeText").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				account.postalCode = body;
			}
		});

		root
			.getChild("userIdentificationVO")
			.getChild("loginID")
			.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body) {
					account.email = body;
				}
			});

		Xml.parse(data, root.getContentHandler());

		// An error response is recognised by its root element name appearing anywhere in the body.
		// The default text is only kept when the error document has no message element.
		if (data.contains("osp.framework.ErrorVO")) {
			// The anonymous listener can only capture a final local, so a mutable holder carries
			// the message out of it.
			final NDWrapper<String> result = new NDWrapper<String>();
			result.value = "Authorization failed.";

			RootElement rootError = new RootElement("osp.framework.ErrorVO");
			rootError.getChild("message").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					result.value = body;
				}
			});

			Xml.parse(data, rootError.getContentHandler());

			throw new RuntimeException(result.value);
		} else {
			// The raw XML is stored only when no error document was found.
			account.profileXml = data;
		}
	}

	/**
	 * Posts a form-encoded authorization-code grant. optString returns an empty string when
	 * access_token is absent, so the check below catches a missing token as well as an empty one.
	 * getString throws if userId is missing.
	 */
	private void loadTokenInternal(SSOAccount account) throws Exception {
		List<NameValuePair> prms = new ArrayList<NameValuePair>(5);
		prms.add(new BasicNameValuePair("scope", "default"));
		prms.add(new BasicNameValuePair("grant_type", "authorization_code"));
		prms.add(new BasicNameValuePair("service_type", "M"));
		prms.add(new BasicNameValuePair("client_id", SSOAccount.CLIENT_ID));
		prms.add(new BasicNameValuePair("client_secret", SSOAccount.CLIENT_SECRET));
		prms.add(new BasicNameValuePair("code", account.getAuthorizationCode()));

		String AUTHORIZATION_URL = "https://auth.samsungosp.com";
		HttpPost http = new HttpPost(AUTHORIZATION_URL + "/auth/oauth2/token");
		http.setEntity(new UrlEncodedFormEntity(prms));

		String json = sendRequest(http);

		JSONObject jsonResponse = new JSONObject(json);
		account.setAccessToken(jsonResponse.optString("access_token"));

		if (account.getAccessToken() == null || account.getAccessToken().length() == 0) {
			throw new RuntimeException("Unable to define access token");
		}

		account.userId = jsonResponse.getString("userId");
	}

	/**
	 * Adds the bearer token, app ID and user ID headers, which are only available after
	 * loadTokenInternal has run.
	 */
	private static void prepareRequest(HttpRequestBase http, SSOAccount account) {
		http.addHeader("authorization", "Bearer " + account.getAccessToken());
		http.addHeader("x-osp-appId", SSOAccount.CLIENT_ID);
		http.addHeader("x-osp-userId", account.userId);
	}

	/**
	 * Any exception, including a non-200 status, is printed and swallowed, so callers see no
	 * failure. setLastCreate3rd runs only after the request succeeds.
	 */
	public void create3rd(SSOAccount account) throws Exception {
		HttpPost http = new HttpPost(API_URL + "/v2/profile/user/user/create3rdTncHist");
		prepareRequest(http, account);
		// setHeader replaces any Content-Type already present instead of adding a second one.
		http.setHeader("Content-Type", "text/xml");
		String body = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><User3rdTncAcceptanceCreateVO><userID>%s</userID><applicationID>%s</applicationID></User3rdTncAcceptanceCreateVO>", account.userId, SSOAccount.CLIENT_ID);
		http.setEntity(new StringEntity(body, "UTF-8"));
		try {
			sendRequest(http);
			
			SSOAccount.setLastCreate3rd(account.email);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a new client on every call and returns the body as a string. Any status other than
	 * exactly 200, such as 201 or 401, throws with the reason phrase.
	 */
	private String sendRequest(HttpRequestBase http) throws Exception {
		DefaultHttpClient defaultClient = new DefaultHttpClient();
		HttpResponse httpResponse = defaultClient.execute(http);
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			throw new RuntimeException(httpResponse.getStatusLine().getReasonPhrase());
		}

		return EntityUtils.toString(httpResponse.getEntity());
	}
}
