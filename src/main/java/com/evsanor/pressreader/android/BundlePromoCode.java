/*
 * Lets the user validate a promo code and buy one of the bundles it unlocks, or apply the code as
 * a subscription change when it exists but unlocks no products. Validate either opens an external
 * promo URL in the browser or runs PromoCodeLookupTask. Its result shows the product list, shows
 * an error, or starts ChangeSubscriptionTask, whose listener closes the screen on success. Confirm
 * reads the selection from mAdapter, which only a lookup that returned products sets.
 * doBundlePurchase then saves the purchase for later or starts PurchaseBundleAsyncTask, and it
 * reports through mHandler.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evsanor.pressreader.android.adapters.BundlePromoCodeAdapter;
import com.evsanor.pressreader.android.controller.BaseRegistrationController;
import com.evsanor.pressreader.android.core.AsyncTaskPR;
import com.evsanor.pressreader.android.core.ChangeSubscriptionTask;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.PurchaseBundleAsyncTask;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.PromoCode;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;

public class BundlePromoCode extends BasePurchaseBundleActivity 
{
	/**
	 * True only for a large screen on API 11 or later when not embedded in a parent. It enables
	 * the extra padding and close-on-outside-touch.
	 */
	private boolean mIsSinglePageMode;
	//inputs
	private EditText mPromoCode;

	//buttons
	private Button mValidateButton;
	private Button mConfirmButton;
	private Button mCancel;
	private Button mCancel2;
	//views
	private ListView mProducts;
	private View mPromoDetails;
	private View mPromoValidateButtons;
	//adapter with the bundle products of the promo code
	private BundlePromoCodeAdapter mAdapter;
	private String mPreselectedCid;
	private BaseRegistrationController mController;
	private ChangeSubscriptionTask mChangeSubscriptionTask;
	private PurchaseBundleAsyncTask mPurchaseBundleAsyncTask;
	private PromoCodeLookupTask mPromoCodeLookupTask;
	//listener for the change subscription task started after promo validation
	private AsyncTaskPR.Listener mChangeSubscriptionListener = new AsyncTaskPR.Listener() 
	{
		@Override
		public void onPreExecute(Object sender) 
		{
			// Skipped while finishing, so no progress dialog is opened over a closing screen.
			if (isFinishing()) return;
			initProgressDialog();
		}

		@Override
		public void onPostExecute(Object result, Throwable exception, boolean isCanceled) 
		{
			dismissProgressDialog();
			// A null result counts as a failed subscription change.
			boolean isSubscriptionChanged = Boolean.TRUE.equals(result);
			if (!isSubscriptionChanged) 
			{
				String errorMsg = getString(R.string.error_change_subscription);
				showAlertDialog(errorMsg);
			} 
			else 
			{
				// A successful change ends the promo flow by closing the screen.
				finish();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bundle_promo_codes);
		// Requires SCREEN_SIZE of at least 3, Honeycomb (API 11) or later, and no parent activity,
		// so the tab-embedded copy never runs in this mode.
		mIsSinglePageMode = GlobalConfiguration.SCREEN_SIZE >= 3 && Build.VERSION.SDK_INT >= 11 && getParent() == null;
		setContentView(getLayout());
		// When set, the lookup lists only bundle products that include this cid.
		mPreselectedCid = getIntent().getStringExtra(BundleList.EXTRA_SELECTED_NEWSPAPER_CID);
		
		if (mIsSinglePageMode) 
		{
			// getLayout is used for the content view, so subclass layouts must contain every id
			// looked up below.
			View root = findViewById(android.R.id.content);
			root.setPadding(40, 20, 40, 20);
		}
		
		this.mController = (BaseRegistrationController) GApp.sInstance.getActivityController().getRegistrationController();
		mValidateButton = (Button)findViewById(R.id.promo_code_validate);
		mConfirmButton = (Button)findViewById(R.id.promo_code_confirm);
		mProducts = (ListView)findViewById(R.id.promo_code_products);
		mPromoCode = (EditText)findViewById(R.id.promo_code);
		mCancel = (Button)findViewById(R.id.promo_code_cancel);
		mCancel2 = (Button)findViewById(R.id.promo_code_cancel2);
		mPromoDetails = findViewById(R.id.promo_details);
		mPromoValidateButtons = findViewById(R.id.promo_validate_buttons);
		
		View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		};
		mCancel.setOnClickListener(cancelListener);
		mCancel2.setOnClickListener(cancelListener);
		mValidateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// For external purchase, the trimmed code is appended to the controller's promo
				// URL, the browser opens it and this screen closes.
				if (BundlePromoCode.this.mController.isExternalPurchase())
				{
					Intent browserIntent = new Intent("android.intent.action.VIEW", 
							Uri.parse(mController.externalPromoUrl() + 
									mPromoCode.getText().toString().trim()));
					
					startActivity(browserIntent);
					
					finish();
				}
				else
				{
					// A new task is made on each click because an AsyncTask instance can be
					// executed only once.
					mPromoCodeLookupTask = new PromoCodeLookupTask();
					mPromoCodeLookupTask.execute();	
				}				
			}
		});
		mConfirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Uses the bundle and cids selected in mAdapter, which exists only after a lookup
				// returned products.
				String promoCode = mPromoCode.getText().toString().trim();
				doBundlePurchase(mAdapter.getSelectedBundleId(), mAdapter.getSelectedCids(), promoCode);
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Outside touches close the screen only in single-page mode.
		if (mIsSinglePageMode && UIUtils.isTouchOutsideDialog(getWindow(), ev)) {
			finish();
		}
		
		return super.dispatchTouchEvent(ev);
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (mChangeSubscriptionTask != null) 
		{
			// Interrupts a pending subscription change when the screen is destroyed.
			mChangeSubscriptionTask.cancel(true);
		}
		mChangeSubscriptionTask = null;
	}  
	
	/**
	 * asynch task for getting promo code info
	 */
	private class PromoCodeLookupTask extends AsyncTask<Void, Void, PromoCode>
	{
		@Override
		protected void onPreExecute()
		{
			initProgressDialog();
		}
		@Override
		protected PromoCode doInBackground(Void... params)
		{
			// Trimmed the same way as on confirm and in the external URL, so every path sends the
			// same text.
			String promoCode = mPromoCode.getText().toString().trim();
			return PRRequests.checkPromoCode(promoCode);
		}
		
		@Override
		protected void onPostExecute(PromoCode result)
		{
			// Results that arrive after the activity began finishing are dropped.
			if (isFinishing()) return;
			dismissProgressDialog();
			ArrayList<RegistrationPromoCodeProduct> products = result.getSubscriptions();
			// There are three outcomes: products to choose from, an unknown code, or a known code
			// without products.
			if (products.size() > 0)
			{
				//if a cid is preselected, only bundles containing it are listed,
				//otherwise all bundles are listed
				boolean isCidPreselected = mPreselectedCid != null;
				
				ArrayList<RegistrationPromoCodeProduct> bundleProducts = new ArrayList<RegistrationPromoCodeProduct>();
				for (RegistrationPromoCodeProduct product: products)
				{
					// Only products of type 2 are listed. With a preselected cid X, a product
					// whose flexible cids are [X, Y] is kept and one with only [Y] is dropped.
					if (product.getType() == 2)
					{
						if (!isCidPreselected)
						{
							bundleProducts.add(product);
						}
						else if (product.getFlexibleCids().contains(mPreselectedCid))
						{
							//bundle product fits our cid.
							bundleProducts.add(product);
						}
					}
				}
				//list the matching bundle products
				mAdapter = new BundlePromoCodeAdapter(bundleProducts);
				mProducts.setAdapter(mAdapter);
				
				// Swaps validation for the product details and locks the field, so confirm buys
				// with the code that was validated.
				mPromoValidateButtons.setVisibility(View.GONE);
				mPromoDetails.setVisibility(View.VISIBLE);
				mPromoCode.setEnabled(false);            
			}
			else if (!result.isExists())
			{
				showAlertDialog(getString(R.string.error_wrong_promo_code));
			}
			else
			{
				// no products but the promo code exists, so change the subscription with it
				mChangeSubscriptionTask = new ChangeSubscriptionTask("", mPromoCode.getText().toString().trim(),
						false, "", "");
				mChangeSubscriptionTask.setListener(mChangeSubscriptionListener);
				mChangeSubscriptionTask.execute();
			}
		}
		
	}
	@Override
	protected void startRegistration()
	{
		// Registration is delegated to the shared controller, with this activity as the context.
		mController.startRegistration(BundlePromoCode.this);
	}

      /**
       * The dialog cannot be cancelled, so the user has to press OK to dismiss it.
       */
      protected void showAlertDialog(String msg) 
      {
        new AlertDialog.Builder(this)
            .setTitle(R.string.dlg_title_error)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }
	/**
	 * Subclasses override this to supply their own layout. onCreate inflates it before looking up
	 * views.
	 */
	protected int getLayout(){
		return R.layout.bundle_promo_code;
	}
	
	protected void doBundlePurchase(String bundleId, 
			ArrayList<Pair<String, Date>> cids, String promoCode) {
		// Without an explicitly activated service nothing is sent. The bundle, cids, first cid (or
		// an empty string) and code are saved on GApp, handler message 6 is sent, and the method
		// returns.
		Service service = Service.getActive();
		if (service == null || !service.isExplicitlyActivated()) {
			GApp.PurchaseBundleHistory purchaseBundleHistory = new GApp.PurchaseBundleHistory();
			purchaseBundleHistory.mBundle = bundleId;
			purchaseBundleHistory.mCids = cids;
			purchaseBundleHistory.mSelectedCid = (cids.size() > 0) ? cids.get(0).first : "";
			purchaseBundleHistory.mPromoCode = promoCode;
			
			GApp.sInstance.setPurchaseBundleHistory(purchaseBundleHistory);
			mHandler.sendEmptyMessage(6);
			return;
		}
		// The first pair's cid is treated as the selected one, or an empty string if there are
		// none.
		String selectedCid = cids != null && cids.size() > 0 ? cids.get(0).first : "";
		mPurchaseBundleAsyncTask = new PurchaseBundleAsyncTask(mHandler, bundleId, cids, selectedCid, promoCode);
		mPurchaseBundleAsyncTask.execute(true);

		// Message 17 carries the selected bundle's adjusted price to the handler.
		Message message = mHandler.obtainMessage(17);
      message.obj = mAdapter.getSelectedBundle().getAdjustedPrice();
		mHandler.sendMessage(message);
	}

}
