/*
 * Runs the ordering of one newspaper issue from account check to delivery or error. setIssue fills
 * the shared Result with a cid and a date. confirmOrder then loads the account status on a
 * background task, and onOrderComplete uses it to process the order at once, ask for confirmation,
 * or show subscription or trial dialogs. processOrder asks the server for the issue, and
 * onProcessOrderComplete reads the response codes to finish, confirm a paid purchase, start an
 * in-app purchase through the store listeners, or show an error. mActivity must be set before
 * confirmOrder, and mProcessing blocks a second flow from starting until most ending paths clear
 * it.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.adapters.AmazonIapProductsAdapter;
import com.evsanor.pressreader.android.controller.BaseRegistrationController;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.iap.AmazonIapListener;
import com.evsanor.pressreader.android.core.iap.AmazonIapService;
import com.evsanor.pressreader.android.core.iap.IapService;
import com.evsanor.pressreader.android.core.iap.model.IapData;
import com.evsanor.pressreader.android.core.iap.model.IapType;
import com.evsanor.pressreader.android.exceptions.IAPRequestedException;
import com.evsanor.pressreader.android.exceptions.NotValidCCException;
import com.evsanor.pressreader.android.model.IapProduct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Declared abstract, so it is used through subclasses, which can override the protected steps such
 * as onOrderComplete, processOrder and onProcessOrderComplete.
 */
public abstract class OrderHelper {

	/**
	 * The target of an order: the newspaper cid, the issue date and a set of flags. setIssue fills
	 * the cid and date, processOrder sends the cid, date and supplements flag, and
	 * updateSubscriptions reads the cid and date again to pick a bundle.
	 */
	public static class Result {
		private String mCid;
		private Date mSelectedDate;
		private boolean mIsSubscription;
        private boolean mIsFavorite;
		private boolean mIncludeSupplements;
		private List<Result> mSupplements;

		public String getCid() {
			return mCid;
		}

		public void setCid(String cid) {
			mCid = cid;
		}

		public Date getSelectedDate() {
			return mSelectedDate;
		}

		public void setSelectedDate(Date selectedDate) {
			mSelectedDate = selectedDate;
		}

		public boolean isSubscription() {
			return mIsSubscription;
		}

		public void setSubscription(boolean isSubscription) {
			mIsSubscription = isSubscription;
		}

		public boolean isIncludeSupplements() {
			return mIncludeSupplements;
		}

		public void setIncludeSupplements(boolean includeSupplements) {
			mIncludeSupplements = includeSupplements;
		}

		public boolean isFavorite() {
			return mIsFavorite;
		}

		public void setIsFavorite(boolean isFavorite) {
			mIsFavorite = isFavorite;
		}

		public List<Result> getSupplements() {
			return mSupplements;
		}

		public void setSupplements(List<Result> supplements) {
			mSupplements = supplements;
		}
	}

	protected static final String TAG = "OrderHelper";

	/**
	 * Set once by a constructor. The default constructor creates a fresh Result, while the
	 * four-argument one keeps the caller's instance, so later setIssue calls also change the
	 * caller's object.
	 */
	protected final Result mResult;
	/**
	 * Every dialog in this class is built on this activity. The default constructor leaves it
	 * null, so setActivity must be called before confirmOrder.
	 */
	protected Activity mActivity;
	protected OnOrderCompleteListener mOnOrderCompleteListener;
	protected OnAuthorizationListener mOnAuthorizationListener;
	protected boolean mForcePurchase;
	/**
	 * Guards against starting a second order. confirmOrder sets it and returns early while it is
	 * true. The ending paths clear it, and the final error dialog in onProcessOrderComplete is
	 * shown only once it is false.
	 */
	protected boolean mProcessing;
	/**
	 * Only the four-argument constructor sets this. updateSubscriptions uses it to open bundle
	 * selection.
	 */
	protected BaseRegistrationController registrationController;

