/*
 * Runs a multi-page registration wizard inside a ViewFlipper. Field configuration is read from two
 * raw resources into mRegistrationFieldsMapping, which every page validates against, saves into
 * and restores from as the user moves between pages. A page may first need allowed credit-card
 * types or subscription plans loaded in the background, and the navigation buttons appear only
 * after that. A non-empty promo code triggers a lookup before the wizard moves on. The final
 * button sends a "register-account" XML request built from the mapping and the current selections.
 * On an "ok" status the device is authorized, and then either a saved bundle purchase is posted or
 * the local store opens. Background helpers report back through mHandler's message codes.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.adapters.PromoCodeBundleAdapter;
import com.evsanor.pressreader.android.adapters.ProvinciesAdapter;
import com.evsanor.pressreader.android.adapters.SubscriptionAdapter;
import com.evsanor.pressreader.android.controller.RegistrationController;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.LocalizationHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.PurchaseBundleAsyncTask;
import com.evsanor.pressreader.android.core.RedirectCommand;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.registration.RegistrationSubscriptions;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.Validator;
import com.evsanor.pressreader.android.se.BaseSE;
import com.evsanor.pressreader.android.settings.RegistrationFieldData;
import com.evsanor.pressreader.android.settings.SubscriptionPlan;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Activity hosting the registration wizard. Page order comes from the ViewFlipper children in
 * registration_view, and the selection fields below carry state across pages until the request is
 * built.
 */
public class RegistrationActivity extends BaseActivity {
	/**
	 * Extra holding a serializable HashMap<String, String>, read when the result code is
	 * RESULT_PRINT_SUBSCRIBER_INFO_RECEIVED; each map key is resolved as an id resource name to
	 * find the field it fills.
	 */
	public static final String EXTRA_PRINT_SUBSCRIBER_INFO = "extra_print_subscriber_info";
	/**
	 * Key inside that map whose value becomes mPrintSubscriptionValidationKey, which is sent as
	 * validation-key and makes isSkipBillingInfo return true.
	 */
	public static final String EXTRA_PRINT_VALIDATION_KEY = "extra_print_validation_key";
	/**
	 * Compared exactly against the request status; unlike other errors it still leads to
	 * afterAccountCreated once the user confirms the alert.
	 */
	public static final String ERROR_CANNOT_CREATE_PRINT_SUBSCRIBER = "cannot create print subscriber";

	/**
	 * Result code after which onActivityResult simply advances one page.
	 */
	public static final int RESULT_REGISTRATION_NEXT_STEP = 1000;
	/**
	 * Result code after which the returned map is copied into the matching fields before
	 * advancing.
	 */
	public static final int RESULT_PRINT_SUBSCRIBER_INFO_RECEIVED = 1001;
	public static final int RESULT_PRINT_SUBSCRIBER_KEY_VALIDATED = 1002;
	/**
	 * Pattern for a single XML element: tag name, then value
	 */
	private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";

	/**
	 * Keyed by view id; each entry holds a field's configuration and its preserved value. Every
	 * page looks its views up by these keys, and the request body is built from all entries.
	 */
	protected HashMap<Integer, RegistrationFieldData> mRegistrationFieldsMapping = new HashMap<Integer, RegistrationFieldData>();
	/**
	 * Written by LoadAllowedCreditCardsTask on its background thread, then read on the UI thread
	 * by the date and card spinner setup after the task finishes.
	 */
	private ArrayList<String> mAllowedCreditCards;

	protected ViewFlipper mSwitcher;
	/**
	 * Latest registration task; cancelling the progress dialog cancels it.
	 */
	private AsyncTask<Void, Void, String> mTaskRegister;
	protected LoadAllowedCreditCardsTask mAllowedCardsTask;
	protected Validator mValidator = new Validator();

	/**
	 * Built with mHandler, whose cases 9 and 10 build the plan list or show the load error.
	 */
	private RegistrationSubscriptions mRegistrationSubscriptions;
	/**
	 * Set to the first plan when the plan list is built and replaced on every selection; it stays
	 * null when no plan page was shown, and the summary and product-id then fall back to other
	 * sources.
	 */
	private SubscriptionPlan mSelectedSubscriptionPlan;
	/**
	 * Chosen promo-code product; its title and adjusted price replace the plan's in the summary,
	 * and while it is set finishAuthorization skips the saved bundle purchase.
	 */
	private RegistrationPromoCodeProduct mSelectedPromoCodeProduct;

	/**
	 * Volatile because it is assigned inside runOnUiThread but dismissProgressDialog can also run
	 * from a task's background thread.
	 */
	private volatile Dialog mProgressDialog;
	private RegistrationController mController;
	private int mCurrentYear;
	/**
	 * initPage runs on every forward page change, so this flag keeps the confirmation layout from
	 * being inflated more than once.
	 */
	private boolean mEmailConfirmationAdded;
	/**
	 * Set when the server or the adjusted price marks the promo code as free, and cleared on any
	 * edit of the promo text; while true, isSkipBillingInfo returns true.
	 */
	private boolean mFreePromoCode;
	/**
	 * Becomes true only after a successful load, so a failed load is retried the next time
	 * initPage runs on a card page.
	 */
	private boolean mIsCreditCardsLoaded;
	/**
	 * Read by synchronizeNavigationButtons; Next and prevPage reset both to true before
	 * re-syncing.
	 */
	private boolean mIsPrevVisible, mIsNextVisible;
	/**
	 * Cleared at the start of every onActivityResult and set again only from a returned
	 * print-subscriber map.
	 */
	private String mPrintSubscriptionValidationKey;
	/**
	 * Starts true, but becomes false when the layout has an age-confirmation checkbox, until it is
	 * checked; it drives the Next button's enabled state.
	 */
	private boolean mIsNextAvailable;

	/**
	 * State field when it is an EditText; hidden while a province spinner is shown for the
	 * selected country.
	 */
	private EditText mProvinceEdit;
	/**
	 * Created lazily beside the country spinner; while it is visible, its selected item overrides
	 * the stored state value in onNextClicked.
	 */
	protected Spinner mProvinciesSpinner;

