/*
 * Base for bundle list screens: each resume, unless skipped, checks the network, picks a service,
 * then checks the newspaper and bundle catalogs on a background task. Two readiness flags gate
 * postCatalogLoad, so loadBundles and the purchased-bundle refresh run on the thread pool only
 * after both catalogs are ready, and afterCatalogLoad then runs on the UI thread. Subclasses
 * supply the three hooks.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseBundleListActivity extends BaseActivity {
	
	protected Service mCurrentService;
	
	private AsyncTask<Void, Void, Boolean> mReloadTask;
	
	/**
	 * A subclass sets this to stop onResume from starting the network check and reload.
	 */
	protected boolean mSkipBundlesRefresh = false;
	/**
	 * Filled by loadBundles only while null, so later loads reuse the same list for the purchase
	 * refresh.
	 */
	protected ArrayList<Bundle> mBundlesToDisplay;
	
	private boolean mNewspaperCatalogIsReady;
	private boolean mBudnleCatalogIsReady;
	
	/**
	 * Counts retries after a missing catalog; it is reset on each resume and capped at three by
	 * reloadCatalogError.
	 */
	int mReloadCount;
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!mSkipBundlesRefresh) {
			mReloadCount = 0;
			new NetworkConnectionChecker(this).
			setPositiveResult(new BaseChecker.OnPositiveResult() {
				
				@Override
				public void onPositiveResult() {
					// selectService returns true only when it showed a picker, and the picker's
					// click starts the load itself. With a current service, or with fewer than two
					// services, the load starts here at once.
					if (mCurrentService != null || !selectService())
						reloadCatalog();
				}
			}).
			setNegativeResult(new BaseChecker.OnNegativeResult() {
				
				@Override
				public void onNegativeResult() {
				}
			}).
			check();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		final BundleCatalog budnleCatalog = BundleCatalog.get(mCurrentService);
		if (budnleCatalog != null)
			budnleCatalog.removeOnCatalogLoadedListener();
	}
	
	private void reloadCatalog() {
		// A call made while the previous task is still running does nothing.
		if(mReloadTask == null || mReloadTask.getStatus() != AsyncTask.Status.RUNNING) {
			mReloadTask = new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected void onPreExecute() {
					beforeCatalogLoad();
				}
				
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean result = false;
					// Both flags are cleared before any listener is set, so readiness left over
					// from an earlier load cannot trigger postCatalogLoad.
					mNewspaperCatalogIsReady = false;
					mBudnleCatalogIsReady = false;
					final Catalog newspaperCatalog = Catalog.getCatalog(mCurrentService);
					if (newspaperCatalog == null) 
						result = reloadCatalogError();
					else {
						// An up-to-date catalog is marked ready at once; otherwise readiness waits
						// for its loaded callback, which also removes the listener.
						if (newspaperCatalog.isCatalogNeedToBeUpdated()) {
							newspaperCatalog.setOnCatalogLoadedListener(new CatalogBase.OnCatalogLoadedListener() {
								
								@Override
								public void onCatalogLoaded() {
									newspaperCatalog.removeOnCatalogLoadedListener();
									mNewspaperCatalogIsReady = true;
									postCatalogLoad();
								}

								@Override
								public void onLatestDatesLoaded(HashMap<String, Newspaper> mE2NewspaperMap) {}
							});
						} else {
							mNewspaperCatalogIsReady = true;
							postCatalogLoad();
						}
					
						mBudnleCatalogIsReady = false;
						final BundleCatalog budnleCatalog = BundleCatalog.get(mCurrentService);
						if (budnleCatalog == null) 
							result = reloadCatalogError();
						else {
							if (budnleCatalog.isCatalogNeedToBeUpdated()) {
								budnleCatalog.setOnCatalogLoadedListener(new CatalogBase.OnCatalogLoadedListener() {
									
									@Override
									public void onCatalogLoaded() {
										budnleCatalog.removeOnCatalogLoadedListener();
										mBudnleCatalogIsReady = true;
										postCatalogLoad();
									}

									@Override
									public void onLatestDatesLoaded(HashMap<String, Newspaper> mE2NewspaperMap) {}
								});
							} else {
								mBudnleCatalogIsReady = true;	
								postCatalogLoad();
							}
							result = budnleCatalog.isEmpty() ? true : false;
						}
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
				}
			};
			mReloadTask.execute((Void)null);
		}
	}
	
	/**
	 * Always returns false, which becomes the task result; at most three retries happen between
	 * resumes.
	 */
	private boolean reloadCatalogError() {
		if (mReloadCount < 3) {
			mReloadCount++;
			reloadCatalog();
		}
		return false;
	}
	
	private void postCatalogLoad() {
		// Each catalog's ready path calls this. If the newspaper catalog becomes ready first,
		// nothing happens; the work is scheduled by the call that finds the bundle flag set as
		// well.
		if (mNewspaperCatalogIsReady && mBudnleCatalogIsReady)
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				
				@Override
				public void run() {
					
					if(mBundlesToDisplay == null) {
						loadBundles();
					}
					BundleCatalog.refreshPurchasedBundles(mBundlesToDisplay);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							afterCatalogLoad();
						}
					});
				}
			});
	}
	
	protected abstract void loadBundles();
	protected abstract void beforeCatalogLoad();
	protected abstract void afterCatalogLoad();
	
	private boolean selectService() {
		boolean result = false;
		if (!isFinishing()) {
			// With zero or one service the active one is used and false is returned; with two or
			// more, the user picks from the service names.
			if (Service.getServicesCount() < 2)
				mCurrentService = Service.getActive();
			else {
				result = true;
				final String[] names = new String[Service.getServicesCount()];
				int idx = 0;
				for (Service s : Service.getServices()) {
					names[idx++] = s.getName();
				}
				
				new AlertDialog.Builder(this)
				.setTitle(R.string.authorization_select_service)
				.setItems(names, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking a service makes it active and starts the load; cancelling leaves
						// mCurrentService unchanged.
						mCurrentService = Service.get(names[which]);
						mCurrentService.setActive();
						dialog.dismiss();
						reloadCatalog();
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.show();
			}
		}
		return result;
	}
}
