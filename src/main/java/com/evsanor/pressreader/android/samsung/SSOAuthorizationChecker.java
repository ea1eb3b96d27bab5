/*
 * Runs the sign-in step of a BaseChecker flow. check() calls ok() when an authorization date is
 * saved and services exist; otherwise it opens the disclaimer screen of com.osp.app.signin. Screen
 * results return through onActivityResult, matched by request code. With an authorization code or
 * a complete saved account, checkLinked loads account info on an AsyncTask. Unless
 * loadAccountInfoOnly is set, it also asks the server for linked service names, then picks
 * registration, device authorization or ok() on the UI thread. isSearching blocks a second start
 * while a flow is running.
 */
package com.evsanor.pressreader.android.samsung;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.sax.EndTextElementListener;
import android.util.Log;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.XmlHelper;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

import java.util.ArrayList;
import java.util.List;

public class SSOAuthorizationChecker extends BaseChecker
{
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them.
	 */
	private static final int SSO_REGISTRATION_CODE = 101;

	private static final int DISCLAIMER_VIEW_RESULT = 102;
	private static final int ACCOUNT_VIEW_RESULT = 100;

	private AsyncTask<Void, Void, SSOAccount> asyncTask;
	private SSOAccount ssoAccount = new SSOAccount();

	/**
	 * Set by loadSSOAccount, cleared by check(). When true, checkLinked skips the linked-account
	 * request and ends with ok() once the account loads.
	 */
	private boolean loadAccountInfoOnly;
	public SSOAccount getAccount()
	{
		return this.ssoAccount;
	}

	public void setAccount(SSOAccount account)
	{
		this.ssoAccount = account;
	}

	/**
	 * Set when a flow starts and cleared by ok(), retryCancel() and the registration or
	 * device-authorization outcomes.
	 */
	private boolean isSearching;

	public boolean isEnabled()
	{
		return SSOAccount.isEnabled();
	}
	
	public void loadSSOAccount()
	{
		this.loadAccountInfoOnly = true;
		// Does not consult isSearching, so it can start a flow while another is running.
		showAgreeToDisclaimer();
	}

	public SSOAuthorizationChecker(Activity activity)
	{
		super(activity);
	}

	@Override
	public void ok()
	{
		isSearching = false;
		super.ok();
	}

	@Override
	public void check()
	{
		if (!isSearching)
		{
			loadAccountInfoOnly = false;

			// A saved authorization date alone is not enough; Service.getServicesCount() must also
			// be non-zero.
			if (SSOAccount.getAuthorizationDate() != null && Service.getServicesCount() != 0)
			{
				ok();
			}
			else if (!isSearching)
			{
				// UI opens only when no code younger than five minutes is held; otherwise check()
				// does nothing.
				if (ssoAccount.getAuthorizationCode().length() == 0)
				{
					isSearching = true;
					showAgreeToDisclaimer();
				}
			}
		}
	}

	/**
	 * Same screen as the disclaimer, but without account_mode; opened after the user agreed to the
	 * disclaimer.
	 */
	private void invokeAccountView()
	{
		Intent intent = new Intent();
		intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
		intent.putExtra("client_id", SSOAccount.CLIENT_ID);
		intent.putExtra("client_secret", SSOAccount.CLIENT_SECRET);
		intent.putExtra("OSP_VER", SSOAccount.OSP_VERSION);
		this.mActivity.startActivityForResult(intent, ACCOUNT_VIEW_RESULT);
	}

	private void showAgreeToDisclaimer()
	{
		SSOAccount account = SSOAccount.getLastAccount();

		// A complete saved account skips all UI. It carries no authorization code, so checkLinked
		// takes the loadUserInfoInternal branch with the saved token.
		if (account != null && account.containsFullInfo())
		{
			this.ssoAccount = account;
			checkLinked();
		}
		else
		{
			Intent intent = new Intent();
			intent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView");
			intent.putExtra("client_id", SSOAccount.CLIENT_ID);
			intent.putExtra("client_secret", SSOAccount.CLIENT_SECRET);
			intent.putExtra("account_mode", "AGREE_TO_DISCLAIMER");
			intent.putExtra("OSP_VER", SSOAccount.OSP_VERSION);
			this.mActivity.startActivityForResult(intent, DISCLAIMER_VIEW_RESULT);
		}
	}

