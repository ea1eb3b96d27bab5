/*
 * An activity that takes the user through two registration steps: accepting terms shown in a web
 * view, then either importing a partner account with typed credentials or skipping to a device
 * trial authorization. The starting step comes from the intent, and the ViewFlipper is advanced by
 * that step's ordinal. updateState then redraws the shared buttons for whichever step is current.
 * The account is reused from SSOAccount.sInstance when it already has tokens and no reload was
 * asked for; otherwise it is loaded through SSOAuthorizationChecker, and the root view stays
 * hidden until that check succeeds. The result stays RESULT_CANCELED unless an authorization
 * succeeds.
 */
package com.evsanor.pressreader.android.samsung;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;

public class SSORegistrationActivity extends BaseActivity {

	/**
	 * Order matters: the ordinal is sent as the intent extra and used as the number of flipper
	 * pages to skip, so the constants must match the flipper children's order.
	 */
	public enum StateEnum {
		third_part_condition, partner
	}

	private SSOAuthorizationChecker authorizationChecker;

	private ViewFlipper registration_switcher;

	private View sso_registration_root;

	/**
	 * The three buttons are shared by both steps; updateState hides them all and each step shows
	 * and relabels the ones it needs.
	 */
	private Button btn1;

	private Button btn2;

	private Button btn3;

	private StateEnum state;

	/**
	 * Kept so onDestroy can cancel the terms request if it is still running.
	 */
	private AsyncTask<Void, Void, Boolean> asyncTask;

	/**
	 * When true, the terms step is passed straight through, whatever account accepted the terms
	 * last.
	 */
	private boolean forceSkipTC;

	/**
	 * When true, the partner step's skip button only closes the activity instead of starting a
	 * trial authorization.
	 */
	private boolean doNothingOnSkipImport;
	
	public static Intent create(StateEnum startState, boolean reloadAccount, boolean doNothingOnSkipImport) {
		// Delegates with forceSkipTC false.
		return create(startState, reloadAccount, doNothingOnSkipImport, false);
	}

	public static Intent create(StateEnum startState, boolean reloadAccount, boolean doNothingOnSkipImport, boolean forceSkipTC) {
		Intent intent = new Intent(GApp.sInstance, SSORegistrationActivity.class);
		// With no start state no extra is written, and onCreate falls back to ordinal 0, the terms
		// step.
		if (startState != null) {
			intent.putExtra("state", startState.ordinal());
		}
		intent.putExtra("reloadAccount", reloadAccount);
		intent.putExtra("doNothingOnSkipImport", doNothingOnSkipImport);
		intent.putExtra("forceSkipTC", forceSkipTC);
		return intent;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first so that leaving the activity by any path before an authorization succeeds
		// reports a cancel.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.samsung_sso_registration);
		sso_registration_root = findViewById(R.id.sso_registration_root);

		authorizationChecker = new SSOAuthorizationChecker(this);

		forceSkipTC = getIntent().getBooleanExtra("forceSkipTC", false);
		state = StateEnum.values()[getIntent().getIntExtra("state", StateEnum.third_part_condition.ordinal())];
		doNothingOnSkipImport = getIntent().getBooleanExtra("doNothingOnSkipImport", false);

		registration_switcher = (ViewFlipper)findViewById(R.id.registration_switcher);

		btn1 = (Button)findViewById(R.id.btn1);
		btn2 = (Button)findViewById(R.id.btn2);
		btn3 = (Button)findViewById(R.id.btn3);

		// Flips forward once per ordinal: partner (ordinal 1) gives one showNext, so the shown
		// page matches the state.
		for (int stateInt = state.ordinal(); stateInt > 0; --stateInt) {
			registration_switcher.showNext();
		}
		// Draws the step at once; it is drawn again when the account check succeeds.
		updateState();

		// Registered before loadSSOAccount is called, so a successful load reveals the hidden root
		// and redraws the step.
		authorizationChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {

			@Override
			public void onPositiveResult() {
				sso_registration_root.setVisibility(View.VISIBLE);
				updateState();
			}
		});
		