	/**
	 * Handler is used to perform UI Operations
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 0 shows progress, 1 dismisses it, 2 opens the local store, 16 shows an alert
			// with the String in obj, 18 finishes and starts the Intent in obj, 3 posts a bundle
			// purchase redirect from arg1 and the List in obj, 100 toggles the promo and
			// print-subscriber fields, 9 builds the plan list and 10 reports a plan load failure.
			switch (msg.what) {
				case 0:
					initProgressDialog();
					break;
				case 1:
					dismissProgressDialog();
					break;
				case 2:
					finished();
					break;
				case 16:
					showAlertDialog((String) msg.obj);
					break;
				case 18:
					// finish() only schedules closing, so the startActivity call after it still
					// launches the Intent.
					finish();
					startActivity((Intent) msg.obj);
					break;
				case 3:
					// mHandler is passed along so the redirect can post its own messages back
					// here.
					new RedirectCommand().postBundlePurchaseRedirect(msg.arg1, (List) msg.obj, true, mHandler);
					break;
				case 100: {
					final View promo = findViewById(R.id.user_promo);
					final View printSubscriberId = findViewById(R.id.print_subscriber_id);
					final View printSubscriberPhone = findViewById(R.id.print_subscriber_phone);

					// The views are toggled in a later message on this handler: a
					// print-subscription plan hides the promo field and shows both
					// print-subscriber fields, and any other plan does the reverse. Missing views
					// are skipped.
					post(new Runnable() {
						public void run() {
							if (promo != null)
								promo.setVisibility(mSelectedSubscriptionPlan.isPrintSubscription() ? View.GONE
										: View.VISIBLE);

							if (printSubscriberId != null)
								printSubscriberId.setVisibility(mSelectedSubscriptionPlan.isPrintSubscription() ? View.VISIBLE
										: View.GONE);

							if (printSubscriberPhone != null)
								printSubscriberPhone.setVisibility(mSelectedSubscriptionPlan.isPrintSubscription() ? View.VISIBLE
										: View.GONE);
						}
					});
				}
					break;
				case 9:
					initSubscriptionList();
					break;
				case 10:
					errorLoadSubscription();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_view);

		mSwitcher = (ViewFlipper) findViewById(R.id.registration_switcher);
		mRegistrationSubscriptions = new RegistrationSubscriptions(mHandler);
		// Controller taken from the app singleton; later used for the default country ISO code and
		// the fallback product id.
		mController = (RegistrationController) GApp.sInstance.getActivityController().getRegistrationController();
		mIsNextVisible = true;
		mIsPrevVisible = true;
		mIsNextAvailable = true;
		// Looked up by name, so layouts without this checkbox leave Next enabled.
		CheckBox confirmAge = (CheckBox) findViewById(UIUtils.getResourcesId("id", "payment_confirm_age"));
		if (confirmAge != null) {
			mIsNextAvailable = false;

			confirmAge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					mIsNextAvailable = isChecked;
					// Applied directly so the change takes effect at once instead of waiting for
					// the next button sync.
					findViewById(R.id.registration_next_button).setEnabled(mIsNextAvailable);
				}

			});
		}
		// All buttons start invisible. Pages that load cards or plans reveal them only when
		// loading finishes; other pages reveal them in initPage.
		hideNavigationButtons();

		// Runs while mRegistrationFieldsMapping is still empty; the mapping is only filled by the
		// readConfig calls at the end of this method.
		initPage();

		findViewById(R.id.registration_previous_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevPage();

			}
		});

		findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Final button: sends the real registration, without the promo-check flag.
				tryRegister(false);
			}
		});

		findViewById(R.id.registration_next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flags are reset before the step so synchronizeNavigationButtons shows both
				// buttons on the new page, and the plan-page rules are reapplied afterwards.
				mIsPrevVisible = true;
				mIsNextVisible = true;
				onNextClicked();
				synchronizeButtonsOnSubscriptionsPage();
			}
		});
		View view = findViewById(R.id.user_promo);

		if (view != null && view instanceof EditText) {
			EditText edit = (EditText) view;
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Any edit invalidates an earlier free-code result, so billing is no longer
					// skipped until the new code is looked up.
					mFreePromoCode = false;
				}
			});
		}

		// The base configuration is read first and the app-specific resource, found by name,
		// second; both write into the same mapping.
		RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

		RegistrationUtils.readConfig(mRegistrationFieldsMapping,
				UIUtils.getResourcesId("raw", "registration_config"));

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Unless the GeneralInfo device check is true, a touch-down outside the window's hit
		// rectangle asks the user to confirm leaving. The event is passed to super in every case.
		if (!GeneralInfo.isSamsungDevice()) {
			Rect dialogBounds = new Rect();
			getWindow().getDecorView().getHitRect(dialogBounds);

			if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
				confirmExit();
				return super.dispatchTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps to the previous page on any page but the first; on the first page the default
		// behavior applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSwitcher.getDisplayedChild() != 0) {
			prevPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Register custom user
	 */

