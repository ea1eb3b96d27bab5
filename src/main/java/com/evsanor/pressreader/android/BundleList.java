/*
 * Lists the subscription bundles that can be bought, optionally narrowed to one newspaper and
 * issue date given as intent extras, and opens the purchase screen for a tapped bundle. The base
 * class hooks split the work: beforeCatalogLoad shows the spinner, loadBundles fills
 * mBundlesToDisplay from the catalog for the current service, and afterCatalogLoad binds that list
 * to the ListView. Purchase results return through onActivityResult and are handed to the parent
 * activity when there is one.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsanor.pressreader.android.adapters.BundleAdapter;
import com.evsanor.pressreader.android.core.utils.UIUtils;

import java.util.ArrayList;

public class BundleList extends BaseBundleListActivity {

	public static final String EXTRA_SELECTED_NEWSPAPER_CID = "extraSelectedNewspaperCid";
	public static final String EXTRA_SELECTED_ISSUE_DATE = "extraSelectedIssueDate";
	/**
	 * Reported to the caller when the purchase screen returns RESULT_OK.
	 */
	public static final int RESULT_BUNDLE_PURCHASED = 1005;
	
	private String mSelectedNewspaperCid;
	private Long mIssueDate;
	private boolean mIsRegistration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bundle_list);

		Bundle extras = getIntent().getExtras();
		boolean isExtrasPresent = extras != null;

		// Without extras the cid stays null, which makes loadBundles list every bundle rather than
		// one newspaper's; with extras but no date key, getLong yields 0.
		mSelectedNewspaperCid = isExtrasPresent ? extras.getString(EXTRA_SELECTED_NEWSPAPER_CID) : null;
		mIssueDate = isExtrasPresent ? extras.getLong(EXTRA_SELECTED_ISSUE_DATE) : null;
		// Passed on to getPurchaseBundle when a bundle is tapped.
		mIsRegistration = isExtrasPresent && extras.getBoolean(BundlePromoList.EXTRA_IS_REGISTRATION);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (UIUtils.isTouchOutsideDialog(getWindow(), ev)) {
			finish();
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so only a cancelled purchase leaves mSkipBundlesRefresh set to
		// true.
		mSkipBundlesRefresh = false;
		if (resultCode == RESULT_OK) {
			setResultCode(RESULT_BUNDLE_PURCHASED, data);
			finish();
		} else if (resultCode == 1000 || resultCode == 1003) {
			setResultCode(resultCode, data);
			finish();
		} else if (resultCode == RESULT_CANCELED) {
			mSkipBundlesRefresh = true;
		}
	}
	
	private void setResultCode(int resultCode, Intent data) {
		// When embedded as a tab, the result has to be set on the parent, because the parent's
		// result is the one its caller receives.
		if (getParent() == null) {
			setResult(resultCode, data);
		} else {
			getParent().setResult(resultCode, data);
		}
	}

	@Override
	protected void loadBundles() {
		ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle> bundles;		
		// A selected newspaper cid limits the catalog query to that newspaper's bundles.
		if (mSelectedNewspaperCid == null) {
			bundles = com.evsanor.pressreader.android.core.catalog.Bundle.getBundles(mCurrentService.getId());
		} else {
			bundles = com.evsanor.pressreader.android.core.catalog.Bundle.getNewspaperBundles(mCurrentService.getId(), mSelectedNewspaperCid);
		}
		
		// Clearing and reusing the list keeps the same instance that an already created
		// BundleAdapter holds.
		if (mBundlesToDisplay == null) {
			mBundlesToDisplay = new ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle>();
		} else {
			mBundlesToDisplay.clear();
		}
		
		// Defence for the case when bundles == null
		if (bundles == null)
		{
			bundles = new ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle>();
		}
		
		ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle> flexibleBundles = new ArrayList<com.evsanor.pressreader.android.core.catalog.Bundle>();
		// Unless the configuration shows all bundles, a bundle is kept only if it lists at least
		// one newspaper, has no iTunes product id and is flexible.
		if (GApp.sInstance.getAppConfiguration().isShowAllBundles()) {
			flexibleBundles.addAll(bundles);
		} else {
			for (com.evsanor.pressreader.android.core.catalog.Bundle bundle : bundles) {
				if (bundle.getNewspaperIds().size() == 0 || bundle.getItunesProductId() != null || !bundle.isFlexible()) continue;
				flexibleBundles.add(bundle);
			}
		}
		
		// With a chosen newspaper, single-copy bundles always pass and the rest must pass the date
		// check; for example, a bundle limited to one month is dropped for an issue dated outside
		// that month.
		if (mSelectedNewspaperCid != null) {
			for (com.evsanor.pressreader.android.core.catalog.Bundle bundle : flexibleBundles) {
				// bundles with limits must contain issue, otherwise skip
				if (bundle.isSingleCopy() || bundle.isDateInBundleLimits(mIssueDate)) {
					mBundlesToDisplay.add(bundle);
				}
			}
		} else {
			mBundlesToDisplay.addAll(flexibleBundles);
		}
	}

	@Override
	protected void beforeCatalogLoad() {
		findViewById(R.id.bundle_categories_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.bundle_list).setVisibility(View.GONE);
	}

	@Override
	protected void afterCatalogLoad() {
		findViewById(R.id.bundle_categories_loading).setVisibility(View.GONE);

		ListView bundleList = (ListView) findViewById(R.id.bundle_list);
		bundleList.setVisibility(View.VISIBLE);
		// The adapter is bound only once loadBundles has produced a list, and the click handler
		// below indexes that same list by position.
		if (mBundlesToDisplay != null) {
			bundleList.setAdapter(new BundleAdapter(this, mBundlesToDisplay));
		}
		bundleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cid and issue date are forwarded only when this activity got extras, so the
				// purchase screen applies the same filter. The answer comes back to
				// onActivityResult.
				Intent intent = GApp.sInstance.getPageController().getPurchaseBundle(mIsRegistration);
				intent.putExtra("bundleId", mBundlesToDisplay.get(position).getId());
				Bundle extras = BundleList.this.getIntent().getExtras();
				boolean isExtrasPresent = extras != null;
				if (isExtrasPresent) {
					intent.putExtra(EXTRA_SELECTED_NEWSPAPER_CID, mSelectedNewspaperCid);
					intent.putExtra(EXTRA_SELECTED_ISSUE_DATE, mIssueDate);
				}
				startActivityForResult(intent, 0);
			}
		});
	}

}
