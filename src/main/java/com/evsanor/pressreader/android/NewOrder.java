/*
 * Shows the order screen for one newspaper title. It reads the title id, and optionally a
 * preselected issue date, from the launching intent. It then loads subscription, favorite,
 * supplement, issue-date, advertisement and hotzone data on a background task before binding the
 * calendar, checkboxes and buttons. onCreate binds what it can at once, FetchDataTask calls
 * fetchData off the UI thread and then updateViews, and onConfigurationChanged repeats that
 * binding after swapping the layout. mResult is the shared order state that the listeners edit and
 * that confirmOrder hands to the order helper or uses to open an issue already in the library.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.RecentItem;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.hotzone.HotzoneInfo;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.settings.Subscription;
import com.evsanor.pressreader.android.view.CalendarView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses can replace the layout through setContentView, add setup through beforeCreate, and
 * change what happens after a completed purchase through finishPurchase.
 */
public class NewOrder extends BaseIapActivity {
	/**
	 * Title id taken from the intent extras or from the spcontentid query parameter; it stays null
	 * if neither supplies it.
	 */
	protected String mCid;
	/**
	 * Filled by fetchData on the background thread and read on the UI thread only after
	 * onPostExecute.
	 */
	protected List<Date> mIssueDates;
	protected List<AdvertisementItem> mAdvertisementList;
	protected Newspaper mTitle;
	/**
	 * Calendar state saved across a configuration change; the next updateViews that can call
	 * setData consumes it and clears it.
	 */
	protected CalendarView.State mState;
	protected CalendarView mCalendarView;
	protected Button mOrderBtnOk;
	/**
	 * The order being built on screen; every listener edits it and confirmOrder passes it to the
	 * order helper.
	 */
	protected OrderHelper.Result mResult = new OrderHelper.Result();
	protected HotzoneInfo mHotZoneInfo;
	/**
	 * Display density, used to turn the fixed 8dp favorites padding into pixels.
	 */
	protected float mScale;
	protected final ImageLoaderManager ilm = new ImageLoaderManager();