		// The cached account is reused only when both the access token and the authorization code
		// are non-empty and the caller passed reloadAccount false; a missing extra defaults to
		// true, which forces a reload.
		if (SSOAccount.sInstance != null && SSOAccount.sInstance.getAccessToken() != null && SSOAccount.sInstance.getAccessToken().length() != 0 && SSOAccount.sInstance.getAuthorizationCode() != null && SSOAccount.sInstance.getAuthorizationCode().length() != 0  && !getIntent().getBooleanExtra("reloadAccount", true)) {
			authorizationChecker.setAccount(SSOAccount.sInstance);
			updateState();
		} else {
			sso_registration_root.setVisibility(View.INVISIBLE);
			authorizationChecker.loadSSOAccount();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the authorization checker, which may have launched the
		// activity that returned it.
		authorizationChecker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) may interrupt the running request so its completion callback does not
		// update a destroyed activity.
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
		asyncTask = null;
		super.onDestroy();
	}

	private void updateState() {
		btn1.setVisibility(View.GONE);
		btn2.setVisibility(View.GONE);
		btn3.setVisibility(View.GONE);

		if (state.equals(StateEnum.third_part_condition)) {
			updateStateThirdPartCondition();
		} else if (state.equals(StateEnum.partner)) {
			updateStatePartner();
		}
	}

	/**
	 * In the partner step btn2 skips and btn1 works in two stages: the first tap shows the
	 * credentials form, the second validates it.
	 */
	private void updateStatePartner() {
		final View layout_partner_details = findViewById(R.id.layout_partner_details);
		((TextView) findViewById(R.id.partner_info)).setText(getString(R.string.samsung_sso_partners, getString(R.string.service_name)));

		layout_partner_details.setVisibility(View.GONE);

		btn2.setVisibility(View.VISIBLE);
		btn2.setText(R.string.skip);
		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (doNothingOnSkipImport) {
					finish();
				} else {
					registerTrial();
				}
			}
		});

		btn1.setVisibility(View.VISIBLE);
		btn1.setText(R.string.import_now);

		final EditText authorization_user_name = (EditText) findViewById(R.id.authorization_user_name);
		final EditText authorization_password = (EditText) findViewById(R.id.authorization_password);
		final EditText authorization_client_name = (EditText) findViewById(R.id.authorization_client_name);
		// Fills the client name with the device model and places the cursor at its end.
		authorization_client_name.setText(GeneralInfo.getSystemModel());
		authorization_client_name.setSelection(authorization_client_name.getText().length());

		// Each watcher clears the error that validatePartner set, as soon as the field is edited.
		authorization_user_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				authorization_user_name.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		authorization_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				authorization_password.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		authorization_client_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				authorization_client_name.setError(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The first tap reveals the details and replaces this listener, so only later taps reach
		// validatePartner.
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn1.setText(R.string.import_);

				layout_partner_details.setVisibility(View.VISIBLE);

				btn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						validatePartner();
					}
				});
			}
		});
	}

	/**
	 * Trial authorization: success gives RESULT_OK, a failed authorization gives RESULT_CANCELED,
	 * and a negative result closes with the default cancelled result.
	 */
	private void registerTrial() {
		DeviceAuthorizationChecker trialChecker = new DeviceAuthorizationChecker(this);
		trialChecker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

			@Override
			public void onAuthorization(boolean authorized) {
				// Skips the result when the activity is already closing, so it is not finished a
				// second time.
				if (!isFinishing()) {
					if (authorized) {
						setResult(RESULT_OK);
						finish();
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		}).setNegativeResult(new BaseChecker.OnNegativeResult() {

			@Override
			public void onNegativeResult() {
				finish();
			}
		}).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required))
		.check();
		trialChecker.check();
	}
	
	/**
	 * Fields are checked in order (user name, password, client name). The first one that is empty
	 * after trimming gets an error and focus, and nothing is sent. A password of only spaces
	 * counts as empty.
	 */
	private void validatePartner() {
		final EditText authorization_user_name = (EditText) findViewById(R.id.authorization_user_name);
		final EditText authorization_password = (EditText) findViewById(R.id.authorization_password);
		final EditText authorization_client_name = (EditText) findViewById(R.id.authorization_client_name);

		final String userName = authorization_user_name.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			authorization_user_name.setError(getString(R.string.error_empty_username));
			authorization_user_name.requestFocus();
		} else {
			final String password = authorization_password.getText().toString().trim();
			if (TextUtils.isEmpty(password)) {
				authorization_password.setError(getString(R.string.error_empty_password));
				authorization_password.requestFocus();
			} else {
				final String clientName = authorization_client_name.getText().toString().trim();
				if (TextUtils.isEmpty(clientName)) {
					authorization_client_name.setError(getString(R.string.error_empty_clientname));
					authorization_client_name.requestFocus();
				} else {
					final DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(this)
					.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

						@Override
						public void onAuthorization(boolean authorized) {
							if (authorized) {
								setResult(RESULT_OK);
								finish();
							} else {
								setResult(RESULT_CANCELED);
								finish();
							}
						}
					});

					checker.setNegativeResult(new BaseChecker.OnNegativeResult() {

						@Override
						public void onNegativeResult() {
							setResult(RESULT_CANCELED);
							finish();
						}
					});

					// Both outcomes close the activity, with RESULT_OK only when authorization
					// succeeds.
					checker.authorize(userName, password, clientName, GeneralInfo.getServiceName());
				}
			}
		}
	}

	private void updateStateThirdPartCondition() {
		String last3rd = SSOAccount.getLastCreate3rd();
		// Terms are shown unless forceSkipTC is set or the last email recorded for the third-party
		// creation equals the current account's email. For example, "a@x" recorded and account
		// email "a@x" skips to partner; no recorded email or no account shows the terms.
		if (!forceSkipTC && (last3rd == null || last3rd.length() == 0 || (SSOAccount.sInstance == null || !last3rd.equals(SSOAccount.sInstance.email)))) {
			final CheckBox chkTerms = (CheckBox)findViewById(R.id.chkTerms);
			// The checkbox and the web view stay hidden until the page finishes loading, so the
			// user cannot agree to terms that are not yet shown.
			chkTerms.setVisibility(View.INVISIBLE);
			chkTerms.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					btn1.setEnabled(isChecked);
				}
			});
			final WebView webview = (WebView) findViewById(R.id.webviewTerms);
			webview.setVisibility(View.INVISIBLE);
			webview.loadUrl(getString(R.string.samsung_tnc_url));
			webview.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					chkTerms.setVisibility(View.VISIBLE);
					view.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}
			});
			
			btn1.setVisibility(View.VISIBLE);
			// Agree starts in the same enabled state as the checkbox, and the listener above keeps
			// them in step.
			btn1.setEnabled(chkTerms.isChecked());
			btn1.setText(R.string.agree);
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					asyncTask = new AsyncTask<Void, Void, Boolean>() {

						private final ProgressDialog progress = new ProgressDialog(SSORegistrationActivity.this);

						private Throwable error;

						@Override
						protected void onPreExecute() {
							// Not cancelable, so the user cannot act while the request is running.
							progress.setCancelable(false);
							progress.show();
						}

						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								SSORequest ssoRequest = new SSORequest();
								// The network call runs on the background thread; any Throwable is
								// caught and stored for onPostExecute.
								ssoRequest.create3rd(SSOAccount.sInstance);

								return true;
							} catch (Throwable e) {
								e.printStackTrace();
								error = e;
							}
							return false;
						};

						@Override
						protected void onPostExecute(Boolean result) {
							progress.dismiss();

							// Success moves the flipper one page forward and switches to the
							// partner step; failure shows the stored error's message.
							if (result) {
								registration_switcher.showNext();
								state = StateEnum.partner;
								updateState();
							} else {
								// The message may be null or empty; displayError replaces that
								// with the generic connection error.
								displayError(error.getMessage());
							}
						};
					};
					asyncTask.execute();
				}
			});
		} else {
			registration_switcher.showNext();
			state = StateEnum.partner;
			updateState();
		}
	}

	private void displayError(final String _text) {
		String s = _text;
		// A null or empty message falls back to the connection error string.
		if (s == null || s.length() == 0) {
			s = GApp.sInstance.getString(R.string.error_connection);
		}

		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b
		.setMessage(s)
		.setCancelable(true)
		.setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
}
