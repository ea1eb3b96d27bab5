/*
 * Base for bundle purchase screens. Numbered messages posted to mHandler show or hide progress,
 * open result and error dialogs, record prices and set the activity result before finishing.
 * Results go to the parent activity when there is one. In the registration flow under one app
 * configuration, activity results and purchase completion end the screen with custom result codes
 * that carry the price.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.RedirectCommand;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.FlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;

import java.util.HashMap;
import java.util.List;

public abstract class BasePurchaseBundleActivity extends BaseActivity {

	public static final int PURCHASE_DIALOG = 1;
	public static final int PURCHASE_BUNDLE_RESULT_DIALOG = 2;

	protected volatile Dialog mProgressDialog;
	protected Bundle mBundle;
	protected boolean mIsRegistration;
	protected float mBundlePrice;
	protected String mAdjustedBundlePrice;
	protected float mBundleSubtotal;
	protected float mBundleDiscount;
	protected int mPurchaseStatusCode;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the launching intent has no such extra.
		mIsRegistration = getIntent().getBooleanExtra("is_registration", false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppConfigurationBase appConfiguration = GApp.sInstance.getAppConfiguration();
		if (mIsRegistration && appConfiguration.isLaNacion()) {
			Intent intent = new Intent();
			// Uses the adjusted price string from message 17 if one arrived; otherwise the float
			// price is sent as text, so 4.99f becomes "4.99".
			intent.putExtra("extra_bundle_price", mAdjustedBundlePrice == null ? Float.toString(mBundlePrice) : mAdjustedBundlePrice);
			setActivityResult(1003, intent);
			finish();
		} else
			handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Hook for subclasses; it receives every activity result that the registration branch does not
	 * divert.
	 */
	protected void handleActivityResult(int requestCode, int resultCode, Intent data) {

	}

	protected void initProgressDialog() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(BasePurchaseBundleActivity.this,
						"",
						getString(R.string.dlg_processing), true, true, null);
				
				mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog closes the whole purchase screen.
						finish();
					}
				});
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes only the search key; every other key gets the dialog's default
						// handling.
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});
			}
		});

	}

	protected void dismissProgressDialog() {
		// Does nothing when no dialog is showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	protected abstract void startRegistration();

	/**
	 * Codes 0 and 1 show and hide progress, 2 shows the result dialog, 7 records prices and opens
	 * the purchase dialog, 3 sets the result, 5 handles card info, 6 and 13 lead to registration,
	 * and 17 stores an adjusted price string.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			AppConfigurationBase appConfiguration = GApp.sInstance.getAppConfiguration();
			switch (msg.what) {
			case 0:
				initProgressDialog();
				break;
			case 1:
				dismissProgressDialog();
				break;
			case 2:
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// msg.obj must be an Integer here, or the cast throws.
						mPurchaseStatusCode = (Integer) msg.obj;
						showDialog(PURCHASE_BUNDLE_RESULT_DIALOG);
					}
				});
				break;
			case 3:
				boolean goToService = mIsRegistration && appConfiguration.isLaNacion();
				Intent in = new Intent();
				in.putExtra("extra_bundle_price", mAdjustedBundlePrice == null ? Float.toString(mBundlePrice) : mAdjustedBundlePrice);
				// The registration-flow case sets code 1004 and always finishes. Otherwise
				// RESULT_OK is set, and the screen finishes only if postBundlePurchaseRedirect
				// returns true.
				setActivityResult(goToService ? 1004 : RESULT_OK, in);
				if (goToService || new RedirectCommand().postBundlePurchaseRedirect(mBundle, (List)msg.obj, mIsRegistration, mHandler)) {
					finish();
				} 
				break;
			case 4:
				Intent intent = (Intent) msg.obj;
				startActivity(intent);
				break;
			case 5:
				// Outside the registration case the user is asked first and may cancel; inside it,
				// the card-info screen opens at once, and its result returns through
				// onActivityResult.
				if (!mIsRegistration || !appConfiguration.isLaNacion()) {
					new AlertDialog.Builder(BasePurchaseBundleActivity.this)
					.setMessage(GApp.sInstance.getString(R.string.dlg_no_valid_cc_info))
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.setPositiveButton(GApp.sInstance.getString(R.string.payment_update_btn), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(getApplicationContext(), ChangeCCInfo.class),	0);
						}
					})
					.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				} else
					startActivityForResult(new Intent(getApplicationContext(), ChangeCCInfo.class), 0);
				break;
			case 8:
				showDialog(R.string.error_dialog_title, R.string.error_promocode_already_applied);
				break;
			case 11:
				showDialog(R.string.error_dialog_title, R.string.error_invalid_validation_key);
				break;
			case 12:
				showDialog(R.string.error_dialog_title, R.string.error_validation_key_used);
				break;
			case 6:
				// Under these configurations the caller gets code 1000 and handles registration;
				// otherwise this screen starts it. Both paths then finish.
				if (appConfiguration.isTVA() || appConfiguration.isLaNacion())
					setActivityResult(1000);
				else
					startRegistration();
				finish();
				break;
			case 13:
				HashMap<String, String> printSubscriberInfo = (HashMap<String, String>) msg.obj;				
				if (appConfiguration.isTVA() || appConfiguration.isLaNacion())
				{								
					// The launching intent is reused as result data, so the caller gets its own
					// extras back plus the subscriber map.
					Intent data = getIntent();
					data.putExtra("extra_print_subscriber_info", printSubscriberInfo);
					setActivityResult(1001, data);
				} else 
					startRegistration();
				finish();
				break;
			case 14:
			{
				Toast.makeText(GApp.sInstance, getString(R.string.print_key_applied), Toast.LENGTH_SHORT).show();
				setActivityResult(1002);
				finish();
				break;
			}
			case 17:
				mAdjustedBundlePrice = (String)msg.obj;
				break;
			case 18:
				startActivity((Intent) msg.obj);
				break;
			case 7:
				BundlePurchaseStatus bundleStatus = (BundlePurchaseStatus) msg.obj;				
				// Subtotal and discount are read only for flexible bundles, whose status must then
				// be a FlexibleBundlePurchaseStatus; other bundles keep the earlier values.
				if (mBundle.isFlexible()) {
					mBundleSubtotal = (float) ((FlexibleBundlePurchaseStatus)bundleStatus).getFullPrice();
					mBundleDiscount = ((FlexibleBundlePurchaseStatus)bundleStatus).getDiscount();
				}
				mBundlePrice = bundleStatus.getPrice();
				// No purchase dialog is opened once the activity is finishing.
				if (!isFinishing())
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(PURCHASE_DIALOG);
						}
					});
				break;
			}
		};
	};

	protected void setActivityResult(int resultCode, Intent intent) {
		// A screen hosted in a parent activity sets the result on that parent, so it reaches the
		// parent's caller.
		if(getParent() == null) {
			setResult(resultCode, intent);
		} else {
			getParent().setResult(resultCode, intent);
		}
	}

	protected void setActivityResult(int resultCode) {
		// With no data given, the launching intent is sent back as the result.
		setActivityResult(resultCode, getIntent());
	}

	/**
	 * Takes two string resource ids and posts to the UI thread, so handler cases can call it
	 * directly.
	 */
	private void showDialog(final int title, final int msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(BasePurchaseBundleActivity.this)
				.setTitle(getString(title))
				.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.btn_ok),					
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
	}
}