	@Override
	public void startActivity(Intent intent) {
		// Inside a tab group, the child is started through the parent so it stays within the tab;
		// otherwise the normal start is used.
		Activity parent = getParent();
		if (parent != null && parent instanceof PRTabActivity) {
			TabGroupActivity acitvity = (TabGroupActivity) parent;
			acitvity.startChildActivity(intent.getComponent().getClassName(),
					intent);
		} else {
			super.startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either of these result codes, from any request, starts the order again; confirmOrder
		// ignores the call while an order is still in progress.
		switch (resultCode) {
		case 11:
		case 1005:
			confirmOrder();
			break;
		}
		
		// Request 10011 also confirms the order when it returns RESULT_OK or result 1002.
		if (requestCode == 10011 && (resultCode == Activity.RESULT_OK || resultCode == 1002)) {
			confirmOrder();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hook for subclasses that runs before the layout is set.
		beforeCreate();
		setContentView();
		mScale = getResources().getDisplayMetrics().density;
		mOrderBtnOk = (Button) findViewById(R.id.order_btn_ok);
		this.mCalendarView = (CalendarView) findViewById(R.id.calendarView);
		// Extras take precedence; the data URI is read only when the intent has no extras at all.
		if (getIntent().getExtras() != null) {
			mCid = getIntent().getExtras().getString("new_order_cid");
			if (getIntent().getExtras().containsKey("new_order_date")){
				try {
					// A preselected date must be in yyyy-MM-dd form. On a parse failure the stack
					// trace is printed and the date stays unset, so onPostExecute later picks the
					// first issue date.
					mResult.setSelectedDate(new SimpleDateFormat("yyyy-MM-dd").parse(getIntent().getExtras().getString("new_order_date")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// Defaults to true, so date selection stays enabled unless the caller passes false.
			mCalendarView.setSelectDateEnabled(getIntent().getExtras().getBoolean("calendar_enabled", true));
		} else if (getIntent().getData() != null) {
			mCid = getIntent().getData().getQueryParameter("spcontentid"); 
		}
		mResult.setCid(mCid);
		// If the active service has no matching title, the screen closes at once and no data is
		// fetched.
		mTitle = Newspaper.getNewspaper(Service.getActive().getId(), mCid);
		if (mTitle == null) {
			finish();
		} else {
			// This first pass binds what is already known; the full binding with listeners happens
			// in updateViews after FetchDataTask succeeds.
			updateView();
			setTitle(mTitle.getTitle());

			new FetchDataTask().execute();
		}
	}

	protected void beforeCreate() {
	}

	protected void setContentView() {
		setContentView(R.layout.order);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dropped on pause so it is not left attached; clearing the field makes
		// later dismiss calls do nothing.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	public void onCheckboxClicked(View v) {

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// State is read before the layout is replaced, because setContentView creates a new
		// CalendarView that would start blank.
		mState = (mCalendarView == null) ? null : mCalendarView.getState();
		setContentView();
		// The new layout has none of the old listeners, so every binding is redone.
		updateViews();
	}
	
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			// Dismissing is skipped while finishing, but the field is still cleared.
			if (mProgressDialog.isShowing()  && !isFinishing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	/**
	 * Re-finds each view and reattaches listeners, so it can run again after any setContentView.
	 * mOrderBtnOk is refreshed by updateView before its listener is set below.
	 */
	protected void updateViews() {		
		mCalendarView = (CalendarView) findViewById(R.id.calendarView);
		final ImageView mThumbnailView = (ImageView) findViewById(R.id.order_thumbnail);
		mCalendarView.setListener(new CalendarView.Listener() {
			@Override
			public void onDateSelected(Date date) {
				// Selecting a date updates the order, reloads the cover thumbnail with its
				// spinner, and switches the OK button between download and open.
				if (mResult != null) {
					mResult.setSelectedDate(date);
				}
				
				if (mResult != null && mThumbnailView != null) {
					loadThumbnail(mThumbnailView);
					View spinner = findViewById(R.id.localstore_thumbnail_spinner);
					if (spinner != null) {
						spinner.setVisibility(View.VISIBLE);
					}
				}
				updateButtons();
			}
		});
		// The calendar is filled only once a date and the issue list both exist; until then mState
		// is kept for a later call.
		if (mResult != null && mResult.getSelectedDate() != null && mIssueDates != null) {
			mCalendarView.setData(mResult.getSelectedDate(), mIssueDates, mState);
			// Cleared so an old saved state is not applied again on a later rebind.
			mState = null;
		}
		
		if (mResult != null && mThumbnailView != null) {
			loadThumbnail(mThumbnailView);
			View spinner = findViewById(R.id.localstore_thumbnail_spinner);
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
			}					
		}		

		updateView();

		WebView adView = (WebView) findViewById(R.id.order_advertisement);
		// Only the first advertisement is shown.
		if (adView != null && mAdvertisementList != null && mAdvertisementList.size() > 0) {
			adView.setVisibility(View.VISIBLE);
			adView.loadUrl(mAdvertisementList.get(0).getUrl());
		}

		findViewById(R.id.order_btn_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});

		mOrderBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmOrder();
			}
		});

		((CheckBox)findViewById(R.id.order_cb_subscribe)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Skips the change made by the error handler below when it reverts the box.
				if (mRevertingCheck) {
					return;
				}
				// The flag is set before the request and restored in onError if the request fails.
				mResult.setSubscription(isChecked);

				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", NewOrder.this.getString(R.string.dlg_processing), true, true, null);
				mProgressDialog.setCanceledOnTouchOutside(false);
				Subscription.manageSubscriptions(mResult.getCid(), mResult.isIncludeSupplements(), false, mResult.isSubscription(), mResult.isIncludeSupplements(), new Subscription.OnSubscriptionProcessedListener() {
					@Override
					public void onSubscriptionProcessed() {
						dismissProgressDialog();
					}

					@Override
					public void onError(String message) {
						dismissProgressDialog();
						mResult.setSubscription(!isChecked);
						// Calling setChecked here fires this listener again with the reverted
						// value; the flag makes that call return without a request.
						mRevertingCheck = true;
						buttonView.setChecked(!isChecked);
						mRevertingCheck = false;
						GApp.sInstance.getUserNotification().showAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();							
					}
				});
			}
		});
		
		((CheckBox)findViewById(R.id.order_cb_include_supplements)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				if (mRevertingCheck) {
					return;
				}
				mResult.setIncludeSupplements(isChecked);

				// Without a subscription, the choice is only stored in mResult; with one, the
				// subscription request is sent as well.
				if (mResult.isSubscription()) {
					mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", NewOrder.this.getString(R.string.dlg_processing), true, true, null);
					mProgressDialog.setCanceledOnTouchOutside(false);
					Subscription.manageSubscriptions(mResult.getCid(), !mResult.isIncludeSupplements(), true, true, mResult.isIncludeSupplements(), new Subscription.OnSubscriptionProcessedListener() {
						@Override
						public void onSubscriptionProcessed() {
							dismissProgressDialog();
						}

						@Override
						public void onError(String message) {
							dismissProgressDialog();
							// Same guard as the subscribe box. Here the box is reverted before
							// mResult, the opposite order to the subscribe handler, with the same
							// end state.
							mRevertingCheck = true;
							buttonView.setChecked(!isChecked);
							mRevertingCheck = false;
							mResult.setIncludeSupplements(!isChecked);
							GApp.sInstance.getUserNotification().showAlertDialog(NewOrder.this, getString(R.string.error_dialog_title), message).show();							
						}
					});
				}
			}
		});		

		((CheckBox)findViewById(R.id.star)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The local flag changes at once; the server call runs on the thread pool so
				// network work stays off the UI thread.
				mResult.setIsFavorite(isChecked);
				if (!TextUtils.isEmpty(mResult.getCid())) {
					GApp.sInstance.getThreadPool().execute(new Runnable() {
						@Override
						public void run() {
							try {
								// A removal is written to the local database before the request.
								// An addition is written only when the response carries a cid,
								// through the listener below.
								if (!isChecked) {
									GApp.sInstance.getNewspaperDbAdapter().updateFavorite(mResult.getCid(), isChecked);
								}

								// The body is an XML fragment; for example, cid ABC checked gives
								// <CID>ABC</CID><add-favorites>1</add-favorites>.
								String request = "<CID>" + mResult.getCid() + "</CID>" 
										+ "<add-favorites>" + (isChecked ? "1" : "0") + "</add-favorites>";
								HttpRequestHelper helper = new HttpRequestHelper("manage-favorites");
								helper.setRequestBody(request);
								helper.getResponseElement().getChild("cid").setEndTextElementListener(new EndTextElementListener() {								
									@Override
									public void end(String arg0) {
										GApp.sInstance.getNewspaperDbAdapter().updateFavorite(arg0, true);
									}
								});
								helper.sendRequest();
							} catch (Exception e) {
								// Failures are only logged; the checkbox and mResult keep the new
								// value.
								e.printStackTrace();
							}
						}
					});
				}
			}
		});

		updateButtons();
	}

	protected void loadThumbnail(ImageView mThumbnailView) {
		ilm.loadThumbnail(mThumbnailView, mTitle, mResult.getSelectedDate(), false, GlobalConfiguration.PRELOAD_THUMBNAIL_WIDTH, true);
	}

	protected void updateButtons() {
		// Defaults to download, and switches to open when the library already holds this issue as
		// an item that is not an advice entry.
		mOrderBtnOk.setText(R.string.btn_download);
		if (mResult != null && mResult.getSelectedDate() != null) {
			MyLibraryItem result = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(), mResult.getSelectedDate());
			if (result != null && !result.isAdvice()) {
				mOrderBtnOk.setText(R.string.menu_issue_open);
			}
		}
	}

	private void updateHotZoneInfo() {
		// The logo HTML is shown only while the hotzone controller last reported Active; otherwise
		// the view is hidden.
		WebView wv = (WebView) findViewById(R.id.hotozone_logo);
		if (wv != null) {
			if (mHotZoneInfo != null && !TextUtils.isEmpty(mHotZoneInfo.logo) && GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active) {
				wv.loadData(mHotZoneInfo.logo, "text/html", "UTF-8");
				wv.setVisibility(View.VISIBLE);
			} else {
				wv.setVisibility(View.GONE);
			}
		}			
	}

	/**
	 * Runs on FetchDataTask's background thread, so it reaches views only through runOnUiThread.
	 */
	protected void fetchData() throws Exception {
		mResult.setSubscription(Subscription.getByCid(mResult.getCid()) != null);
		mResult.setIsFavorite(mTitle.isFavorite());
		// Include-supplements starts true and is ANDed with each supplement's subscription, so it
		// stays true only if every supplement is subscribed. For example, three supplements with
		// the second one unsubscribed ends false.
		if (mTitle.getSupplementsCount() > 0) {
			mResult.setSupplements(new ArrayList<OrderHelper.Result>());
			mResult.setIncludeSupplements(true);
			List<Newspaper> supplements = mTitle.getSupplements();
			for (Newspaper s : supplements) {
				OrderHelper.Result r = new OrderHelper.Result();
				r.setCid(s.getCid());
				// Each supplement gets its own latest issue date; confirmOrder later records it in
				// recents only if that date equals the main selected date.
				r.setSelectedDate(s.latestIssueDate);
				mResult.getSupplements().add(r);
				mResult.setIncludeSupplements(mResult.isIncludeSupplements() && Subscription.getByCid(r.getCid()) != null);
			}
		}

		this.mIssueDates = PRRequests.getIssueDates(mResult.getCid());
		if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled()) {
			mAdvertisementList = PRRequests.getOrderAdvertisement(mCid);
		}
		if (GApp.sInstance.getAppConfiguration().isHotzoneEnabled()) {
			mHotZoneInfo = GApp.sInstance.getHotzoneController().getHotZoneInfo(Service.getActive());
			if (!NewOrder.this.isFinishing()) {
				// The hotzone view must be updated on the UI thread, and only while the activity
				// is not finishing.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateHotZoneInfo();
					}
				});	
			}
		}			
	}
	
	/**
	 * Left padding of the favorites box from the layout, captured once so repeated updateView
	 * calls do not keep adding to it. For example, 10px at density 2 always gives 26px.
	 */
	Integer favoritesBoxPadding = null;
	
	protected void updateView() {
		// Views may already be gone while finishing.
		if (isFinishing()) {
			return;
		}

		mCalendarView.updateView();
		// Re-found because the layout may have been replaced since onCreate.
		mOrderBtnOk = (Button) findViewById(R.id.order_btn_ok);

		final CheckBox favoritesBox = ((CheckBox) findViewById(R.id.star));

		if (favoritesBoxPadding == null) {
			favoritesBoxPadding = favoritesBox.getPaddingLeft();
		}

		favoritesBox.setPadding(favoritesBoxPadding + (int) (8 * mScale), favoritesBox.getPaddingTop(), favoritesBox.getPaddingRight(), favoritesBox.getPaddingBottom());
		favoritesBox.setChecked(mResult.isFavorite());

		if(!GApp.sInstance.getAppConfiguration().isShowFavorites()){
			findViewById(R.id.star).setVisibility(View.GONE);
		}

		((CheckBox)findViewById(R.id.order_cb_subscribe)).setChecked(mResult.isSubscription());

		// The supplements box is made visible only for titles with supplements; it is never hidden
		// again here.
		if (mTitle.getSupplementsCount() > 0) {
			findViewById(R.id.order_cb_include_supplements).setVisibility(View.VISIBLE);
			((CheckBox)findViewById(R.id.order_cb_include_supplements)).setChecked(mResult.isIncludeSupplements());
		}		

		updateHotZoneInfo();
		updateButtons();
	}

	/**
	 * Set for the whole order flow and cleared only in onOrderComplete, so repeated taps or
	 * results do not start a second order.
	 */
	private boolean mProcessing;
	private boolean mRevertingCheck;
	/**
	 * Shared by FetchDataTask and the subscription handlers; whichever shows a dialog replaces the
	 * field.
	 */
	private volatile Dialog mProgressDialog;
	
	protected void confirmOrder() {
		if (mProcessing || isFinishing()) {
			return;
		}

		mProcessing = true;
		// A library item that is not an advice entry means the issue can be opened directly
		// instead of ordered.
		MyLibraryItem result = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(), mResult.getSelectedDate());
		if (result == null || result.isAdvice()) {
			final OrderHelper orderHelper = GApp.sInstance.getAccountController().createOrderHelper(mResult, this, new OrderHelper.OnOrderCompleteListener() {								
				@Override
				public void onOrderComplete(boolean successfully) {
					mProcessing = false;
					if (successfully && mResult != null) {
						SimpleDateFormat ddf = new SimpleDateFormat("yyyyMMdd", Locale.US); 
						GApp.sInstance.getAnalyticsTracker().pageView(String.format("/pressreader/store/order/%s", mTitle.getTitle()));
						
						// Adding to recent items 
						RecentItem ri = new RecentItem();
						// The issue id is the cid followed by the date as yyyyMMdd in the US
						// locale.
						String mainIssueId = mResult.getCid() + ddf.format(mResult.getSelectedDate());
						ri.setIssueId(mainIssueId);
						ri.setCID(mResult.getCid());
						// True only when supplements are included and the supplement list is
						// non-empty.
						ri.setOrderWithSupplements(!mResult.isIncludeSupplements() || mResult.getSupplements() == null || mResult.getSupplements().size() <= 0 ? false : true);
						ri.setOrderDate(new Date()); 
						RecentItemsDbAdapter.insert(ri);
						
						if (mResult.getSupplements() != null && mResult.getSupplements().size() > 0) {
							for (OrderHelper.Result res : mResult.getSupplements()) {
								if (res.getSelectedDate() != null) {
									// compareTo needs an exact match down to the millisecond, so a
									// supplement with a different date is not recorded.
									if (res.getSelectedDate().compareTo(mResult.getSelectedDate()) == 0) {
										RecentItem ri1 = new RecentItem();
										ri1.setIssueId(res.getCid() + ddf.format(res.getSelectedDate()));
										ri1.setCID(res.getCid());
										ri1.setOrderWithSupplements(false);
										ri1.setParentIssueId(mainIssueId);
										ri1.setOrderDate(new Date());
										RecentItemsDbAdapter.insert(ri1);
									}
								} 
							}
						}
						RecentItemsDbAdapter.trimHitory(10);
						finishPurchase();
					}
				}	
			}, new OrderHelper.OnAuthorizationListener() {
				@Override
				public void onRegister() {
					// Registration uses the regional parent cid if it is set, otherwise the parent
					// cid when it differs from the title's own, otherwise the title's cid.
					Newspaper tilte = Newspaper.getNewspaper(Service.getActive().getId(), mResult.getCid());
					String cid = tilte.getCid();
					if (tilte.getRegionalParentCid()!= null) {
						cid = tilte.getRegionalParentCid();
					} else if (!tilte.getParentCid().equals(tilte.getCid())) {
						cid = tilte.getParentCid();
					}
					Authorization.register(NewOrder.this, cid, mResult.getSelectedDate());					
				}
				
				@Override
				public void onAuthorize() {
					startActivity(GApp.sInstance.getPageController().getAuthorization());
				}
			});
			orderHelper.confirmOrder();
		} else {
			// The issue is already owned, so it is marked current and the reader opens instead of
			// an order starting.
			setResult(Activity.RESULT_OK);
			result.setAsCurrent();

			Intent intent = GApp.sInstance.getPageController().getNewspaperView();
			startActivity(intent);
			finish();
		}
	}

	protected void finishPurchase() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Shows a blocking progress dialog, runs fetchData off the UI thread, and then either binds
	 * the views or offers retry and cancel.
	 */
	public class FetchDataTask extends AsyncTask<Void, Void, Boolean> {		
		@Override
		protected void onPreExecute() {
			if (!isFinishing()) {
				mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(NewOrder.this, "", NewOrder.this.getString(R.string.dlg_processing), true, true, null);
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Cancelling the progress dialog leaves the whole screen with RESULT_CANCELED.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						setResult(Activity.RESULT_CANCELED);
						NewOrder.this.finish();
					}
				});
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
						// Consumes the search key so it cannot act behind the dialog; other keys
						// behave normally.
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... use) {
			// Returns false early when finishing, and onPostExecute then ignores the result.
			if (isFinishing()) {
				return false;
			}

			try {
				fetchData();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (isFinishing()) {
				return;
			}
			
			dismissProgressDialog();
			if (success) {
				// With no preselected date, the first entry of the issue list becomes the
				// selection.
				if (mResult.getSelectedDate() == null && !mIssueDates.isEmpty()) {
					mResult.setSelectedDate(mIssueDates.get(0));
				}

				updateViews();
			} else {				
				// Guards both buttons so only the first click acts.
				final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
				new AlertDialog.Builder(NewOrder.this).setTitle(R.string.error_dialog_title).setMessage(R.string.error_contacting_server)
					.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							if (!flag.value) {
								flag.value = true;
								if (!isFinishing()) {
									dialog.dismiss();
									new FetchDataTask().execute();
								}
							}						
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							if (!flag.value) {
								flag.value = true;
								if (!isFinishing()) {
									dialog.dismiss();
									setResult(Activity.RESULT_CANCELED);
									NewOrder.this.finish();
								}
							}						
						}
					}).show();
			}
		}
	}
}
