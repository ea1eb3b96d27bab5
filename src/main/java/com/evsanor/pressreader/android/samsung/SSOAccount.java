/*
 * Holds one sign-in account (email, tokens, user id and profile fields) and saves it in the "sso"
 * preferences file. The static initializer runs once, on first use of the class, and needs
 * GApp.sInstance to exist already. It turns the feature on only if a string resource reads true
 * and package com.osp.app.signin is installed. It then loads the client credentials, or blanks
 * them and wipes saved data. getLastAccount rebuilds an account from the saved values, and
 * saveData writes sInstance. An in-memory authorization code expires five minutes after it is set.
 */
package com.evsanor.pressreader.android.samsung;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.XmlHelper;

import java.util.Date;

public class SSOAccount
{
	private static final String SETTINGS_AUTHORIZATION_DATE = "sso_authorization_date";
	private static final String SETTINGS_EMAIL = "sso_email";
	private static final String SETTINGS_PROFILEXML = "profile_xml";
	/**
	 * The value under this key is the access token: saveData writes accessToken here and
	 * getLastAccount reads it back into accessToken.
	 */
	private static final String SETTINGS_AUTHORIZATION_CODE = "authorization_code";
	private static final String SETTINGS_USERID = "userid";

	/**
	 * Set once by the static initializer; isEnabled reports it.
	 */
	private static final Boolean ENABLED;
	/**
	 * Assigned by SSOAuthorizationChecker after an account loads; saveData(true) persists only
	 * this instance.
	 */
	public static SSOAccount sInstance;

	public static String CLIENT_SECRET;
	public static String CLIENT_ID;
	public static String OSP_VERSION;

	public String email = "";
	private String authorizationCode = "";
	private String accessToken = "";

	public String userId = "";
	public String countryCode = "";

	public String profileXml = "";
	public String familyName = "";
	public String givenName = "";
	public String postalCode = "";

	static
	{
		// Boolean.parseBoolean gives true only for "true", ignoring case; any other text,
		// including empty, disables the feature.
		boolean isEnabled = Boolean.parseBoolean(GApp.sInstance.getString(R.string.samsung_sso_enabled));

		if (isEnabled)
		{
			PackageManager packageManager = GApp.sInstance.getPackageManager();

			try
			{
				// Used only as an installation probe; NameNotFoundException means the sign-in app
				// is absent.
				packageManager.getPackageInfo("com.osp.app.signin", 0);
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				isEnabled = false;
			}
		}

		if (isEnabled)
		{
			CLIENT_SECRET = GApp.sInstance.getString(R.string.samsung_sso_client_secret);
			CLIENT_ID = GApp.sInstance.getString(R.string.samsung_sso_client_id);
			OSP_VERSION = GApp.sInstance.getString(R.string.samsung_sso_osp_version);
		}
		else
		{
			CLIENT_ID = "";
			CLIENT_SECRET = "";
			OSP_VERSION = "";
		}

		ENABLED = isEnabled;

		// saveData(false) only clears the "sso" file, so a disabled feature leaves no saved
		// account behind.
		if (!ENABLED)
		{
			saveData(false);
		}
	}

	/**
	 * Non-null only after a non-empty code is set; getAuthorizationCode measures the five-minute
	 * window from it.
	 */
	private Date authorizationCodeDate;