	/**
	 * Receives the Google Play purchase result. A failure is turned into a localized alert, and a
	 * success re-requests the issue with the purchase SKU and token as proof.
	 */
	IabHelper.OnIabPurchaseFinishedListener mGooglePlayIapListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.w(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Resources res = GApp.sInstance.getResources();
				String errorMessage = result.getMessage();

				// The failure text is matched by substring. For example, a message containing
				// "1005" shows the canceled string, one containing "7:Item Already Owned" shows
				// the already-owned string, and any other failure shows the literal "Unknown".
				if (errorMessage.contains("1005")) {
					errorMessage = res.getString(R.string.error_iap_canceled);
				} else if (errorMessage.contains("7:Item Already Owned")) {
					errorMessage = res.getString(R.string.error_iap_already_owned);
				} else {
					errorMessage = "Unknown";
				}

				GApp.sInstance.getUserNotification()
						.showAlertDialog(mActivity, mActivity.getString(R.string.error_dialog_title), errorMessage)
						.show();
			} else {
				// This goes through the same server request as a normal order. The SKU is consumed
				// only after the server has answered.
				processOrder(new IapData(purchase.getSku(), purchase.getToken(), IapType.GOOGLE_PLAY));
			}

		}
	};

	/**
	 * Receives Amazon Appstore callbacks. Item data opens a product picker, and a purchase
	 * response, once successful, re-requests the issue with the receipt.
	 */
	private AmazonIapListener mAmazonIapListener = new AmazonIapListener() {
		@Override
		public void onDataResponse(ItemDataResponse response) {

			switch (response.getItemDataRequestStatus()) {
			case SUCCESSFUL:
				// Let the user pick one of the SKUs returned by the Amazon Appstore.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(GApp.sInstance.getString(R.string.select_product));

				ListView productList = new ListView(mActivity);
				productList.setAdapter(new AmazonIapProductsAdapter(response.getItemData()));
				builder.setView(productList);
				final Dialog dialog = builder.create();

				// The clicked row's view tag is cast to a String and used as the SKU. This relies
				// on AmazonIapProductsAdapter tagging each row that way.
				productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						dialog.dismiss();
						// The outcome arrives later through onPurchaseResponse below, not as a
						// return value.
						PurchasingManager.initiatePurchaseRequest((String) view.getTag());
					}
				});

				dialog.show();
				break;

			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Amazon has reported that one or more SKUs are unavailable for
				// purchase.
				new AlertDialog.Builder(mActivity)
						.setMessage(GApp.sInstance.getString(R.string.error_products_not_allowed)).setCancelable(true)
						.setNegativeButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).show();
				break;

			case FAILED:
				new AlertDialog.Builder(mActivity)
						.setMessage(GApp.sInstance.getString(R.string.error_iap_request_failed)).setCancelable(true)
						.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).show();
				break;

			default:
				break;
			}

		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {

			IapService service = GApp.sInstance.getIapService();
			String userId = service.getCurrentUser();
			if (!response.getUserId().equals(userId)) {
				// user changed: request purchase updates from the stored offset
				service.setCurrentUser(response.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(GApp.sInstance.getSharedPreferences(service.getCurrentUser(), 0).getString("offset",
						Offset.BEGINNING.toString())));
			}

			switch (response.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// Unlike the Google Play path, the Amazon IapData also carries the store user id.
				processOrder(new IapData(response.getReceipt().getSku(), response.getReceipt().getPurchaseToken(), response.getUserId(), IapType.AMAZON));
				break;

			case ALREADY_ENTITLED:
				new AlertDialog.Builder(mActivity).setMessage(GApp.sInstance.getString(R.string.error_product_already_entitled))
						.setCancelable(true)
						.setNegativeButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}

						}).show();
				break;

			case INVALID_SKU:
				new AlertDialog.Builder(mActivity)
						.setMessage(GApp.sInstance.getString(R.string.error_product_invalid_sku)).setCancelable(true)
						.setNegativeButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}

						}).show();
				break;

			case FAILED:
				new AlertDialog.Builder(mActivity)
						.setMessage(GApp.sInstance.getString(R.string.error_iap_request_failed)).setCancelable(true)
						.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).show();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Expects at least twelve characters: a four-character cid followed by a date written as
	 * yyyyMMdd, and anything after that is ignored. For example, "abcd20140315" gives cid "abcd"
	 * and 15 March 2014. A shorter string throws StringIndexOutOfBoundsException, and an
	 * unparseable date becomes IllegalArgumentException. SimpleDateFormat is lenient by default,
	 * so an out-of-range day such as "20140332" rolls over into the next month instead of failing.
	 */
	public void setIssue(String issue) {
		String cid = issue.substring(0, 4);
		Date issueDate;

		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			issueDate = simpleDateFormat.parse(issue.substring(4, 12));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid issue format");
		}

		mResult.setCid(cid);
		mResult.setSelectedDate(issueDate);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setOrderCompleteListener(OnOrderCompleteListener l) {
		mOnOrderCompleteListener = l;
	}

	public void setAuthorizationListener(OnAuthorizationListener l) {
		mOnAuthorizationListener = l;
	}

	/**
	 * Leaves the activity, listeners and registrationController null. They must be set through the
	 * setters before use, and registrationController has no setter here.
	 */
	public OrderHelper() {
		super();
		mResult = new Result();
	}

	/**
	 * Besides storing the arguments, it fetches the registration controller from the app's
	 * activity controller and casts it to BaseRegistrationController.
	 */
	public OrderHelper(Result result, Activity activity, OnOrderCompleteListener orderListener,
			OnAuthorizationListener authorizationListener) {
		super();
		mResult = result;
		mActivity = activity;
		mOnOrderCompleteListener = orderListener;
		mOnAuthorizationListener = authorizationListener;
		registrationController = (BaseRegistrationController) GApp.sInstance.getActivityController().getRegistrationController();
	}

	/**
	 * Starts the same flow as confirmOrder.
	 */
	public void adviseOrder(String title) {
		confirmOrder();
	}

	/**
	 * When set, a priced "result 3" response without bundle support goes straight to
	 * processAdditionalPurchase and skips the price confirmation dialog.
	 */
	public void setForcePurchase(boolean force) {
		mForcePurchase = force;
	}

	/**
	 * Does nothing while an order is running or the activity is finishing. Otherwise it shows a
	 * progress dialog and reads the account status on a background thread. Back on the UI thread
	 * it closes the progress dialog and passes the status, which may be null, to onOrderComplete.
	 */
	public void confirmOrder() {
		if (mProcessing || mActivity.isFinishing()) {
			return;
		}
		mProcessing = true;
		final Dialog dlg = GApp.sInstance.getUserNotification()
				.showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));
		new AsyncTask<Void, Void, AccountStatus>() {
			@Override
			protected AccountStatus doInBackground(Void... inputs) {
				return GApp.sInstance.getAccountController().getAccountStatus();
			}

			@Override
			protected void onPostExecute(com.evsanor.pressreader.android.core.AccountStatus result) {
				try {
					// Dismissing can throw if the activity's window is gone by the time the task
					// finishes. The error is only printed, so the flow still continues.
					dlg.dismiss();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				OrderHelper.this.onOrderComplete(result);
			};
		}.execute();
	}

	/**
	 * Chooses the next step, in this order. A null status or no active service shows a
	 * retry/cancel server-error dialog. Otherwise a free title or free app is processed directly.
	 * An implicitly activated edition outside a free trial or sponsorship may show a credits
	 * confirmation. A subscription status of 1 or bundle support processes directly. Failing all
	 * of these, either a renew dialog or an inactive-subscription dialog is shown.
	 */
	protected void onOrderComplete(final AccountStatus accountStatus) {
		boolean isFree = false;

		// A catalog newspaper found for the active service and this cid decides the first value of
		// isFree. The free-app setting below overrides it to true.
		if (Service.getActive() != null && mResult != null) {
			Newspaper d = Newspaper.getNewspaper(Service.getActive().getId(), mResult.getCid());

			if (d != null && d.isFree()) {
				isFree = true;
			} else {
				isFree = false;
			}

		}
		if (GApp.sInstance.getAppConfiguration().isFreeApp()) {
			isFree = true;
		}
		// One flag is shared by both buttons of whichever dialog is built below, so only the first
		// tap acts even if a second tap arrives before the dialog closes.
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
		if (accountStatus != null && Service.getActive() != null) {
			Service activeEdition = Service.getActive();
			if (isFree) {
				processOrder();
			} else if (activeEdition.isImplicitlyActivated() && !accountStatus.isFreeTrial() && !accountStatus.isSponsored()) {
				if (accountStatus.getRemainigCredits() > 0) {

					Integer remainingIssues = GApp.sInstance.getAppConfiguration().getImplicitActivationRemainingIssues();
					String message = GApp.sInstance.getString(R.string.subscription_plan) + "\t\t" + accountStatus.getSubscriptionPlan();

					// && binds tighter than ||, so the credits line is added when remainingIssues
					// is null, or when it is set, not -1, and at least the credit count. For
					// example, limit 5 with 3 credits shows it, 8 credits hides it, and a limit of
					// -1 always hides it.
					if ((remainingIssues != null)
							&& (remainingIssues != -1)
							&& (accountStatus.getRemainigCredits() <= remainingIssues)
							|| (remainingIssues == null)) {
						message += "\n\n" + GApp.sInstance.getString(R.string.remaining_credits) + "\t\t"
								+ GApp.sInstance.getString(R.string.remaining_credits_format, accountStatus.getRemainigCredits());
					}
					if (!mActivity.isFinishing()) {
						new AlertDialog.Builder(mActivity).setTitle(GApp.sInstance.getString(R.string.account_status))
								.setMessage(message).setCancelable(true)
								.setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirming leaves mProcessing true, because processOrder
										// is still running the order.
										if (!flag.value) {
											flag.value = true;
											dialog.dismiss();
											processOrder();
										}
									}

								}).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (!flag.value) {
											flag.value = true;
											dialog.dismiss();
											mProcessing = false;
											if (mOnOrderCompleteListener != null) {
												mOnOrderCompleteListener.onOrderComplete(false);
											}
										}
									}
								}).show();
					}
				} else {
					// With zero or fewer credits, no dialog is shown and the order goes straight
					// to the server, which then decides the outcome.
					processOrder();
				}
			} else if (accountStatus.getSubscriptionStatus() == 1 || GApp.sInstance.getAppConfiguration().isBundlesSupport()) {
				processOrder();
			} else if (GApp.sInstance.getAppConfiguration().doExpiredRedirect() && !GApp.sInstance.getAppConfiguration().isHideRegister()) {
				new AlertDialog.Builder(mActivity)
						.setTitle(mActivity.getString(R.string.error_inactive_subscription))
						.setMessage(mActivity.getString(R.string.dlg_inactive_subscription_renew))
						.setPositiveButton(mActivity.getString(R.string.renew), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								resetCheck(dialog, flag);

								AppConfigurationBase config = GApp.sInstance.getAppConfiguration();
								String webUrl = config.getUpdateSubscriptionWebUrl().trim();

								if (config.isWebRegistration()) {
									webUrl = config.getRegistrationUrl();
								}

								if (!webUrl.equals("")) {
									mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
								} else {
									Intent intent = GApp.sInstance.getPageController().getChangeSubscription();
									intent.putExtra("subscriptionName", accountStatus.getSubscriptionPlan());
									if (accountStatus.getExpirationDate() != null) {
										intent.putExtra("expirationDate", accountStatus.getExpirationDate().getTime());
									}
									mActivity.startActivity(intent);
								}
							}
						}).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!flag.value) {
									resetCheck(dialog, flag);
								}
							}
						}).show();
			} else if (!mActivity.isFinishing()) {
				new AlertDialog.Builder(mActivity)
						.setTitle(GApp.sInstance.getString(R.string.error_inactive_subscription))
						.setMessage(GApp.sInstance.getString(R.string.dlg_inactive_subscription))
						.setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!flag.value) {
									flag.value = true;
									if (!mActivity.isFinishing()) {
										dialog.dismiss();
										mProcessing = false;
										if (mOnOrderCompleteListener != null) {
											mOnOrderCompleteListener.onOrderComplete(false);
										}
									}
								}
							}
						}).show();
			}
		} else if (!mActivity.isFinishing()) {
			// Reached when the status is null or there is no active service.
			new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title).setMessage(R.string.error_contacting_server)
					.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!flag.value) {
								flag.value = true;
								if (!mActivity.isFinishing()) {
									dialog.dismiss();
									// mProcessing must be cleared before the retry, since
									// confirmOrder returns at once while it is true.
									mProcessing = false;
									confirmOrder();
								}
							}
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!flag.value) {
								flag.value = true;
								if (!mActivity.isFinishing()) {
									dialog.dismiss();
									mProcessing = false;
									if (mOnOrderCompleteListener != null) {
										mOnOrderCompleteListener.onOrderComplete(false);
									}
								}
							}
						}
					}).show();
		}
	}

	/**
	 * Ends a declined flow: marks the dialog as handled and, if the activity is still alive,
	 * dismisses the dialog, clears mProcessing and reports false.
	 */
	private void resetCheck(DialogInterface dialog, NDWrapper<Boolean> flag) {

		flag.value = true;

		if (!mActivity.isFinishing()) {
			dialog.dismiss();
			mProcessing = false;
			if (mOnOrderCompleteListener != null) {
				mOnOrderCompleteListener.onOrderComplete(false);
			}
		}
	}

	protected void processOrder() {
		processOrder(null);
	}

	/**
	 * Asks the server for the issue on a background thread, passing the purchase proof when
	 * iapData is not null. After a reply it syncs the library list and consumes the store SKU, so
	 * a request that throws leaves the purchase unconsumed. An IAPRequestedException still yields
	 * a response map plus the offered products, while any other exception yields null, which
	 * onProcessOrderComplete treats as a failure. The result is handed over only if the activity
	 * is not finishing.
	 */
	protected void processOrder(final IapData iapData) {
		final Dialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(mActivity,
				GApp.sInstance.getText(R.string.dlg_processing));

		new AsyncTask<Void, Void, HashMap<String, String>>() {
			// Written in doInBackground and read in onPostExecute. AsyncTask makes background
			// writes visible to onPostExecute, so no extra synchronization is used.
			private List<IapProduct> mIapProducts;

			@Override
			protected HashMap<String, String> doInBackground(Void... inputs) {
				HashMap<String, String> response = null;
				try {
					response = PRRequests.requestIssue(mResult.getCid(), mResult.getSelectedDate(),
							mResult.isIncludeSupplements(), iapData);

					GApp.sInstance.getMyLibraryCatalog().syncItemsList();

					// consume after response received
					IapService service = GApp.sInstance.getIapService();
					if (iapData != null && service != null) {
						service.consume(iapData.getSku());
					}

				} catch (IAPRequestedException ex) {
					mIapProducts = ex.getProductList();
					response = ex.getResponseCodes();
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}

				return response;
			}

			@Override
			protected void onPostExecute(HashMap<String, String> response) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!mActivity.isFinishing()) {
					onProcessOrderComplete(response, mIapProducts);
				}
			}

		}.execute();
	}

	/**
	 * Assumes an active service. For an implicitly activated edition it shows the end-of-trial
	 * dialog without products instead. Otherwise it shows a non-cancelable dialog, so the user
	 * must choose: confirm runs processAdditionalPurchase, and cancel clears mProcessing and
	 * reports false.
	 */
	protected void showPurchaseConfirmationRequiredDialog(final String message) {
		final boolean isTrial = Service.getActive().isImplicitlyActivated();

		if (isTrial) {
			showEndOfTrialDialog(null);
		} else {
			final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
			if (!mActivity.isFinishing()) {
				new AlertDialog.Builder(mActivity)
						.setTitle(GApp.sInstance.getString(R.string.confirmation)).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (!flag.value && !mActivity.isFinishing()) {
											flag.value = true;
											dialog.dismiss();
											processAdditionalPurchase();
										}
									}
								})
						.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (!flag.value && !mActivity.isFinishing()) {
											flag.value = true;
											dialog.dismiss();

											mProcessing = false;
											if (mOnOrderCompleteListener != null) {
												mOnOrderCompleteListener.onOrderComplete(false);
											}
										}
									}

								}).show();
			}
		}
	}
	/**
	 * Builds the end-of-trial dialog. Authorize is always offered. Register is added unless
	 * registration is hidden, and in-app purchase only when an IAP service exists and products is
	 * non-empty. Each button, and cancelling, reports false to the order listener first, then
	 * calls the matching authorization action. mProcessing is not changed here.
	 */
	private void showEndOfTrialDialog(final List<IapProduct> iapProducts) {
		if (mActivity == null) {
			Log.w(TAG, "mActivity = null, can't show EndOfTrialDialog");
			return;
		}
		final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
		// The smart-edition message is formatted with the app name twice, once for each
		// placeholder.
		String msg = GeneralInfo.isSmartEdition()
				? GApp.sInstance.getString(R.string.dlg_smart_trial_ends, GApp.sInstance.getString(R.string.app_name), GApp.sInstance.getString(R.string.app_name))
				: GApp.sInstance.getString(R.string.dlg_trial_ends);

		SpannableString s = new SpannableString(msg);
		// Linkify turns URLs, emails and phone numbers in the text into spans. They only respond
		// to taps once the movement method is set after show().
		Linkify.addLinks(s, Linkify.ALL);
		AlertDialog.Builder endTrialBuilder = new AlertDialog.Builder(mActivity)
				.setTitle(GApp.sInstance.getString(R.string.error_not_authorized_device))
				.setMessage(s)
				.setCancelable(true)
				.setNeutralButton(GApp.sInstance.getString(R.string.menu_authorize), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!flag.value) {
							flag.value = true;
							dialog.dismiss();
							if (mOnOrderCompleteListener != null) {
								mOnOrderCompleteListener.onOrderComplete(false);
							}
							if (mOnAuthorizationListener != null) {
								mOnAuthorizationListener.onAuthorize();
							}
						}
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (!flag.value) {
							flag.value = true;
							dialog.dismiss();
							if (mOnOrderCompleteListener != null) {
								mOnOrderCompleteListener.onOrderComplete(false);
							}
						}
					}
				});

		if (!GApp.sInstance.getAppConfiguration().isHideRegister()) {
			endTrialBuilder.setPositiveButton(GApp.sInstance.getString(R.string.btn_register), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!flag.value) {
						flag.value = true;
						dialog.dismiss();
						if (mOnOrderCompleteListener != null) {
							mOnOrderCompleteListener.onOrderComplete(false);
						}
						if (mOnAuthorizationListener != null) {
							mOnAuthorizationListener.onRegister();
						}
					}
				}

			});
		}
		// The button is added only when there are products to buy, so handleIapProducts below
		// never receives an empty list from this dialog.
		if (GApp.sInstance.getIapService() != null && iapProducts != null && iapProducts.size() > 0) {
			endTrialBuilder.setNegativeButton(GApp.sInstance.getString(R.string.menu_in_app_purchase), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!flag.value) {
						flag.value = true;
						dialog.dismiss();
						handleIapProducts(iapProducts);
						if (mOnOrderCompleteListener != null) {
							mOnOrderCompleteListener.onOrderComplete(false);
						}
					}
				}

			});
		}

		AlertDialog endOfTrial;
		// Any exception while showing the dialog or finding its message view is caught, so a
		// failure here ends silently.
		try {
			if (!mActivity.isFinishing()) {
				endOfTrial = endTrialBuilder.show();
				// Make the textview clickable. Must be called after show()
				((TextView) endOfTrial.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Buys an already confirmed issue. It shows progress, sends the confirmed back-issue request,
	 * and syncs the library when the request returns true. It always clears mProcessing and, if
	 * the activity is alive, reports the result.
	 */
	private void processAdditionalPurchase() {
		new AsyncTask<Void, Void, Boolean>() {
			private Dialog progressBar;
			// Starts as the generic error text and is passed into the request. Whatever it holds
			// afterwards is shown when the request returns false without throwing.
			private final NDWrapper<String> message = new NDWrapper<String>(
					GApp.sInstance.getString(R.string.error_cannot_process_purchase));
			private boolean mUpdateCCRequired;
			private Throwable error;

			@Override
			protected void onPreExecute() {
				progressBar = GApp.sInstance.getUserNotification().showProgressDialog(mActivity,
						GApp.sInstance.getText(R.string.dlg_processing));
				progressBar.show();
			}

			@Override
			protected Boolean doInBackground(Void... inputs) {
				boolean result = false;
				try {
					result = PRRequests.requestConfirmedBackIssue(mResult.getCid(), mResult.getSelectedDate(),
							message);
					if (result) {
						GApp.sInstance.getMyLibraryCatalog().syncItemsList();
					}
				} catch (NotValidCCException e) {
					result = false;
					mUpdateCCRequired = true;
					error = e;
				} catch (Throwable e) {
					result = false;
					error = e;
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progressBar.dismiss();

				mProcessing = false;

				if (!result && mActivity != null && !mActivity.isFinishing()) {
					if (error == null) {
						new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title)
								.setMessage(message.value).setPositiveButton(R.string.btn_ok, null).show();
					} else {
						// An invalid card leads to the billing-info dialog. Any other throwable
						// gets the generic contact-server message.
						if (mUpdateCCRequired) {
							updateBillingInfoDialog();
						} else {
							new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title)
									.setMessage(R.string.error_contacting_server_retry)
									.setPositiveButton(R.string.btn_ok, null).show();
						}
					}
				}

				if (mOnOrderCompleteListener != null && mActivity != null && !mActivity.isFinishing()) {
					mOnOrderCompleteListener.onOrderComplete(result);
				}
			}
		}.execute();
	}

	/**
	 * Ends the order first, clearing mProcessing and reporting false. It then offers to subscribe
	 * through a bundle.
	 */
	private void updateSubscriptions() {
		mProcessing = false;

		if (mOnOrderCompleteListener != null) {
			mOnOrderCompleteListener.onOrderComplete(false);
		}

		new AlertDialog.Builder(mActivity).setMessage(GApp.sInstance.getString(R.string.dlg_smart_not_in_subscription))
				.setTitle(GApp.sInstance.getString(R.string.account_status)).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}

				}).setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).setPositiveButton(GApp.sInstance.getString(R.string.btn_subscribe), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Picks the cid to subscribe to: the regional parent if there is one, else
						// the parent when it differs from the paper's own cid, else the paper
						// itself. For example, with no regional parent, parent "P1" and cid "C2",
						// bundle selection gets "P1". This expects the newspaper to be in the
						// catalog and its parent cid to be non-null.
						Newspaper paper = Newspaper.getNewspaper(Service.getActive().getId(), mResult.getCid());
						String cid = paper.getCid();
						if (paper.getRegionalParentCid() != null) {
							cid = paper.getRegionalParentCid();
						} else if (!paper.getParentCid().equals(paper.getCid())) {
							cid = paper.getParentCid();
						}
						registrationController.selectBundle(mActivity, cid, mResult.mSelectedDate);
					}

				}).show();
	}

	/**
	 * Reads the server reply. A null reply clears mProcessing and falls to the final error dialog.
	 * A reply that meets the IAP conditions starts a store purchase. "result" 3 means the issue
	 * must be bought or subscribed to, and 7 carries a request-access-result code. Any other
	 * result counts as success and may show one pending server alert. Paths that do not return
	 * early reach the final block, which shows the billing or error dialog.
	 */
	protected void onProcessOrderComplete(HashMap<String, String> response, List<IapProduct> iapProducts) {
		SimpleDateFormat formatter = new SimpleDateFormat(GApp.sInstance.getString(R.string.date_format_2), Locale.getDefault());
		// The text is only logged. The user sees title, which defaults to the ordering-error
		// string.
		String message = "Unable to retrieve issue";

		String issue;
		issue = "issue " + mResult.getCid();
		issue += " for " + formatter.format(mResult.getSelectedDate());

		message += " " + issue;

		boolean updateBillingInfo = false;
		String title = GApp.sInstance.getString(R.string.error_ordering_issue);
		boolean bundlesSupport = GApp.sInstance.getAppConfiguration().isBundlesSupport();
		IapService service = GApp.sInstance.getIapService();
		boolean checkResponseText = true;

		if (response == null) {
			Log.e(TAG, message);
			mProcessing = false;
		} else {
			// The listener must match the service type, because the purchase result returns
			// through it and re-enters processOrder with the proof.
			if (service != null && service.checkForIapConditions(response, iapProducts)) {
				if (service instanceof AmazonIapService) {
					service.setIapListener(mAmazonIapListener);
				} else {
					service.setIapListener(mGooglePlayIapListener);
				}
				if (Service.getActive().isImplicitlyActivated()) {
					showEndOfTrialDialog(iapProducts);
					return;
				}
				handleIapProducts(iapProducts);
				mProcessing = false;
				return;
			}

			// Expects the map to contain "result". A missing key throws here.
			if (response.get("result").equals("3")) {
				if (bundlesSupport) {
					if (Service.isUserAuthorized()) {
						updateSubscriptions();
						return;
					} else {
						showEndOfTrialDialog(null);
						return;
					}
				} else {
					// With no price the issue cannot be bought. An implicitly activated edition
					// gets the end-of-trial dialog, and otherwise mProcessing is cleared so the
					// final error dialog is shown.
					if (response.get("price") == null) {
						if (Service.getActive().isImplicitlyActivated()) {
							showEndOfTrialDialog(iapProducts);
							return;
						}
						mProcessing = false;
					} else if (mForcePurchase) {
						processAdditionalPurchase();
					} else {
						// A server-formatted price is used first. Otherwise the raw price is
						// formatted with two decimals in the default locale, so "4.5" becomes
						// "4.50", or "4,50" in a locale that uses a decimal comma.
						String price = response.get("price-formatted");
						if (price == null) {
							price = String.format("%.2f", Float.parseFloat(response.get("price")));
						}
						String confirmationMessage = String.format(
								GApp.sInstance.getString(R.string.dlg_confirm_issue_purchase), price);
						showPurchaseConfirmationRequiredDialog(confirmationMessage);
					}
				}
			} else if (response.get("result").equals("7")) {
				if (Service.getActive().isImplicitlyActivated()) {
					showEndOfTrialDialog(iapProducts);
					return;
				}
				// Known codes: 102 asks for billing info, 202 with bundle support offers
				// subscriptions, and 103 asks to confirm an archived-issue price. Any other code
				// ends in an error dialog.
				String result = response.get("request-access-result");
				if (result == null) {
					Log.e(TAG, "Unable to get request-access-result for " + issue);
					mProcessing = false;
					// With no access code the order ends. Only a "SubscriptionNotValid"
					// description with bundle support leads to subscriptions; everything else goes
					// to the generic error dialog.
					String resultDescription = response.get("result-description");
					// A missing result-description does not count as SubscriptionNotValid.
					if (bundlesSupport && "SubscriptionNotValid".equals(resultDescription)) {
						updateSubscriptions();
						return;
					}
				} else {
					if (result.equals("102")) {
						String from = "Issue buying required";
						if (from.equals(response.get("result-full-description"))) {
						}
						updateBillingInfo = true;
						title = GApp.sInstance.getString(R.string.error_request_access_result_102);
						mProcessing = false;
					} else if (result.equals("202")
							&& GApp.sInstance.getAppConfiguration().isBundlesSupport()) {
						updateSubscriptions();
						return;
					} else if (result.equals("103")) {
						if (response.get("price") == null) {
							mProcessing = false;
						} else {
							String price = response.get("price-formatted");
							if (price == null) {
								price = String.format("%.2f", Float.parseFloat(response.get("price")));
							}
							String confirmationMessage = String.format(
									GApp.sInstance.getString(R.string.dlg_confirm_archived_issue_purchase), price);
							showPurchaseConfirmationRequiredDialog(confirmationMessage);
						}
					} else {
						Log.e(TAG, "Request-access-result " + result + " when retrieving " + issue);
						mProcessing = false;

						// A localized server description replaces the default title. The codes
						// listed below override it again with their own strings.
						if (response.containsKey("result-full-description")) {
							title = LocalizationHelper.sHelper.localize(GApp.sInstance.getResources(),
									response.get("result-full-description"));
						}

						if (result.equals("401")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_401);
						} else if (result.equals("410")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_410);
							checkResponseText = false;
						} else if (result.equals("411")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_411);
							checkResponseText = false;
						} else if (result.equals("420")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_420);
						} else if (result.equals("450")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_450);
						} else if (result.equals("451")) {
							title = GApp.sInstance.getString(R.string.error_request_access_result_451);
						}
					}
				}
			} else {

				// Iterates over a copy, because the matching command is removed from the shared
				// list inside the loop, which would otherwise throw
				// ConcurrentModificationException. Only the first Alert command is shown per
				// completion, and any later ones stay queued.
				List<HttpRequestHelper.NDCommand> commands = new LinkedList<HttpRequestHelper.NDCommand>(HttpRequestHelper.getCommands());
				boolean isWait = false;
				for (HttpRequestHelper.NDCommand cmd : commands) {

					if (cmd.Name == HttpRequestHelper.NDCommand.Type.Alert) {
						isWait = true;
						if (!mActivity.isFinishing()) {

							new AlertDialog.Builder(mActivity).setMessage(cmd.Data).setCancelable(true)
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											if (mOnOrderCompleteListener != null) {
												// With an alert shown, success is reported only when
												// the user closes it, and the isWait check below
												// prevents reporting it twice.
												mOnOrderCompleteListener.onOrderComplete(true);
											}
										}
									})
									.setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (mOnOrderCompleteListener != null) {
												mOnOrderCompleteListener.onOrderComplete(true);
											}
										}
									}).show();
						}
						HttpRequestHelper.getCommands().remove(cmd);
						break;
					}
				}

				if (!isWait && mOnOrderCompleteListener != null) {
					mOnOrderCompleteListener.onOrderComplete(true);
				}
				mProcessing = false;
				return;
			}
		}
		// Only paths that cleared mProcessing without returning get here: a null reply, no price,
		// a billing problem or an access error. Paths still running, such as a confirmation or
		// purchase, keep it true and skip this block.
		if (!mProcessing && !mActivity.isFinishing()) {
			if (updateBillingInfo) {
				updateBillingInfoDialog();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
						.setTitle(GApp.sInstance.getString(R.string.error_dialog_title))
						.setMessage(title)
						.setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (mOnOrderCompleteListener != null) {
											mOnOrderCompleteListener.onOrderComplete(false);
										}
									}
								});
				if (checkResponseText) {
					dialog.setTitle(mActivity.getString(R.string.error_dialog_title));
				}
				dialog.show();
			}
		}
	}

	/**
	 * Starts a store purchase. More than one product opens a chooser by name, one product is
	 * bought directly, and none shows an error. When a service exists it reports false at once,
	 * because the real purchase outcome arrives later through the store listener.
	 */
	private void handleIapProducts(List<IapProduct> iapProducts) {
		final IapService service = GApp.sInstance.getIapService();
		if (service != null) {
			if (iapProducts.size() > 1) {
				final List<IapProduct> iapProductsFinal = iapProducts;
				final String[] products = new String[iapProducts.size()];
				{
					int i = 0;
					for (final IapProduct product : iapProductsFinal) {
						products[i++] = product.getName();
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(GApp.sInstance.getResources().getString(R.string.select_product))
						.setItems(products, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int index) {
								service.purchase(mActivity, iapProductsFinal.get(index).getSku());
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else if (iapProducts.size() == 1) {
				service.purchase(mActivity, iapProducts.get(0).getSku());
			} else {
				new AlertDialog.Builder(mActivity).setTitle(GApp.sInstance.getString(R.string.error_dialog_title))
						.setMessage(GApp.sInstance.getString(R.string.error_iap_no_products)).show();
			}
			if (mOnOrderCompleteListener != null) {
				mOnOrderCompleteListener.onOrderComplete(false);
			}
		}
	}

	/**
	 * runOnUiThread runs the block immediately when already on the UI thread and posts it
	 * otherwise. The card-update screen returns to the activity's onActivityResult with request
	 * code 11.
	 */
	private void updateBillingInfoDialog() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setMessage(GApp.sInstance.getString(R.string.dlg_no_valid_cc_info)).setCancelable(true)
						.setPositiveButton(GApp.sInstance.getString(R.string.payment_update_btn), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								mActivity.startActivityForResult(GApp.sInstance.getPageController().getChangeCCInfo(),
										11);
							}

						})
						.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						}).show();
			}
		});
	}

	/**
	 * Told the order outcome. true comes only from the success branch of onProcessOrderComplete or
	 * a successful processAdditionalPurchase; every other ending reports false, sometimes before a
	 * follow-up dialog or purchase.
	 */
	public interface OnOrderCompleteListener {
		public void onOrderComplete(boolean success);
	}

	/**
	 * Called from the end-of-trial dialog after the order listener has already been told false:
	 * onAuthorize for the authorize button and onRegister for the register button.
	 */
	public interface OnAuthorizationListener {
		public void onAuthorize();

		public void onRegister();
	}
}