	protected void tryRegister(final boolean checkPromoCode) {
		new NetworkConnectionChecker(this).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				register(checkPromoCode);
			}
		}).check();
	}

	/**
	 * Wraps tryRegister(true) in its own network check, so a lookup goes through the check twice.
	 */
	private void promoCodeLookup() {
		new NetworkConnectionChecker(this).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				tryRegister(true);
			}
		}).check();
	}

	/**
	 * Each call starts a new task and replaces the stored reference, which is the one the progress
	 * dialog's cancel acts on.
	 */
	private void register(boolean checkPromoCode) {
		mTaskRegister = new RegistrationTask(checkPromoCode);
		mTaskRegister.execute();
	}

	/**
	 * Stores the chosen product first so the request includes selected-promocode-product-id.
	 */
	private void register(RegistrationPromoCodeProduct promoCodeProductId) {
		mSelectedPromoCodeProduct = promoCodeProductId;
		mTaskRegister = new RegistrationTask(false);
		mTaskRegister.execute();
	}

	/**
	 * Opens the local store with FLAG_ACTIVITY_CLEAR_TOP and the extra action=2, then closes this
	 * activity.
	 */
	private void finished() {

		Intent localstore = GApp.sInstance.getPageController().getLocalStore().setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		localstore.putExtra("action", 2);
		this.startActivity(localstore);
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every result, so a cancelled or unrelated result never leaves an old
		// validation key that would skip billing.
		mPrintSubscriptionValidationKey = null;

		if (resultCode == RESULT_REGISTRATION_NEXT_STEP) {
			nextPage();
		} else if (resultCode == RESULT_PRINT_SUBSCRIBER_INFO_RECEIVED) {
			try {
				// The map comes from the print-subscriber screen. Any exception, such as missing
				// data, is logged and the wizard stays on the current page.
				HashMap<String, String> dummy = (HashMap<String, String>) data
						.getSerializableExtra(EXTRA_PRINT_SUBSCRIBER_INFO);

				mPrintSubscriptionValidationKey = dummy.get(EXTRA_PRINT_VALIDATION_KEY);

				for (Map.Entry<String, String> entry : dummy.entrySet()) {
					// Map keys are treated as id resource names; keys with no configured field,
					// such as the validation key itself unless configured, are ignored.
					RegistrationFieldData fieldData = mRegistrationFieldsMapping.get(UIUtils.getResourcesId(
							"id", entry.getKey()));
					if (fieldData != null) {
						fieldData.setXmlEntryValue(entry.getValue());
					}
				}

				nextPage();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Validates and saves the current page, then chooses the next step. On the first page under
	 * isTVA or isLaNacion, a bundle list screen opens instead. Otherwise the province and
	 * corporate-data rules are applied, and a visible promo code triggers a lookup before
	 * advancing.
	 */
	protected void onNextClicked() {

		// Stops here when validation of the current page fails; the validator receives mHandler.
		if (!mValidator.validate(mRegistrationFieldsMapping, getCurrentRootView(), mHandler))
			return;

		try {
			// A failure while saving is only logged; navigation continues with whatever was
			// stored.
			RegistrationUtils.preserveCurrentFields(mRegistrationFieldsMapping, getCurrentRootView());
		} catch (Exception e) {
			e.printStackTrace();
		}

		EditText promoCode = (EditText) findViewById(R.id.user_promo);

		AppConfigurationBase appConfiguration = GApp.sInstance.getAppConfiguration();

		// Only on the first page. isTVA opens the bundle list and copies this activity's extras
		// into it, while isLaNacion opens the promo bundle list. That screen's result code decides
		// the next step in onActivityResult.
		if ((appConfiguration.isTVA() || appConfiguration.isLaNacion()) && mSwitcher.getDisplayedChild() == 0) {
			Intent intent;
			if (appConfiguration.isTVA()) {
				intent = GApp.sInstance.getPageController().getBundleList(true);
			} else {
				intent = GApp.sInstance.getPageController().getBundlePromoList(true);
			}
			if (appConfiguration.isTVA()) {
				intent.putExtras(this.getIntent().getExtras());
			}
			// A visible, non-empty promo code takes priority over opening the list; the lookup
			// result then calls nextPage itself.
			if (mValidator.isFieldOnPage(R.id.user_promo, getCurrentRootView())
					&& mValidator.isFieldVisible(R.id.user_promo, getCurrentRootView())
					&& !TextUtils.isEmpty(promoCode.getText().toString().trim())) {
				promoCodeLookup();
			} else {
				startActivityForResult(intent, 0);
			}
			return;

		}
		if (mProvinciesSpinner != null && mProvinciesSpinner.getVisibility() == View.VISIBLE) {
			// The province spinner value replaces the state field's stored value, since the
			// spinner itself is not a configured field.
			RegistrationFieldData regField = mRegistrationFieldsMapping.get(R.id.payment_credit_card_state);
			regField.setXmlEntryValue((String) mProvinciesSpinner.getSelectedItem());
		}

		if (GApp.sInstance.getAppConfiguration().isKioskoymas()) {
			RegistrationFieldData country = mRegistrationFieldsMapping.get(R.id.payment_credit_card_country);
			// Country values are stored as name;ISO, so "Spain;ES" yields "ES". The part after the
			// semicolon is the one compared here.
			boolean isCurrentCountrySpain = country.getXmlEntryValue().split(";")[1].equals("ES");
			if (isCurrentCountrySpain) {
				String idNumber = ((EditText) findViewById(BaseSE.getResourceId("id",
						"payment_corporate_id_number"))).getText().toString();
				String corporationName = ((EditText) findViewById(BaseSE.getResourceId("id",
						"payment_corporate_corporation_name"))).getText().toString();
				String idCorporate = ((EditText) findViewById(BaseSE.getResourceId("id",
						"payment_corporate_id_corporate"))).getText().toString();
				boolean idNumberEmpty = TextUtils.isEmpty(idNumber);
				boolean corporationNameEmpty = TextUtils.isEmpty(corporationName);
				boolean idCorporateEmpty = TextUtils.isEmpty(idCorporate);
				// Exactly one form is accepted: an id number alone, or a corporation name together
				// with a corporate id and no id number. For example, all three filled makes both
				// conditions false and shows the error, and so do all three empty.
				boolean cond1 = (!idNumberEmpty && corporationNameEmpty && idCorporateEmpty);
				boolean cond2 = (idNumberEmpty && !corporationNameEmpty && !idCorporateEmpty);
				if (!cond1 && !cond2) {
					showAlertDialog(getString(R.string.error_wrong_corporation_params));
					return;
				}
			}
		}
		// With a promo code present, advancing waits for the lookup in RegistrationTask; otherwise
		// it happens now.
		if (mValidator.isFieldOnPage(R.id.user_promo, getCurrentRootView())
				&& mValidator.isFieldVisible(R.id.user_promo, getCurrentRootView())
				&& !TextUtils.isEmpty(promoCode.getText().toString().trim())) {
			promoCodeLookup();
		} else {
			nextPage();
		}

	}

	/**
	 * Slides to the next child. If that page holds the card-type field, billing is skipped, and a
	 * plan, validation key or free code is present, it recurses to skip the page too. Only the
	 * page it lands on gets initPage and the restored fields. Example: a free plan with the skip
	 * option enabled passes over the card page.
	 */
	protected void nextPage() {
		mSwitcher.setInAnimation(this, R.anim.slide_left_in);
		mSwitcher.setOutAnimation(this, R.anim.slide_left_out);
		mSwitcher.showNext();
		if (isCreditCardTypesRequired()
				&& (mSelectedSubscriptionPlan != null || mPrintSubscriptionValidationKey != null || mFreePromoCode)
				&& isSkipBillingInfo()) {
			nextPage();
		} else {
			initPage();
			initCurrentFields();
		}
	}

	/**
	 * Mirror of nextPage, but a page reached by going back is not re-initialized; only the buttons
	 * are re-synced. Billing pages are skipped on the way back under the same conditions.
	 */
	protected void prevPage() {
		mIsPrevVisible = true;
		mIsNextVisible = true;
		mSwitcher.setInAnimation(this, R.anim.slide_right_in);
		mSwitcher.setOutAnimation(this, R.anim.slide_right_out);
		mSwitcher.showPrevious();
		synchronizeNavigationButtons();
		synchronizeButtonsOnSubscriptionsPage();
		if (isCreditCardTypesRequired()
				&& (mSelectedSubscriptionPlan != null || mPrintSubscriptionValidationKey != null || mFreePromoCode)
				&& isSkipBillingInfo()) {
			prevPage();
		}

	}

	/**
	 * Fills the plan summary (promo product values win over the plan's), or hides the summary rows
	 * when no plan is selected. It then restores every preserved value whose view exists on the
	 * current page.
	 */
	private void initCurrentFields() {
		// fill page with subscriptions
		if (mSwitcher.getCurrentView().findViewById(R.id.subscription_plan) != null) {
			if (mSelectedSubscriptionPlan != null) {
				String subscriptionPlanName = mSelectedSubscriptionPlan.getName();
				String subscriptionPlanPrice = mSelectedSubscriptionPlan.getPrice();
				if (mSelectedPromoCodeProduct != null) {
					subscriptionPlanName = mSelectedPromoCodeProduct.getTitle();
					subscriptionPlanPrice = mSelectedPromoCodeProduct.getAdjustedPrice();

				}
				((TextView) mSwitcher.getCurrentView().findViewById(R.id.subscription_plan))
						.setText(subscriptionPlanName);
				((TextView) mSwitcher.getCurrentView().findViewById(R.id.payment_amount))
						.setText(subscriptionPlanPrice);
			} else {
				((View) mSwitcher.getCurrentView().findViewById(R.id.subscription_plan).getParent())
						.setVisibility(View.GONE);
				((View) mSwitcher.getCurrentView().findViewById(R.id.payment_amount).getParent())
						.setVisibility(View.GONE);

			}
		}
		// fill page with preserved fields
		for (Integer key : mRegistrationFieldsMapping.keySet()) {

			// Looked up only within the current flipper child; fields belonging to other pages are
			// skipped below.
			View fieldOnCurrentPage = mSwitcher.getCurrentView().findViewById(key);

			// Skip fields that don't exist on the current page
			RegistrationFieldData data = mRegistrationFieldsMapping.get(key);
			String value = data.getXmlEntryValue();
			if (fieldOnCurrentPage == null) {
				continue;
			}
			int dependsOnFieldId = data.getDependsOnId();
			// The first time a dependent field appears, it takes the value of the field it depends
			// on. It is then marked initialized, so later visits show its own saved value instead.
			if (dependsOnFieldId != 0 && !data.isInitialized()) {
				data.setInitialized();
				value = mRegistrationFieldsMapping.get(dependsOnFieldId).getXmlEntryValue();
			}

			// EditText and CheckBox both extend TextView, so they must be tested first; the final
			// branch therefore only handles read-only labels.
			if (fieldOnCurrentPage instanceof EditText) {
				// restore stored value into EditText
				((EditText) fieldOnCurrentPage).setText(value);
			} else if (fieldOnCurrentPage instanceof Spinner) {
				// Only the country spinner is restored, by reselecting the ISO part of its stored
				// name;ISO value.
				if (key == R.id.payment_credit_card_country && !Extensions.isNullOrEmpty(value)) {
					initCountrySpinner(value.split(";")[1]);
				}
			} else if (fieldOnCurrentPage instanceof CheckBox) {
				((CheckBox) fieldOnCurrentPage).setChecked(Boolean.valueOf(value));
			} else if (fieldOnCurrentPage instanceof TextView) {
				// hide payment section if free subscription
				((View) fieldOnCurrentPage.getParent()).setVisibility(View.VISIBLE);
				// The row is made visible first so that one hidden on an earlier visit can
				// reappear. It is hidden again when the value is empty, or when it is a payment
				// field while billing is skipped for the selected plan.
				if (Extensions.isNullOrEmpty(value)
						|| (mSelectedSubscriptionPlan != null
								&& isSkipBillingInfo() && mRegistrationFieldsMapping.get(key).isPaymentField())) {
					((View) fieldOnCurrentPage.getParent()).setVisibility(View.GONE);
				} else if (key == R.id.payment_credit_card_country) {
					((TextView) fieldOnCurrentPage).setText(value.split(";")[0]);
				} else if (key == R.id.payment_credit_card_expire_month) {
					Locale loc = Locale.getDefault();
					DateFormatSymbols dfs = new DateFormatSymbols(loc);

					// The stored month is 1-based, so "3" reads index 2, the third month name in
					// the default locale.
					int monthIndex = Integer.valueOf(value);
					String month = dfs.getMonths()[monthIndex - 1];
					((TextView) fieldOnCurrentPage).setText(month);
				} else {
					((TextView) fieldOnCurrentPage).setText(value);
				}
			}
		}
	}

	/**
	 * Prepares whichever page is now current. It sets the agreement text with the terms and
	 * privacy links, starts loading card types or plans when the page needs them (otherwise it
	 * syncs the buttons and the country spinner), adds the confirmation layout once and formats
	 * the email option checkboxes.
	 */
	private void initPage() {
		TextView userAgreeText = (TextView) findViewById(R.id.user_agree_text);
		// Needed for the links in the HTML agreement text to respond to taps.
		userAgreeText.setMovementMethod(LinkMovementMethod.getInstance());

		String termsOfUse = GApp.sInstance.getAppConfiguration().getTermsOfUseUrl();
		String privacyPolicyLink = GApp.sInstance.getAppConfiguration().getPrivacyPolicyUrl();
		// The format string receives the terms-of-use URL first and the privacy-policy URL second.
		String sreadyHtml = String.format(getResources().getString(R.string.registration_agree_text_custom), termsOfUse, privacyPolicyLink);
		userAgreeText.setText(Html.fromHtml(sreadyHtml));

		// On a card page that has not loaded yet, any earlier load is cancelled and a new one
		// starts; the buttons stay hidden until afterCreditCardsLoaded.
		if (isCreditCardTypesRequired() && !mIsCreditCardsLoaded) {
			if (mAllowedCardsTask != null) {
				mAllowedCardsTask.cancel(true);
			}
			mAllowedCardsTask = new LoadAllowedCreditCardsTask();
			mAllowedCardsTask.execute();
		} else if (isSubscriptionPlansRequired()) {
			mIsNextVisible = true;
			// Plans are fetched only once; the list itself is built when handler code 9 arrives.
			if (!mRegistrationSubscriptions.isSubscriptionsLoaded()) {
				mRegistrationSubscriptions.loadSubscriptions();
			}

		} else {
			synchronizeNavigationButtons();
			initCountrySpinner(null);
		}

		if (!mEmailConfirmationAdded) {
			View emailConfirmationView = getLayoutInflater().inflate(R.layout.personal_info_confirmation_layout, null);
			ViewGroup currentPage = (ViewGroup) userAgreeText.getParent();
			// Inserted before the last child of the agreement text's parent; for a parent with 5
			// children the index is 4.
			currentPage.addView(emailConfirmationView, currentPage.getChildCount() - 1);
			mEmailConfirmationAdded = true;
		}

		String appName = GApp.sInstance.getAppConfiguration().getAppName();
		if (findViewById(R.id.user_email_promo) != null) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.user_email_promo);
			// Two-line label: the title, then the description in the secondary text color.
			// Locale.US keeps the formatting of the color value independent of the device locale.
			checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
					getString(R.string.email_communication_promo), getResources().getColor(
							android.R.color.secondary_text_dark), getString(R.string.email_communication_promo_description,
							appName))));
		}

		if (findViewById(R.id.user_email_service) != null) {
			CheckBox checkBox = (CheckBox) findViewById(R.id.user_email_service);
			checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
					getString(R.string.email_communication_account), getResources().getColor(
							android.R.color.secondary_text_dark),
					getString(R.string.email_communication_account_description, appName))));
		}

	}

	/**
	 * Init date spinners, monthes in set language
	 */
	protected void initDateSpinners() {

		// The expiry years run from the current year Y to Y+29; mCurrentYear keeps Y.
		ArrayList<Integer> years = new ArrayList<Integer>();
		mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = mCurrentYear; i < mCurrentYear + 30; i++) {
			years.add(i);
		}

		Locale loc = Locale.getDefault();
		DateFormatSymbols dfs = new DateFormatSymbols(loc);

		int i = 1;
		ArrayList<String> months = new ArrayList<String>();

		// Empty month names are skipped, so numbering stays 01 to 12; in English the first entry
		// reads "01 - January".
		for (String month : dfs.getMonths()) {
			if (TextUtils.isEmpty(month))
				continue;

			months.add(String.format("%02d - %s", i++, month));
		}

		Spinner yearSpinner = (Spinner) findViewById(R.id.payment_credit_card_expire_year);
		ArrayAdapter<Integer> intAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, years);
		intAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		yearSpinner.setAdapter(intAdapter);

		Spinner monthSpinner = (Spinner) findViewById(R.id.payment_credit_card_expire_month);
		ArrayAdapter<String> stringAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				months);
		stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		monthSpinner.setAdapter(stringAdapter);
		boolean freeRegistration = GApp.sInstance.getAppConfiguration().isFreeRegistration();

		// With free registration, or with the INDICE smart edition and no card types loaded, index
		// 10 is preselected, which is year Y+10. Otherwise the current year is preselected. The
		// month always starts at 01.
		if (freeRegistration
				|| (GApp.sInstance.getAppConfiguration().isSmartEdition()
						&& GApp.sInstance.getAppConfiguration().getAdhoc() == AppConfigurationBase.AdhocsEnum.INDICE && (mAllowedCreditCards == null || mAllowedCreditCards
						.size() == 0))) {

			((Spinner) findViewById(R.id.payment_credit_card_expire_year)).setSelection(10);
		} else {
			((Spinner) findViewById(R.id.payment_credit_card_expire_year)).setSelection(0);
		}
		((Spinner) findViewById(R.id.payment_credit_card_expire_month)).setSelection(0);

	}

	/**
	 * Init credit cards spinner with the allowed card types
	 * 
	 */
	protected void initCreditCardsSpinner() {
		// For the INDICE smart edition with no loaded types, a one-entry list is put in place
		// before the adapter is built over mAllowedCreditCards.
		Spinner creditCards = (Spinner) findViewById(R.id.payment_credit_card_type);
		if (GApp.sInstance.getAppConfiguration().isSmartEdition()
				&& GApp.sInstance.getAppConfiguration().getAdhoc() == AppConfigurationBase.AdhocsEnum.INDICE
				&& (mAllowedCreditCards == null || mAllowedCreditCards.size() == 0)) {
			mAllowedCreditCards = new ArrayList<String>();
			mAllowedCreditCards.add("MasterCard");
		}

		ArrayAdapter<String> creditAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				mAllowedCreditCards);
		creditAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		creditCards.setAdapter(creditAdapter);

	}

	/**
	 * Init countries spinner, selects the given or detected country, extracts
	 * list of provincies
	 */
	protected void initCountrySpinner(String countryCode) {

		// The ISO code is taken from the argument, else the network country ISO, else the
		// controller's default. The matching spinner entry is then selected.
		String iso = "";

		if (countryCode != null && !TextUtils.isEmpty(countryCode))
			iso = countryCode;

		if (TextUtils.isEmpty(iso)) {
			TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			iso = tele.getNetworkCountryIso();
		}
		if (iso == null || iso.equals(""))
			iso = mController.getDefaultIsoCode();

		// Entries of country_iso line up with the spinner positions, so the listener uses pos as
		// an index into this array.
		String[] country = getResources().getStringArray(R.array.country_iso);

		mProvinceEdit = (findViewById(R.id.payment_credit_card_state) instanceof EditText) ? (EditText) findViewById(R.id.payment_credit_card_state)
				: null;
		View countryView = findViewById(R.id.payment_credit_card_country);
		if (countryView instanceof Spinner) {
			final Spinner countrySpinner = (Spinner) countryView;
			// The listener is installed before the selection below, so that selection drives the
			// province and corporate-field updates.
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

					boolean useProvinceSpinner = false;
					try {
						// Province lists are arrays named provincies_ plus the ISO code. When the
						// lookup throws Resources.NotFoundException, the spinner is hidden and the
						// plain state field is shown.
						String[] provincies = getResources().getStringArray(
								BaseSE.getResourceId("array", "provincies_" + country[pos]));
						// The first country with provinces creates the spinner and inserts it
						// right after the country spinner. Later countries reuse it and only swap
						// the adapter's data.
						if (mProvinciesSpinner == null) {
							mProvinciesSpinner = new Spinner(RegistrationActivity.this);
							mProvinciesSpinner.setAdapter(new ProvinciesAdapter(RegistrationActivity.this,
									android.R.layout.simple_spinner_dropdown_item, provincies));
							mProvinciesSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							ViewGroup parentView = (ViewGroup) countrySpinner.getParent();
							parentView.addView(mProvinciesSpinner, parentView.indexOfChild(countrySpinner) + 1);
							mProvinceEdit.setVisibility(View.GONE);
						} else {
							mProvinciesSpinner.setVisibility(View.VISIBLE);
							mProvinceEdit.setVisibility(View.GONE);
							ProvinciesAdapter adapter = (ProvinciesAdapter) mProvinciesSpinner.getAdapter();
							adapter.setProvincies(provincies);
							adapter.notifyDataSetChanged();
						}
						useProvinceSpinner = true;
					} catch (Resources.NotFoundException e) {
						if (mProvinciesSpinner != null) {
							mProvinciesSpinner.setVisibility(View.GONE);
						}
						if (mProvinceEdit != null) {
							mProvinceEdit.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Under isKioskoymas the corporate fields are shown only for ES. The state
					// field follows the same rule only when no province spinner is in use, and a
					// missing view is tolerated.
					if (GApp.sInstance.getAppConfiguration().isKioskoymas()) {
						// id number, corporation name, corporate id and state are
						// shown only for Spain
						boolean isSpainSelected = country[pos].equals("ES");
						try {
							findViewById(R.id.payment_corporate_id_number).setVisibility(
									isSpainSelected ? View.VISIBLE : View.GONE);
							findViewById(R.id.payment_corporate_corporation_name).setVisibility(
									isSpainSelected ? View.VISIBLE : View.GONE);
							findViewById(R.id.payment_corporate_id_corporate).setVisibility(
									isSpainSelected ? View.VISIBLE : View.GONE);
							if (!useProvinceSpinner)
								findViewById(R.id.payment_credit_card_state).setVisibility(
										isSpainSelected ? View.VISIBLE : View.GONE);
						} catch (NullPointerException e) {
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			// Matching ignores case, so a network ISO "es" selects "ES". With no match, the
			// selection is left unchanged.
			for (int i = 0; i < country.length; i++) {
				if (country[i].equalsIgnoreCase(iso)) {
					countrySpinner.setSelection(i);
					return;
				}
			}
		}

	}

	/**
	 * Synchronize navigation buttons state
	 */
	private void synchronizeButtonsOnSubscriptionsPage() {
		// Plan pages always show Next and show Previous on every page after the first.
		if (isSubscriptionPlansRequired()) {
			Button previous = (Button) findViewById(R.id.registration_previous_button);
			Button next = (Button) findViewById(R.id.registration_next_button);
			previous.setVisibility(mSwitcher.getDisplayedChild() > 0 ? View.VISIBLE : View.INVISIBLE);
			next.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Synchronize navigation buttons state
	 */
	private void synchronizeNavigationButtons() {

		// Everything starts hidden. Previous shows after the first page and Next before the last,
		// each gated by its flag; the last page shows Done and Previous and removes Next. With 3
		// pages on page index 2, only Done and Previous appear.
		int pagesCount = mSwitcher.getChildCount();
		int currentPage = mSwitcher.getDisplayedChild();

		Button previous = (Button) findViewById(R.id.registration_previous_button);
		Button next = (Button) findViewById(R.id.registration_next_button);
		Button doneBtn = (Button) findViewById(R.id.registration_process_button);

		previous.setVisibility(View.INVISIBLE);
		next.setVisibility(View.INVISIBLE);
		doneBtn.setVisibility(View.GONE);

		if (currentPage > 0) {
			previous.setVisibility(mIsPrevVisible ? View.VISIBLE : View.INVISIBLE);
		}

		if (currentPage < pagesCount - 1) {
			next.setVisibility(mIsNextVisible ? View.VISIBLE : View.INVISIBLE);
		}

		if (currentPage == pagesCount - 1) {
			doneBtn.setVisibility(View.VISIBLE);
			previous.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
		}
		// Enabled state follows the age-confirmation flag on every page.
		next.setEnabled(isNextAvailable());
	}

	/**
	 * Hide navigation buttons
	 */
	private void hideNavigationButtons() {
		setNavigationButtonsVisibility(View.INVISIBLE);
	}

	private void setNavigationButtonsVisibility(int visibility) {
		findViewById(R.id.registration_process_button).setVisibility(visibility);
		findViewById(R.id.registration_previous_button).setVisibility(visibility);
		findViewById(R.id.registration_next_button).setVisibility(visibility);
	}

	private boolean isNextAvailable() {
		return mIsNextAvailable;
	}

	private boolean isCreditCardTypesRequired() {
		// A page needs card types exactly when it contains the card-type field.
		return mValidator.isFieldOnPage(R.id.payment_credit_card_type, getCurrentRootView());

	}

	private boolean isSubscriptionPlansRequired() {
		// A page needs plans exactly when it contains the plan list view.
		return mValidator.isFieldOnPage(R.id.reg_plan_list_view, getCurrentRootView());
	}

	private boolean isSkipBillingInfo() {
		AppConfigurationBase conf = GApp.sInstance.getAppConfiguration();
		// True if any of these holds: the configuration skips billing and the plan is free, a
		// print validation key exists, the promo code is free, or the plan is a print subscription
		// and print subscriptions are free. && binds tighter than ||, so the last pair is tested
		// together.
		return (conf.isSkipBillingInfoDuringRegistration() && mSelectedSubscriptionPlan.isFreeSubscription())
				|| (mPrintSubscriptionValidationKey != null) || mFreePromoCode
				|| mSelectedSubscriptionPlan.isPrintSubscription() && conf.isFreePrintSubscriptions();
	}

	protected ViewGroup getCurrentRootView() {
		return (ViewGroup) mSwitcher.getCurrentView();
	}

	protected void afterCreditCardsLoaded() {
		// Marked loaded first so a later initPage does not reload. Date spinners are set up before
		// the card spinner, so the year choice sees the list before any one-entry fallback is
		// added.
		mIsCreditCardsLoaded = true;
		synchronizeNavigationButtons();
		initDateSpinners();
		initCreditCardsSpinner();
	}

	private void errorLoadSubscription() {
		Log.d(":::::::  ", "No Subscription plans configured for this host");
		// Retry reloads the plans, and the handler's case 9 or 10 then decides again; Cancel or
		// cancelling the dialog closes the activity.
		new AlertDialog.Builder(this).setMessage(getString(R.string.error_connection)).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).setPositiveButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRegistrationSubscriptions.loadSubscriptions();
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();

	}

	private void initSubscriptionList() {
		synchronizeNavigationButtons();
		synchronizeButtonsOnSubscriptionsPage();

		// Each selection replaces mSelectedSubscriptionPlan. After a 128 ms delay it shows or
		// hides the promo and print-subscriber fields; the phone field also needs the custom
		// show_print_subscription_phone setting, which defaults to false.
		SubscriptionAdapter.SubscriptionChangedListener listener = new SubscriptionAdapter.SubscriptionChangedListener() {

			@Override
			public void onSubscriptionChanged(final int selectedSubscriptionPosition) {
				ListView subscriptions = (ListView) findViewById(R.id.reg_plan_list_view);
				mSelectedSubscriptionPlan = (SubscriptionPlan) subscriptions.getAdapter().getItem(
						selectedSubscriptionPosition);

				mIsNextVisible = true;

				subscriptions.postDelayed(new Runnable() {

					@Override
					public void run() {
						final View promo = findViewById(R.id.user_promo);
						final View printSubscriberId = findViewById(R.id.print_subscriber_id);
						final EditText printSubscriberPhone = (EditText) findViewById(R.id.print_subscriber_phone);

						if (promo != null)
							promo.setVisibility(mSelectedSubscriptionPlan.isPrintSubscription() ? View.GONE
									: View.VISIBLE);

						if (printSubscriberId != null)
							printSubscriberId.setVisibility(mSelectedSubscriptionPlan.isPrintSubscription() ? View.VISIBLE
									: View.GONE);

						if (printSubscriberPhone != null) {
							boolean showPhone = GApp.sInstance.getUserSettings().getCustom()
									.getBoolean("show_print_subscription_phone", false);
							printSubscriberPhone.setVisibility(showPhone
									&& mSelectedSubscriptionPlan.isPrintSubscription() ? View.VISIBLE : View.GONE);
							// The hint comes from the custom settings when present, otherwise from
							// the default string.
							printSubscriberPhone.setHint(GApp.sInstance
									.getUserSettings()
									.getCustom()
									.getString("print_subscription_phone_label",
											getString(R.string.print_subscriber_phone_hint)));
						}

					}
				}, 128);

			}
		};

		List<SubscriptionPlan> subscriptionPlans = mRegistrationSubscriptions
				.getSubscriptionPlans();

		// The first plan is selected before the user chooses, so the list must not be empty here.
		mSelectedSubscriptionPlan = subscriptionPlans.get(0);
		((ListView) findViewById(R.id.reg_plan_list_view)).setAdapter(new SubscriptionAdapter(this,
				subscriptionPlans, listener));
	}

	@SuppressWarnings("deprecation")
	protected void initProgressDialog() {

		// Posted to the UI thread because it is called both from task callbacks and from the
		// handler. Cancelling the dialog cancels the registration task and closes the activity,
		// and the key listener consumes only the search key.
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(RegistrationActivity.this,
						"", getString(R.string.dlg_processing), true, true, null);

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mTaskRegister != null)
							mTaskRegister.cancel(true);
						finish();
					}
				});
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Hands the framework whichever progress dialog is current.
		return mProgressDialog;
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Cleared so repeated dismiss calls do nothing.
			mProgressDialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	protected void showAlertDialog(final String msg) {
		showAlertDialog(msg, false);
	}

	/**
	 * Non-cancelable error alert; with finishPageOnClose, OK also goes to the local store.
	 */
	private void showAlertDialog(final String msg, final boolean finishPageOnClose) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				new AlertDialog.Builder(RegistrationActivity.this).setTitle(R.string.dlg_title_error).setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (finishPageOnClose)
									finished();
							}
						}).show();
			}
		});
	}

	/**
	 * Authorizes the device with the email and password stored in the mapping. For any
	 * authorization outcome, isKioskoymas shows a success alert before finishAuthorization, while
	 * other configurations call afterAuthorization. A negative checker result goes straight to the
	 * local store.
	 */
	private void afterAccountCreated() {
		DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(this)
				.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
					@Override
					public void onAuthorization(boolean isAuthorized) {
						if (GApp.sInstance.getAppConfiguration().isKioskoymas()) {
							new AlertDialog.Builder(RegistrationActivity.this)
									.setMessage(getString(R.string.dlg_success_registration)).setCancelable(false)
									.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finishAuthorization();
										}
									}).show();
						} else {
							afterAuthorization();
						}
					}
				});

		checker.setNegativeResult(new BaseChecker.OnNegativeResult() {
			@Override
			public void onNegativeResult() {
				finished();
			}
		});
		checker.authorize(mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue(), mRegistrationFieldsMapping
				.get(R.id.user_pwd).getXmlEntryValue(), GeneralInfo.getSystemModel(), GeneralInfo.getServiceName());
	}

	/**
	 * Subclass hook; by default it continues to finishAuthorization.
	 */
	protected void afterAuthorization() {
		finishAuthorization();
	}

	/**
	 * Builds a single XML element, encoding the value as element text
	 */
	private static String xmlElement(String name, Object value) {
		// The value is HTML-encoded so characters like < or & in user input cannot break the
		// request XML. For example, a value of a<b becomes a&lt;b. A null value becomes the text
		// "null" through String.valueOf.
		return String.format(XML_TAG_PATTERN, name, TextUtils.htmlEncode(String.valueOf(value)));
	}

	/**
	 * Transform the fields from registration to the xml entry
	 * 
	 * @param body
	 *            StringBuilder to build xml content
	 */
	protected void serializeRegistrationFields(StringBuilder body) {
		// Under isKioskoymas outside ES, "--" placeholders are written before the field loop for
		// the corporate id number, and for state when no state was entered. Both use the raw
		// pattern, without encoding.
		if (GApp.sInstance.getAppConfiguration().isKioskoymas()) {
			if (!mRegistrationFieldsMapping.get(R.id.payment_credit_card_country).getXmlEntryValue().split(";")[1]
					.equals("ES")) {
				// placeholders for fields used only for Spain
				body.append(String.format(XML_TAG_PATTERN, "payment_corporate_id_number", "--"));
				// if no state was entered - send a placeholder <state> tag
				if (mRegistrationFieldsMapping.get(R.id.payment_credit_card_state).getXmlEntryValue().trim().equals("")) {
					body.append(String.format(XML_TAG_PATTERN, "state", "--"));
				}
			}
		}

		// A field is written only when it has a value and an XML name and is either visible
		// anywhere in the content view or force-set. Payment fields are left out when a plan is
		// selected and billing is skipped.
		for (Integer key : mRegistrationFieldsMapping.keySet()) {

			RegistrationFieldData regField = mRegistrationFieldsMapping.get(key);
			String fieldValue = regField.getXmlEntryValue();
			if (fieldValue == null || regField.getXmlEntryName() == null
					|| regField.getXmlEntryName().length() == 0
					|| !(mValidator.isFieldVisible(regField.getId(), findViewById(android.R.id.content)) || regField
							.isForceSet()))
				continue;

			if (mSelectedSubscriptionPlan == null || !isSkipBillingInfo()
					|| !mRegistrationFieldsMapping.get(key).isPaymentField()) {
				body.append(xmlElement(regField.getXmlEntryName(), fieldValue));
			}

		}

	}

	/**
	 * Asynchronously registers the user
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, String> {
		/**
		 * True for a promo lookup; onPostExecute then reads the promo results instead of treating
		 * the status as a registration result.
		 */
		protected boolean mCheckPromoCode;
		/**
		 * Filled from productItem elements; it stays null when the response has none.
		 */
		protected ArrayList<RegistrationPromoCodeProduct> mPromocodeSubscriptions;
		/**
		 * A Boolean left null when the response has no free flag, which onPostExecute treats
		 * differently from false.
		 */
		protected Boolean mIsPromoCodeFreeSubscription;

		public RegistrationTask(boolean checkPromoCode) {
			mCheckPromoCode = checkPromoCode;
		}

		@Override
		protected void onPreExecute() {
			initProgressDialog();
		}

		/**
		 * Background operation
		 */
		@Override
		protected String doInBackground(Void... params) {
			// Holder that lets the parser callback set the status from inside the anonymous
			// listener.
			final NDWrapper<String> status = new NDWrapper<String>();
			HttpRequestHelper helper = new HttpRequestHelper("register-account");
			// This request is sent without appended authentication info.
			helper.setAppendAuthInfo(false);
			StringBuilder body = new StringBuilder();
			// product-id is the plan id, else the "product-id" extra, else the controller's bundle
			// subscription, else the literal "_".
			if (mSelectedSubscriptionPlan != null) {
				body.append(xmlElement("product-id", mSelectedSubscriptionPlan.getId()));
			}
			else {
				String productId;
				Bundle bundle = getIntent().getExtras();
				if (bundle != null && bundle.getString("product-id") != null) {
					productId = bundle.getString("product-id");
				}
				else {
					productId = mController.getBudnlesSubscription();

					if (Extensions.isNullOrEmpty(productId)) {
						productId = "_";
					}
				}

				body.append(xmlElement("product-id", productId));
			}

			serializeRegistrationFields(body);

			if (mPrintSubscriptionValidationKey != null) {
				body.append(xmlElement("validation-key", mPrintSubscriptionValidationKey));
			}

			body.append(xmlElement("device-username", GeneralInfo.getDeviceUserName()));
			body.append(xmlElement("carrier-id", GeneralInfo.getNetworkOperatorName()));
			body.append(xmlElement("client-number", GeneralInfo.getClientNumber()));
			body.append(xmlElement("activation-number", Service.getActive().getActivationNumber()));

			if (mCheckPromoCode) {
				body.append(String.format(XML_TAG_PATTERN, "check-promocode", "1"));
			}

			if (mSelectedPromoCodeProduct != null) {
				body.append(xmlElement("selected-promocode-product-id",
						mSelectedPromoCodeProduct.getId()));
			}
			// Every element is wrapped in one root, e.g.
			// <authentication><product-id>…</product-id>…</authentication>.
			helper.setRequestBody(String.format(XML_TAG_PATTERN, "authentication", body.toString()));
			// Parser listeners are registered before sendRequest because they fill the fields
			// while the response is parsed.
			helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					status.value = body;
				}
			});

			helper.getResponseElement().getChild("is-promo-code-subscription-free")
					.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							// Only the exact text "1" counts as free; any other value gives false.
							mIsPromoCodeFreeSubscription = body.equals("1");
						}
					});

			helper.getResponseElement().getChild("productItem")
					.setStartElementListener(new StartElementListener() {
						@Override
						public void start(Attributes attributes) {
							if (mPromocodeSubscriptions == null)
								mPromocodeSubscriptions = new ArrayList<RegistrationPromoCodeProduct>();

							mPromocodeSubscriptions.add(new RegistrationPromoCodeProduct(attributes.getValue("id"),
									attributes.getValue("name"), attributes.getValue("type"), attributes
											.getValue("price"), attributes.getValue("discount"), attributes
											.getValue("adjusted-price")));
						}
					});

			try {
				// On failure, the exception message becomes the task result, which onPostExecute
				// then handles like an error status.
				helper.sendRequest();
			} catch (Exception e) {
				e.printStackTrace();
				dismissProgressDialog();

				return e.getMessage();

			}

			return status.value;
		}

		/**
		 * Checks result
		 */
		@Override
		protected void onPostExecute(String result) {
			// Results arriving after the activity started closing are ignored; an empty result
			// becomes a generic error string.
			if (isFinishing()) {
				return;
			}
			if (TextUtils.isEmpty(result)) {
				result = "cannot create subscription";
			}

			if (!mCheckPromoCode) {
				// The prefix check ignores case, so both "OK" and "ok: created" count as success.
				if (result.toLowerCase().startsWith("ok")) {
					afterAccountCreated();
				} else {
					// want to process print_subscription error separately
					if (result.equals(ERROR_CANNOT_CREATE_PRINT_SUBSCRIBER)) {
						runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(RegistrationActivity.this)
										.setTitle(R.string.attention)
										.setMessage(R.string.error_cannot_create_sub)
										.setCancelable(false)
										.setPositiveButton(getString(R.string.btn_ok),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
														afterAccountCreated();
													}
												}).show();
							}
						});
					} else {
						dismissProgressDialog();
						showAlertDialog(LocalizationHelper.sHelper.localize(getResources(), result));
					}
				}
			} else {
				// For a lookup, the free flag wins: true marks the code free, and either value
				// advances. Otherwise one returned product is taken at once, several open a
				// chooser, and none shows the wrong-code error and focuses the promo field.
				dismissProgressDialog();
				if (mIsPromoCodeFreeSubscription != null) {
					if (mIsPromoCodeFreeSubscription) {
						mFreePromoCode = true;
						nextPage();
					} else {
						nextPage();
					}
				} else if (mPromocodeSubscriptions != null) {

					if (mPromocodeSubscriptions.size() == 1) {
						nextPromoCodeStep(mPromocodeSubscriptions.get(0));
					} else {
						// Cleared so no earlier choice is sent if the chooser is dismissed without
						// a pick.
						mSelectedPromoCodeProduct = null;
						ListAdapter adapter = new PromoCodeBundleAdapter(mPromocodeSubscriptions);
						AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
						builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								nextPromoCodeStep(mPromocodeSubscriptions.get(which));
								dialog.dismiss();
							}
						});
						builder.setTitle(getString(R.string.pref_subscriptions));
						builder.show();
					}
				} else {
					showAlertDialog(getString(R.string.error_wrong_promo_code));
					findViewById(R.id.user_promo).requestFocus();
				}
			}
		}

	}

	/**
	 * Commas become dots before parsing, so "0,00" parses as 0.0 and marks the code free. An
	 * unparseable price stays -1 and counts as paid; in both cases the wizard advances with the
	 * product stored.
	 */
	private void nextPromoCodeStep(RegistrationPromoCodeProduct registrationPromoCodeProduct) {
		final String adjustedPrice = registrationPromoCodeProduct.getAdjustedPrice().replace(',', '.');
		Double price = -1.;
		try {
			price = Double.parseDouble(adjustedPrice);
		} catch (Exception e) {
			Log.d("RegistrationActivity :: ", "incorrect price format");
		}

		mSelectedPromoCodeProduct = registrationPromoCodeProduct;
		if (price == 0.) {
			mFreePromoCode = true;
			nextPage();
		} else {
			nextPage();
		}

	}

	/**
	 * Class-task to load allowed credit card types
	 * 
	 */
	protected class LoadAllowedCreditCardsTask extends AsyncTask<Void, Void, Void> {
		private boolean mFailed;

		@Override
		protected void onPreExecute() {
			// Reset on each run so one earlier failure does not stick.
			mFailed = false;
			initProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Assigned on the background thread; read only after onPostExecute.
				mAllowedCreditCards = PRRequests.getAllowedCreditCards();
			} catch (Exception e) {
				mFailed = true;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
			// On failure the buttons stay hidden and mIsCreditCardsLoaded stays false, so the load
			// is tried again on the next initPage of a card page.
			if (!mFailed) {
				afterCreditCardsLoaded();
			} else {
				showAlertDialog(getString(R.string.error_invalid_response));
			}
		}
	}

	protected void finishAuthorization() {
		GApp.PurchaseBundleHistory history = GApp.sInstance.getPurchaseBundleHistory();

		// A saved bundle purchase is posted only when no promo product was chosen. Results come
		// back through mHandler, and the saved history is cleared after posting. In every other
		// case the wizard goes to the local store.
		if (history != null && mSelectedPromoCodeProduct == null) {
			PurchaseBundleAsyncTask postPurchaseBundleAsyncTask = new PurchaseBundleAsyncTask(
					mHandler, history.mBundle, history.mCids, history.mSelectedCid,
					history.mPromoCode);
			postPurchaseBundleAsyncTask.execute(true);

			GApp.sInstance.setPurchaseBundleHistory(null);
		}
		else {
			finished();
		}
	}

	private void confirmExit() {
		// Asks only while the activity is not already closing; Confirm closes it and Cancel leaves
		// everything as it is.
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.confirmation))
					.setMessage(R.string.exit_registration_confirmation)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}
	}
}