	public static Date getAuthorizationDate()
	{
		long authorizationDate = GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE).getLong(SETTINGS_AUTHORIZATION_DATE, 0);
		// Zero is the missing-key default, so "never authorized" becomes null.
		return authorizationDate == 0 ? null : new Date(authorizationDate);
	}

	/**
	 * Returns null when no authorization date is stored or the saved email is blank. Otherwise it
	 * returns a new account that does not touch sInstance.
	 */
	public static SSOAccount getLastAccount()
	{
		SSOAccount result = null;

		SharedPreferences settings = GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE);
		Date authorizationDate = getAuthorizationDate();

		if (authorizationDate != null)
		{
			String email = settings.getString(SETTINGS_EMAIL, "");

			if (email != null && email.trim().length() != 0)
			{
				result = new SSOAccount();
				result.email = email;
				result.profileXml = settings.getString(SETTINGS_PROFILEXML, "");

				if (result.profileXml.length() != 0)
				{
					try
					{
						// Parse failures are ignored, so the account keeps its email with whatever
						// profile fields were filled before the error.
						SSORequest.parseUserInfo(result, result.profileXml);
					}
					catch (Throwable ex)
					{
					}
				}

				// 1000L forces long arithmetic: 2,419,200,000 ms is more than int can hold
				// (2,147,483,647).
				final long ACCESS_TOKEN_VALID_MILLISECONDS = 1000L * 60 * 60 * 24 * 7 * 4; // 4 weeks

				// The token is kept only if now is after the saved date and within four weeks of
				// it. A future date, for example after the clock moved back, also drops it, and
				// the key is removed so accessToken stays "".
				if (System.currentTimeMillis() > authorizationDate.getTime() && System.currentTimeMillis() - authorizationDate.getTime() < ACCESS_TOKEN_VALID_MILLISECONDS)
				{
					result.accessToken = settings.getString(SETTINGS_AUTHORIZATION_CODE, "");
				}
				else
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.remove(SETTINGS_AUTHORIZATION_CODE).commit();
				}

				result.userId = settings.getString(SETTINGS_USERID, "");
			}
		}

		return result;
	}

	/**
	 * Kept in a separate "sso_tc" file, so the clear() in saveData does not erase it.
	 */
	public static String getLastCreate3rd()
	{
		SharedPreferences SP = GApp.sInstance.getSharedPreferences("sso_tc", Context.MODE_PRIVATE);
		return SP.getString("create3rd", "");
	}

	public static void setLastCreate3rd(String code)
	{
		SharedPreferences SP = GApp.sInstance.getSharedPreferences("sso_tc", Context.MODE_PRIVATE);
		SP.edit().putString("create3rd", code).commit();
	}

	/**
	 * Always wipes the whole "sso" file first. With saveAccount false or no sInstance, the file is
	 * left empty.
	 */
	public static void saveData(boolean saveAccount)
	{
		SharedPreferences settings = GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.clear().commit();

		if (saveAccount && sInstance != null)
		{
			// Stamps the current time, which restarts the four-week access-token window read by
			// getLastAccount.
			settings.edit().putLong(SETTINGS_AUTHORIZATION_DATE, System.currentTimeMillis()).putString(SETTINGS_EMAIL, sInstance.email).putString(SETTINGS_PROFILEXML, sInstance.profileXml).putString(SETTINGS_AUTHORIZATION_CODE, sInstance.accessToken).putString(SETTINGS_USERID, sInstance.userId).commit();
		}
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * A null code is stored as "". A timestamp is set only for a non-empty code, so clearing the
	 * code also makes getAuthorizationCode return "".
	 */
	public void setAuthorizationCode(String code)
	{
		this.authorizationCode = code;

		if (this.authorizationCode == null)
		{
			this.authorizationCode = "";
		}

		this.authorizationCodeDate = null;
		if (!TextUtils.isEmpty(this.authorizationCode))
		{
			this.authorizationCodeDate = new Date();
		}
	}

	public String getAuthorizationCode()
	{
		// 1000 * 60 * 5 = 300,000 ms. It fits in int, so no long literal is needed.
		final long AUTORIZATION_CODE_VALID_MILLISECONDS = 1000 * 60 * 5;

		if (this.authorizationCodeDate != null)
		{
			// Math.abs also accepts a clock moved back by under five minutes. A code set at t is
			// returned at t+299,999 ms and "" at t+300,000.
			if (Math.abs(this.authorizationCodeDate.getTime() - System.currentTimeMillis()) < AUTORIZATION_CODE_VALID_MILLISECONDS)
			{
				return this.authorizationCode;
			}
		}

		return "";
	}

	public void setAccessToken(String token)
	{
		this.accessToken = token;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public Bundle createBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("link-to-samsung-account", "1");
		// Both values are XML-escaped with XmlHelper before going into the bundle.
		bundle.putString("samsung-email", XmlHelper.XmlEncode(email));
		bundle.putString("samsung-access-token", XmlHelper.XmlEncode(getAccessToken()));
		return bundle;
	}

	/**
	 * All four fields must be non-empty. SSOAuthorizationChecker uses this test to skip the
	 * sign-in screens and reuse a saved account.
	 */
	public boolean containsFullInfo()
	{
		return accessToken != null && accessToken.length() > 0
				&& email != null && email.length() > 0
				&& profileXml != null && profileXml.length() > 0
				&& userId != null && userId.length() > 0;
	}
}
