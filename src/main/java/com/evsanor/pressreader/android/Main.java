/*
 * Splash activity that picks an authorization checker, runs it on each resume, waits until the
 * resource downloader reports everything fetched, and then opens the next screen and finishes.
 * With SSO enabled the next screen is the library. Otherwise device authorization decides: the
 * start activity may open straight from the authorization callback, or after an optional timed
 * splash advertisement. The flags mPaused, mWelcomeStarted and errorDisplayed, plus one pending
 * runnable, guard against navigating twice, navigating while paused, or re-checking while an error
 * dialog is open. Download failures and connection errors show a Retry/Cancel dialog; Retry
 * re-runs the check.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.controller.RegistrationController;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSOAuthorizationChecker;
import com.evsanor.pressreader.android.view.TrialController;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class Main extends BaseActivity implements ResourceUrlDownloader.ResourceUrlDownloaderListener, TrialController.TrialListener {

	/**
	 * Request code for the authorization screen; any result other than RESULT_OK for it finishes
	 * this activity.
	 */
	private static final int ACTIVITY_CODE_AUTHORIZATION = 100;
	/**
	 * Values of the "tab" intent extra read in onNewIntent.
	 */
	public static final int ACTIVITY_MY_LIBRARY = 0;
    public static final int ACTIVITY_STORE = 1;
    public static final int ACTIVITY_SETTINGS = 2;

	private ProgressBar progressBar;
	private boolean errorDisplayed;
	/**
	 * Navigation step waiting for downloads; onResourceDownloaded runs it at most once, and
	 * retries, errors and destroy discard it.
	 */
	private Runnable resourcesDownloadedRunnable;
	private boolean mPaused;
	private BaseChecker mChecker;
	private ImageView mSplash;
	private AdvertisementItem mSplashAdvertisementItem;
	/**
	 * Set only after the advertisement request has been started.
	 */
	private boolean mIsAdvertisementEnabled;
	/**
	 * Created only when the advertisement request is started, so a null latch means there is
	 * nothing to wait for.
	 */
	private CountDownLatch mSyncLatch;
	private AsyncTask<Void, Void, Void> mSearchOfflineServerTask;
	private WebView mAdvertisementWebView;
	/**
	 * Set once the authorization callback has launched the start activity, so the positive-result
	 * path must not navigate again.
	 */
	private boolean mWelcomeStarted;
	/**
	 * Server URL from a deep link, or null; when present it is passed to the device authorization
	 * checker.
	 */
	private String serverUrlParam;
	private RegistrationController mController;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main);
    	this.mController = (RegistrationController)GApp.sInstance.getActivityController().getRegistrationController();
    	this.serverUrlParam = getServerUrlParam();
    	
    	progressBar = (ProgressBar) findViewById(R.id.progressBar);
    	mSplash = (ImageView) findViewById(R.id.splash_screen);
    	mAdvertisementWebView = (WebView) findViewById(R.id.advertisement_web_view);

    	if (!GApp.sInstance.getAppConfiguration().isShowSplashScreen()) {
	    	mSplash.setVisibility(View.GONE);
	    	findViewById(R.id.progress_bar_no_splash).setVisibility(View.VISIBLE);
    	}
    	
    	if (mAdvertisementWebView != null) {
    		mAdvertisementWebView.setWebViewClient(new WebViewClient() {
    			// Returning false keeps advertisement links loading inside the WebView.
    			public boolean shouldOverrideUrlLoading(WebView view, String url) {
    				return false;
    			};
    		});
    	}
    	
    	// The checker only runs later, from onResume through invokeRunner.
    	initChecker();
    }
    
    protected boolean beforeInitChecker() {
    	return true;
    }
    
	private void initChecker() {
    	if (SSOAccount.isEnabled()) {
    		mChecker = new SSOAuthorizationChecker(this);
    		mChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {
				@Override
				public void onPositiveResult() {
					downloadResources(new Runnable() {
						public void run() {
							// Skips navigation if the activity is paused or another path already
							// opened a screen.
							if (!mPaused && !mWelcomeStarted) {
								startChildActivity(GApp.sInstance.getPageController().getMyLibrary());
								Main.this.finish();
								afterDeviceRegistration();
							}
						}
					});
				}
    		});
    		mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
				
				@Override
				public void onNegativeResult() {
					retryCancel();
				}
			});
    	} else {
    		initDeviceAuthorizationChecker();
    	}
	}
	
	private String getServerUrlParam() {
		if ("true".equalsIgnoreCase(GApp.sInstance.getString(R.string.allow_change_server_url))) {
			if (Intent.ACTION_VIEW.equals(getIntent().getAction())
					&& "pressreader".equalsIgnoreCase(getIntent().getScheme())) {
				Uri uri = getIntent().getData();
				getIntent().setData(null);
				if (uri != null) {
					String value = uri.getQueryParameter("server");
					
					// A missing parameter becomes "" so the calls below cannot throw on null.
					value = TextUtils.isEmpty(value) ? "" : value;
					value = value.toLowerCase().trim();
					
					if (!TextUtils.isEmpty(value) && 
							(value.startsWith("http://") || value.startsWith("https://"))) {
						return value;
					}
				}
			}
		}
		return null;
	}
    
    private void createOffLineDialog() {
	}
    
    @Override
	public void onDestroy() {
		// Detaches from the shared downloader so its callbacks no longer reach this destroyed
		// activity.
		GApp.sInstance.getResourceUrlDownloader().listener = null;
		this.resourcesDownloadedRunnable = null;
		if (mSearchOfflineServerTask != null) {
			mSearchOfflineServerTask.cancel(true);
			mSearchOfflineServerTask = null;
		}
		mChecker.destroy();
		super.onDestroy();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reloads the splash image so the resource chosen for the new configuration is shown.
		mSplash.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.splash_screen)));
    }

    @Override
	protected void onResume() {
		super.onResume();
		GApp.sInstance.getTrialController().addListener(this);
		mPaused = false;
		// Every resume re-runs the check, including a return from the authorization screen.
		invokeRunner();
    }

	/**
	 * Re-registers as the downloader listener and drops any stale pending step before checking.
	 * While an error dialog is showing, no check starts, so repeated network events cannot stack
	 * dialogs.
	 */
	private void invokeRunner() {
		this.resourcesDownloadedRunnable = null;
		GApp.sInstance.getResourceUrlDownloader().listener = this;
		if (!this.errorDisplayed) {
			progressBar.setVisibility(View.VISIBLE);
			mChecker.check();
		}
	}
	
	private void initDeviceAuthorizationChecker() {
		mChecker = new DeviceAuthorizationChecker(this, false) {
			@Override
			public void cancel() {
				// Finishes before delegating to the base cancel, so cancelling leaves this screen.
				Main.this.finish();
				super.cancel();
			}

			@Override
			protected void onAuthorizationRedirect(String serverUrl) {
				Intent intent = GApp.sInstance.getPageController().getAuthorization();
				intent.putExtra("SERVER_URL", serverUrl);
				Main.this.startActivityForResult(intent, ACTIVITY_CODE_AUTHORIZATION);
			}
		};
		// A deep-link server URL overrides the checker's server and turns on its service-info
		// check.
		if (!TextUtils.isEmpty(this.serverUrlParam)) {
			((DeviceAuthorizationChecker)mChecker).setServerUrl(this.serverUrlParam);
			((DeviceAuthorizationChecker)mChecker).setCheckServiceInfo(true);
		}
		mChecker.setOnDialogDisplayed(new BaseChecker.OnDialogDisplayed() {
			@Override
			public void onDialogDisplayed() {
				progressBar.setVisibility(View.GONE);
				createOffLineDialog();
			}
		});
		((DeviceAuthorizationChecker) mChecker).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
			@Override
			public void onAuthorization(final boolean isAuthorized) {
				// The advertisement is fetched in parallel with resource downloads, only when
				// enabled in configuration and the network is up.
				if (GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled() && NetworkConnectionChecker.isNetworkAvailable()) {
					mIsAdvertisementEnabled = true;
					mSyncLatch = new CountDownLatch(1);
					GApp.sInstance.getThreadPool().execute(new Runnable() {
						public void run() {
							try {
								List<AdvertisementItem> list = PRRequests.getSplashScreenAdvertisement();
								if (list.size() > 0) {
									// Only the first returned advertisement is used; an empty list
									// leaves the field null and the splash skips the ad.
									mSplashAdvertisementItem = list.get(0);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// always release the waiting splash logic, even if the request failed
								mSyncLatch.countDown();
							}
						}
					});
				}
				downloadResources(new Runnable() {
					public void run() {
						// On a non-Smart-Edition build, an authorized device goes straight to the
						// start activity. mWelcomeStarted then stops the positive-result path from
						// also navigating.
						if (!GeneralInfo.isSmartEdition() && !mPaused && isAuthorized) {
							mWelcomeStarted = true;
							RegistrationController controller =
									(RegistrationController) GApp.sInstance.getActivityController().getRegistrationController();
							startChildActivity(controller.getStartActivity());
							finish();
							afterDeviceRegistration();
						}
					}
				});
			}
		}).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				downloadResources(new Runnable() {
					public void run() {
						if (!mPaused && !mWelcomeStarted) {
							// Copied to a local so the pool thread waits on the latch that existed
							// when this step ran.
							final CountDownLatch syncLatch = mSyncLatch;
							GApp.sInstance.getThreadPool().execute(new Runnable() {
							public void run() {
							try {
								if (syncLatch != null) {
									// Waiting happens on a pool thread, not the UI thread, so a
									// slow advertisement request doesn't freeze the UI.
									syncLatch.await();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							runOnUiThread(new Runnable() {
							public void run() {
							// Re-checked after the wait because the state may have changed while
							// blocked.
							if (mPaused || mWelcomeStarted || isFinishing()) {
								return;
							}
							if (mIsAdvertisementEnabled && mSplashAdvertisementItem != null &&
									mAdvertisementWebView != null) {
								mAdvertisementWebView.setVisibility(View.VISIBLE);
								mSplash.setVisibility(View.GONE);
								progressBar.setVisibility(View.GONE);
								mAdvertisementWebView.loadUrl(mSplashAdvertisementItem.getUrl());
								// After the advertisement's duration, gotoApp is posted back to
								// the UI thread via the WebView unless the activity is finishing.
								TimerTask timerTask = new TimerTask() {
									public void run() {
										if (!isFinishing()) {
											mAdvertisementWebView.post(new Runnable() {
												public void run() {
													gotoApp();
												}
											});
										}
									}
								};
								Timer timer = new Timer();
								// Duration is converted with Extensions.tryParse, with 0 as the
								// fallback argument, then multiplied by 1000 for the millisecond
								// delay; "5" gives 5000 ms.
								timer.schedule(timerTask, Extensions.tryParse(mSplashAdvertisementItem.getDuration(), 0) * 1000);
							} else {
								gotoApp();
							}
							}
							});
							}
							});
						}
					}
				});
			}
		}).setNegativeResult(new BaseChecker.OnNegativeResult() {
			@Override
			public void onNegativeResult() {
				Main.this.finish();
			}
		}).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required, GApp.sInstance.getAppConfiguration().getAppName()));
	}
    
	/**
	 * Finishes only when not hosted in a PRTabActivity; inside tabs the new screen is started
	 * within the same group.
	 */
	private void gotoApp() {
		RegistrationController controller =
				(RegistrationController) GApp.sInstance.getActivityController().getRegistrationController();
	    startChildActivity(controller.getStartActivity());
		Activity parent = getParent();
		if (parent == null || !(parent instanceof PRTabActivity)) {
			this.finish();
		}
		afterDeviceRegistration();
	}
	
    /**
     * Runs the step at once if everything is already downloaded; otherwise stores it for
     * onResourceDownloaded. Either way, a download and a settings-config fetch are started.
     */
    private void downloadResources(Runnable runnable) {

		this.resourcesDownloadedRunnable = null;
		if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)) {
			this.resourcesDownloadedRunnable = runnable;
		} else if (runnable != null) {
    		runnable.run();
    	}
		GApp.sInstance.getResourceUrlDownloader().download(true);
		GApp.sInstance.getResourceUrlDownloader().downloadSettingsConfig();
		
	}

	protected void onPause() {
		super.onPause();
		GApp.sInstance.getTrialController().removeListener(this);
		// Pending navigation checks this flag and is skipped while paused.
		mPaused = true;
	};
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// -1 means the extra is absent. ACTIVITY_STORE opens the local store, then every tab value
    	// also opens the library and finishes this screen.
    	if (intent.getIntExtra("tab", -1) != -1) {
        	switch(intent.getIntExtra("tab", -1))
        	{
        		case ACTIVITY_STORE:
        			startChildActivity(GApp.sInstance.getPageController().getLocalStore());
        			break;
        		case ACTIVITY_MY_LIBRARY:
        		default:
        			break;
        	}
        	
            startChildActivity(GApp.sInstance.getPageController().getMyLibrary());
            finish();
    	}
    }

	/**
	 * A callback may arrive off the UI thread, so the work is posted there. If downloads are still
	 * incomplete, the retry dialog is shown; otherwise the pending step runs once and is cleared.
	 */
	public void onResourceDownloaded() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)) {
					retryCancel();
				} else if (resourcesDownloadedRunnable != null) {
					resourcesDownloadedRunnable.run();
					resourcesDownloadedRunnable = null;
				}
			}
		});
	}

	public void onError(final String message) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Drops any pending navigation so a later success callback cannot move on while
				// the error is shown.
				resourcesDownloadedRunnable = null;
				progressBar.setVisibility(View.GONE);
				if (!isFinishing()) {
					errorDisplayed = true;
					AlertDialog dialog = new AlertDialog.Builder(Main.this)
					
					.setMessage(message)
					
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							errorDisplayed = false;
							Main.this.finish();
						};
					})
					.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							errorDisplayed = false;
							dialog.dismiss();
							invokeRunner();
						};
					})
					.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							errorDisplayed = false;
							dialog.dismiss();
							Main.this.finish();
						};
					}).create();
					// The dismiss listener resets errorDisplayed on every close path, so
					// invokeRunner can check again.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							errorDisplayed = false;
						}
					});
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Same dialog as onError, but with the generic connection-error text; Retry re-runs the check,
	 * Cancel or back finishes.
	 */
	private void retryCancel() {
		this.resourcesDownloadedRunnable = null;
		progressBar.setVisibility(View.GONE);
		
		if (!isFinishing()) {
			errorDisplayed = true;
			AlertDialog dialog = new AlertDialog.Builder(Main.this)
			
			.setMessage(GApp.sInstance.getString(R.string.error_connection))
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					errorDisplayed = false;
					Main.this.finish();
				};
			})
			.setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					errorDisplayed = false;
					dialog.dismiss();
					invokeRunner();
				};
			})
			.setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					errorDisplayed = false;
					dialog.dismiss();
					Main.this.finish();
				};
			}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					errorDisplayed = false;
				}
			});
			dialog.show();
		}
	}

	/**
	 * Re-runs the check only when a network is available.
	 */
	public void onNetworkChanged() {
		if (NetworkConnectionChecker.isNetworkAvailable() ) {
			invokeRunner();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a successful authorization, is handed to the checker.
		if (requestCode == ACTIVITY_CODE_AUTHORIZATION && resultCode != Activity.RESULT_OK) {
			finish();
		} else {
			mChecker.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Inside a PRTabActivity the intent is started as a child of the tab group, keyed by its
	 * component class name, so the intent must name an explicit component.
	 */
	public void startChildActivity(Intent intent) {
		Activity parent = getParent();
		if (parent != null && parent instanceof PRTabActivity) {
			TabGroupActivity libraryTabActivity = (TabGroupActivity) parent;
			libraryTabActivity.startChildActivity(intent.getComponent().getClassName(), intent);
		} else {
			startActivity(intent);
		}
	}
	
	/**
	 * Called after each navigation to the next screen, passing this activity to the registration
	 * controller.
	 */
	private void afterDeviceRegistration() {
		mController.afterDeviceRegistration(this);
	}
}
