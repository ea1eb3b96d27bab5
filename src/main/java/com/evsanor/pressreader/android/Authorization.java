/*
 * A sign-in window that takes a user name, password and client name and, after a network check,
 * hands them to a DeviceAuthorizationChecker. When the configuration allows it, the window also
 * offers Gigya or Janrain social login. The static register methods choose where registration
 * begins: a web page, a bundle promo list or the registration screen. The social login delegates
 * report back through mHandler, which relaunches the screen with an error, finishes it, or shows
 * or hides the progress dialog. The result stays RESULT_CANCELED unless device authorization
 * succeeds.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.janrain.android.engage.JREngage;
import com.evsanor.pressreader.android.controller.BaseRegistrationController;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.model.ApplicationConstants;
import com.evsanor.pressreader.android.social.EngageAuthorizationDelegate;
import com.evsanor.pressreader.android.social.GigyaLoginListener;

import java.util.Date;

public class Authorization extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for an error text. The MSG_ERROR relaunch sets it, and onCreate shows it in
	 * an alert.
	 */
	private static final String DIALOG_JRENGAGE_ERROR = "JreEngageError";

	/**
	 * Intent extra key for the server URL handed to the checker; it may be absent, which leaves
	 * the URL null.
	 */
	public static final String PARAM_SERVER_URL = "SERVER_URL";

	/**
	 * Kept in a field so that cancelling the progress dialog can cancel the authorization in
	 * progress.
	 */
	private DeviceAuthorizationChecker mChecker;

	private String mServerUrl;

	private JREngage mEngage;

	private GSAPI mGSApi;

	/**
	 * Dialog id used with showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int DLG_PROGRESS = 1;

	/**
	 * Created while the activity is constructed, so messages are handled on that thread. The
	 * social login delegates get this handler and post the MSG_ constants to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// MSG_ERROR restarts this screen as a new task with the error text whose string
			// resource id is in arg1; any Gigya session is logged out first.
			case ApplicationConstants.MSG_ERROR:
				Intent intent = new Intent(GApp.sInstance.getApplicationContext(), Authorization.class);
				intent.putExtra(DIALOG_JRENGAGE_ERROR, getString(msg.arg1));
				// The intent is started from the application context, not an activity, which
				// requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP and NO_HISTORY keep the relaunched
				// screen from stacking up.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (mGSApi != null) {
					Log.d("GSAPI ", "do logout");
					mGSApi.logout();
				}
				getApplication().startActivity(intent);
				break;
			// MSG_AUTHORIZED ends the screen, opening the local store first when the caller asked for
			// it with "toLocalStore".
			case ApplicationConstants.MSG_AUTHORIZED:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (getIntent().getBooleanExtra("toLocalStore", false)) {
							Intent intent = GApp.sInstance.getPageController().getLocalStore();
							startActivity(intent);
						}
						finish();
					}
				});
				break;
			case ApplicationConstants.MSG_HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
				break;
			case ApplicationConstants.MSG_SHOW_PROGRESS_DIALOG:
				showDialog(DLG_PROGRESS);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/** register shortcut without selected item and date
	 * @param activity
	 */
	public static void register(Activity activity) {
		register(activity, null, null, false);
	}

	/** register shortcut without selected item and date
	 * @param activity
	 * @param skipBundleSelection - do not start bundle selection activity
	 */
	public static void register(Activity activity, boolean skipBundleSelection) {
		register(activity, null, null, skipBundleSelection);
	}

	/** register shortcut that does not skip bundle selection
	 * @param activity
	 * @param itemCid - selected item cid
	 * @param myPressDate - selected issue date
	 */
	public static void register(Activity activity, final String itemCid, final Date myPressDate) {
		register(activity, itemCid, myPressDate, false);
	}

	/** Starts registration, passing on the selected item cid and issue date when given
	 * 
	 * @param activity
	 * @param itemCid
	 * @param myPressDate
	 * @param skipBundleSelection - do not start bundle selection activity
	 */
	public static void register(Activity activity, final String itemCid, final Date myPressDate, boolean skipBundleSelection) {
		// Outside Smart Edition, registration always opens the registration screen. In Smart
		// Edition, web registration opens the configured URL in a browser. Otherwise, with bundle
		// support and no skip, TVA or La Nacion users who are not authorized go to the
		// registration screen with the selection details, and everyone else gets the bundle promo
		// list. In all remaining cases the registration screen opens.
		if (GeneralInfo.isSmartEdition()) {
			AppConfigurationBase config = GApp.sInstance.getAppConfiguration();
			if (config.isWebRegistration()) {
				String url = config.getRegistrationUrl();
				if (!config.isCutRegistrationParams()) {
					// Unless the configuration cuts parameters, the URL gets
					// "&device=android&deviceusername=<name>" and, only when the network operator
					// name is non-empty, "&carrierid=<encoded name>".
					url += "&device=android&deviceusername=" + GeneralInfo.getDeviceUserName();
					TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
					String carrierName = manager.getNetworkOperatorName();
					if ((carrierName != null) && (carrierName.length() != 0)) {
						url += "&carrierid=" + Uri.encode(carrierName);
					}
				}
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				if (GApp.sInstance.getAppConfiguration().isBundlesSupport() && !skipBundleSelection) {
					AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
					// The selected cid and issue date go both into the bundle for the registration
					// screen and onto the caller's own intent, along with the bundle subscription
					// as "product-id".
					if ((appConfig.isTVA() || appConfig.isLaNacion()) && !Service.isUserAuthorized()) {
						Bundle bundle = new Bundle();
						if (itemCid != null) {
							bundle.putString("extraSelectedNewspaperCid", itemCid);
							activity.getIntent().putExtra("extraSelectedNewspaperCid", itemCid);
						}
						if (myPressDate != null) {
							bundle.putLong("extraSelectedIssueDate", myPressDate.getTime());
							activity.getIntent().putExtra("extraSelectedIssueDate", myPressDate.getTime());
						}
						String bundle_subsc_id = ((BaseRegistrationController) GApp.sInstance.getActivityController().getRegistrationController())
								.getBudnlesSubscription();
						activity.getIntent().putExtra("product-id", bundle_subsc_id);
						startAppInRegistration(activity, bundle);
					} else {
						PageController pageController = GApp.sInstance.getPageController();
						Intent resultIntent = pageController.getBundlePromoList(false);
						if (itemCid != null) {
							resultIntent.putExtra("extraSelectedNewspaperCid", itemCid);
						}
						if (myPressDate != null) {
							resultIntent.putExtra("extraSelectedIssueDate", myPressDate.getTime());
						}
						// The promo list is started for a result, so the outcome returns to the
						// caller's onActivityResult with this request code.
						activity.startActivityForResult(resultIntent, 10011);
					}
				} else {
					startAppInRegistration(activity, null);
				}
			}
		} else {
			startAppInRegistration(activity, null);
		}
	}

	/**
	 * Opens the registration screen for a result with request code 0, merging the bundle's extras
	 * in when one is given.
	 */
	private static void startAppInRegistration(Activity activity, Bundle bndl) {
		PageController pageController = GApp.sInstance.getPageController();
		Intent regIntent = pageController.getRegistration();
		if (bndl != null) {
			regIntent.putExtras(bndl);
		}
		activity.startActivityForResult(regIntent, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/settings/authorize");

		setTitle(getString(R.string.menu_authorize));

		setContentView();

		// resize dialog
		if (android.os.Build.VERSION.SDK_INT > 10) {
			// On screens whose SCREEN_SIZE class is above 2, the window width is fixed to 600 dp
			// in pixels; at density 2.0, for example, that is 1200 px.
			if (GlobalConfiguration.SCREEN_SIZE > 2) {
				final int dialogWidth = (int) (600 * getResources().getDisplayMetrics().density);
				getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}

		final EditText nameView = (EditText) findViewById(R.id.authorization_client_name);
		// The client name starts as the device model, with the cursor placed after it.
		nameView.setText(GeneralInfo.getSystemModel());
		nameView.setSelection(nameView.getText().length());

		// Present only when this screen was relaunched by the MSG_ERROR case of mHandler.
		final String janrainError = getIntent().getStringExtra(DIALOG_JRENGAGE_ERROR);
		if (janrainError != null) {
			showAlertDialog(janrainError);
		}

		
		findViewById(R.id.authorization_btn_authorize).setOnClickListener(this);
		final AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
		// The password button is hidden until enableSocialLoginButton shows it again. Gigya ends
		// any earlier session and enables the button at once. Janrain shows a spinner and
		// initializes on a background thread.
		if (appConfig.isSocialAuthorizationEnabled()) {
			// shown again once the social login button is enabled
			findViewById(R.id.authorization_btn_authorize).setVisibility(View.GONE);
			if (appConfig.isGigyaEnabled()) {
				mGSApi = new GSAPI(appConfig.getGigyaAppId(), this);
				mGSApi.logout();
				enableSocialLoginButton();
			} else if (appConfig.isJanrainEnabled()) {
				findViewById(R.id.authorization_social_account_spinner).setVisibility(View.VISIBLE);
				new Thread(mInitJanrain).start();
			}
		}

		((TextView) findViewById(R.id.authorization_text_view)).setText(Html.fromHtml(String.format(getString(R.string.authorization_text), getString(R.string.service_name))));
		((TextView) findViewById(R.id.authorization_text_view)).setText(Html.fromHtml(String.format(getString(R.string.authorization_text), getString(R.string.smart_edition_name))));
		// Turns URLs, emails and phone numbers in the explanatory text into links.
		Linkify.addLinks((TextView) findViewById(R.id.authorization_text_view), Linkify.ALL);

		mServerUrl = getIntent().getStringExtra(PARAM_SERVER_URL);

		((EditText) findViewById(R.id.authorization_user_name)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing exactly "show test server" or "hide test server" as the user name sets
				// the ShowTestServer flag, stored in preferences named after the configured
				// database name.
				if (s.toString().equals("show test server")) {
					GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(), 0)
							.edit().putBoolean("ShowTestServer", true).commit();
				} else if (s.toString().equals("hide test server")) {
					GApp.sInstance.getSharedPreferences(GApp.sInstance.getAppConfiguration().getDatabaseName(), 0)
							.edit().putBoolean("ShowTestServer", false).commit();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Set as the default result so that closing the window any other way reports cancellation;
		// only successful authorization replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
	}

	protected void setContentView() {
		setContentView(R.layout.authorization);
	}

	/**
	 * Runs off the main thread because blockOnInitializationIo waits for Janrain's I/O; the button
	 * is then enabled on the UI thread. The delegate gets mHandler so that login outcomes return
	 * as messages.
	 */
	private Runnable mInitJanrain = new Runnable() {
		@Override
		public void run() {
			mEngage = JREngage.initInstance(Authorization.this, GApp.sInstance.getAppConfiguration().getJanrainAppId(), GApp.sInstance.getAppConfiguration()
					.getJanrainTokenUrl(), new EngageAuthorizationDelegate(mHandler));
			JREngage.blockOnInitializationIo();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableSocialLoginButton();
				}
			});
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_PROGRESS:
			// The progress dialog can be cancelled with Back but not by touching outside it, and
			// cancelling also cancels any running checker.
			dialog = GApp.sInstance.getUserNotification().showProgressDialog(this, "", getString(R.string.dlg_processing), false, false, null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mChecker != null) {
						mChecker.cancel();
					}
					hideProgressDialog();
				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The finish-on-outside-touch behaviour is skipped on Samsung devices; elsewhere a
		// touch-down outside the window closes it.
		if (!GeneralInfo.isSamsungDevice()) {
			Rect dialogBounds = new Rect();
			getWindow().getDecorView().getHitRect(dialogBounds);
			if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					finish();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		// Authorization runs only after the network check passes; when there is no connection, the
		// screen finishes.
		if (v.getId() == R.id.authorization_btn_authorize) {
			(new NetworkConnectionChecker(this)).
					setPositiveResult(new BaseChecker.OnPositiveResult() {
				@Override
				public void onPositiveResult() {
					authorize();
				}
			})
					.setNegativeResult(new BaseChecker.OnNegativeResult() {
						@Override
						public void onNegativeResult() {
							finish();
						}
					})
					.check();
		} else if (v.getId() == R.id.authorization_social_account) {
			socialLogin();
		}
	}

	/**
	 * login with social account
	 */
	protected void socialLogin() {
		// Janrain is checked first, so it wins if both are enabled. mEngage is set before this can
		// run, since the social button only gets its click listener in enableSocialLoginButton,
		// which the Janrain path calls after initialization.
		AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
		if (appConfig.isJanrainEnabled()) {
			mEngage.showAuthenticationDialog(this, false);
		} else if (appConfig.isGigyaEnabled()) {
			GSObject enabledProviders = new GSObject();
			enabledProviders.put("enabledProviders", "facebook,twitter,google,linkedin,aol,yahoo,messenger");
			mGSApi.showLoginUI(enabledProviders, new GigyaLoginListener(mHandler), null);
		}
	}

	/**
	 * do authorization
	 */
	protected void authorize() {
		// Skips the work if the checker's network callback arrives after the activity has started
		// finishing.
		if (isFinishing()) {
			return;
		}
		// The fields are checked in this order: user name, password, client name. The first empty
		// one shows its error and nothing is sent.
		String userName = ((EditText) findViewById(R.id.authorization_user_name)).getText().toString();
		if (TextUtils.isEmpty(userName)) {
			showAlertDialog(getString(R.string.error_empty_username));
		} else {
			String password = ((EditText) findViewById(R.id.authorization_password)).getText().toString();
			if (TextUtils.isEmpty(password)) {
				showAlertDialog(getString(R.string.error_empty_password));
			} else {
				String clientName = ((EditText) findViewById(R.id.authorization_client_name)).getText().toString();
				if (TextUtils.isEmpty(clientName)) {
					showAlertDialog(getString(R.string.error_empty_clientname));
				} else {
					GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/settings/authorize/authorize_button");
					// A successful authorization sets RESULT_OK, and both outcomes and the
					// negative result end the screen through finished().
					mChecker = new DeviceAuthorizationChecker(this).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
						@Override
						public void onAuthorization(boolean isAuthorized) {
							if (isAuthorized) {
								setResult(RESULT_OK);
							}
							finished();
						}
					});
					mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
						@Override
						public void onNegativeResult() {
							finished();
						}
					});
					mChecker.setServerUrl(mServerUrl);

					mChecker.authorize(userName, password, clientName, GeneralInfo.getServiceName());
				}
			}
		}
	}

	/**
	 * Posts to the UI thread so checker callbacks can call it from any thread. It opens the local
	 * store first when "toLocalStore" was requested.
	 */
	private void finished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getIntent().getBooleanExtra("toLocalStore", false)) {
					PageController pageController = GApp.sInstance.getPageController();
					Intent intent = pageController.getLocalStore();
					startActivity(intent);
				}
				finish();
			}
		});
	}

	/**
	 * show error alert dialog
	 * 
	 * @param message
	 *            text
	 */
	protected void showAlertDialog(String message) {
		// Any progress dialog is removed first so the alert is not shown behind it.
		hideProgressDialog();

		final SpannableString errorMessage = new SpannableString(message);
		// Links in the message are made clickable through the LinkMovementMethod set on the
		// dialog's message view after it is shown.
		Linkify.addLinks(errorMessage, Linkify.ALL);

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dlg_title_error)
				.setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void hideProgressDialog() {
		try {
			// dismissDialog throws IllegalArgumentException for a dialog id that was never shown,
			// so catching it lets this be called whether or not the progress dialog exists.
			dismissDialog(DLG_PROGRESS);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the spinner with the social button and its divider, shows the password button
	 * again, and routes the social button's clicks to onClick.
	 */
	private void enableSocialLoginButton() {
		View authorizationAccount = findViewById(R.id.authorization_social_account);
		findViewById(R.id.authorization_social_account_spinner).setVisibility(View.GONE);
		authorizationAccount.setVisibility(View.VISIBLE);
		findViewById(R.id.authorization_social_account_divider).setVisibility(View.VISIBLE);
		findViewById(R.id.authorization_btn_authorize).setVisibility(View.VISIBLE);
		findViewById(R.id.authorization_social_account).setOnClickListener(this);
	}
}