	private void retryCancel()
	{
		isSearching = false;
		cancel();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Results: an authcode continues, an agreement flag opens the account view, and
			// anything else finishes the activity.
			case DISCLAIMER_VIEW_RESULT:
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null && data.hasExtra("authcode"))
					{
						ssoAccount.setAuthorizationCode(data.getStringExtra("authcode"));
					}
					else if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false))
					{
						invokeAccountView();
						break;
					}
					else
					{
						this.mActivity.finish();
						return;
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_FIRST_USER)
				{
					this.mActivity.finish();
					return;
				}
				// falls through: the result is then handled like an account view result

			case ACCOUNT_VIEW_RESULT:
				// Reached directly or by fall-through from the disclaimer case. After fall-through
				// the same Intent is checked again, so setAuthorizationCode runs twice with the
				// same code.
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null && data.hasExtra("authcode"))
					{
						ssoAccount.setAuthorizationCode(data.getStringExtra("authcode"));
					}
					else if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false))
					{
						invokeAccountView();
						break;
					}
					else
					{
						this.mActivity.finish();
						return;
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_FIRST_USER)
				{
					this.mActivity.finish();
					return;
				}

				// Result codes other than OK, CANCELED or FIRST_USER reach here without returning
				// and end in retryCancel. So does a code that was read more than five minutes ago.
				if (ssoAccount.getAuthorizationCode().length() != 0 && resultCode == Activity.RESULT_OK)
				{
					checkLinked();
				}
				else
				{
					Log.e("SSOAuthorizationChecker", "Failed. ResultCode=" + resultCode + " AuthorizationCode " + (ssoAccount.getAuthorizationCode().length() == 0 ? "Existed" : "Unknown"));
					retryCancel();
				}
				break;

			case SSO_REGISTRATION_CODE:
				isSearching = false;
				if (resultCode == Activity.RESULT_OK)
				{
					// Registration succeeded, so sInstance, set in onPostExecute before
					// registration started, is persisted.
					SSOAccount.saveData(true);
					ok();
				}
				else
				{
					this.mActivity.finish();
				}
				break;
		}
	}

	private void checkLinked()
	{
		// The exception and services fields are written in doInBackground and read in
		// onPostExecute on the UI thread.
		asyncTask = new AsyncTask<Void, Void, SSOAccount>()
		{
			private Throwable exception;
			private final List<String> services = new ArrayList<String>();

			@Override
			protected SSOAccount doInBackground(Void... params)
			{
				try
				{
					SSORequest request = new SSORequest();
					// With no fresh code, user info is loaded for the current account. Otherwise
					// the code is exchanged through loadSSOAccount.
					SSOAccount ssoAccount = SSOAuthorizationChecker.this.ssoAccount.getAuthorizationCode() == null
							|| SSOAuthorizationChecker.this.ssoAccount.getAuthorizationCode().length() == 0 ? request.loadUserInfoInternal(SSOAuthorizationChecker.this.ssoAccount) : request.loadSSOAccount(SSOAuthorizationChecker.this.ssoAccount.getAuthorizationCode());

					if (!loadAccountInfoOnly)
					{
						HttpRequestHelper httpRequest = new HttpRequestHelper("check-linked-account");
						EndTextElementListener finishElement = new EndTextElementListener()
						{
							@Override
							public void end(String body)
							{
								// Called once per service-name element, so services collects each
								// linked service name in response order.
								services.add(body);
							}
						};

						httpRequest.getResponseElement().getChild("service-name").setEndTextElementListener(finishElement);
						httpRequest.setAppendAuthInfo(false);

						// The account email fills both user-name and samsung-email, and the
						// password is sent empty.
						String requestBody = "<authentication>" +
								"<user-name>" + XmlHelper.XmlEncode(ssoAccount.email) + "</user-name>" +
								"<user-password></user-password>" + "<client-number>" + GeneralInfo.getClientNumber() + "</client-number>" +
								"<samsung-email>" + XmlHelper.XmlEncode(ssoAccount.email) + "</samsung-email>" +
								"<samsung-access-token>" + XmlHelper.XmlEncode(ssoAccount.getAccessToken()) + "</samsung-access-token>" +
								"</authentication>" +
								"<client-name>" + XmlHelper.XmlEncode(GeneralInfo.getSystemModel()) + "</client-name>" +
								"<resend-issues>0</resend-issues>";

						httpRequest.setRequestBody(requestBody);

						httpRequest.sendRequest();
					}

					return ssoAccount;
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					exception = ex;
				}

				return null;
			}

			@Override
			protected void onPostExecute(SSOAccount result)
			{
				if (exception != null)
				{
					// Any failure discards the account, so the next attempt starts from a blank
					// one.
					ssoAccount = new SSOAccount();
					retryCancel();
				}
				else if (result != null)
				{
					ssoAccount = result;
					// Published before any saveData(true) call, because saveData persists
					// sInstance.
					SSOAccount.sInstance = ssoAccount;

					if (!loadAccountInfoOnly)
					{
						if (services.isEmpty())
						{
							// No linked services: registration opens, and its result returns under
							// SSO_REGISTRATION_CODE.
							mActivity.startActivityForResult(SSORegistrationActivity.create(null, false, false), SSO_REGISTRATION_CODE);
						}
						else
						{
							DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(mActivity);
							checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization()
							{
								@Override
								public void onAuthorization(boolean auth)
								{
									isSearching = false;
									if (auth)
									{
										SSOAccount.saveData(true);
										ok();
									}
									else
									{
										mActivity.finish();
									}
								}
							});

							checker.setNegativeResult(new BaseChecker.OnNegativeResult()
							{
								@Override
								public void onNegativeResult()
								{
									isSearching = false;
									mActivity.finish();
								}
							});

							// Passes the email with an empty password and the device model,
							// matching the request body above.
							checker.handleServices(SSOAccount.sInstance.email, "", GeneralInfo.getSystemModel(), services);
						}
					}
					else
					{
						isSearching = false;
						ok();
					}
				}
			}
		};

		// Set before execute so a check() arriving while the task runs does nothing.
		isSearching = true;
		asyncTask.execute();
	}

	@Override
	public void destroy()
	{
		if (asyncTask != null)
		{
			// cancel(false) does not interrupt doInBackground, but AsyncTask then calls
			// onCancelled instead of onPostExecute, so no result is applied.
			asyncTask.cancel(false);
		}

		asyncTask = null;
	}
}
