/*
 * Shows an advanced-search form in a translucent dialog whose content is a local HTML page in a
 * WebView, and hands the chosen parameters to the search controller. Native code drives the page
 * by posting javascript: URLs to the shared handler, and the page calls back through the object
 * exposed as jwindow. The page's ready command triggers initialisation and an online-state update,
 * and a delayed flag marks the page ready once that state has been sent. showSearch polls that
 * flag every 250 ms, then sets the search text and opens the form. The page's startSearch reply
 * merges its JSON into the shared SearchParams before the controller is called.
 */
package com.evsanor.pressreader.android.search;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdvanced extends Dialog {
	private final WebView mWebView;
	private ProgressDialog mProgressDialog;

	private final SearchController controller;
	/**
	 * One params object reused across searches: showSearch sets its text, and startSearch extends
	 * it with JSON from the page before it goes to the controller.
	 */
	private final SearchDbAdapter.SearchParams searchParams;
	
	public SearchAdvanced(SearchController controller, Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.controller = controller;
	
		searchParams = new SearchDbAdapter.SearchParams();
		
		setContentView(R.layout.article_popup);
		mWebView = (WebView) findViewById(R.id.webView);
		// Alpha is zero, so the translucent dialog theme shows through behind the page.
		mWebView.setBackgroundColor(0x00ffffff);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		Jwindow jwindow = new Jwindow();
		// WebView calls these interface methods on its own background thread, so any UI work they
		// do is posted to the handler.
		mWebView.addJavascriptInterface(jwindow, "jwindow");
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		
		String path = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "popups.html").getAbsolutePath();		
		String file = "file://" + ((path.startsWith("/")) ? "" : "/") + path + (path.endsWith("popups.html") ? "?systemName=Android" : "");
		mWebView.loadUrl(file);		
		
		// On cancel, the page is told to go back through its own API.
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				runJavaScript("TextViewAPI.Back()");
			}
		});
	}

	public void showSearch(final String searchTerm) {
		// Until the page is ready, a progress dialog is shown once and the call retries every 250
		// ms; the page's modalSet command closes that progress dialog.
		if (!mIsReady) {
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {
					showSearch(searchTerm);
				}
			}, 250);
		} else {
			searchParams.setText(searchTerm);
			if (!isShowing()) {
				show();
			}
			// Sent after 500 ms, with searchParams.toString() inserted verbatim as the script
			// argument.
			runJavaScript(String.format("TextViewAPI.ShowAdvSearchDialog(%s)", searchParams.toString()), 500);
		}
	}

	private void initProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.setMessage(GApp.sInstance.getResources().getString(R.string.dlg_processing));
			mProgressDialog.show();
		}
	}

	/**
	 * Set to true 1 s after the first SetOnlineState script is loaded; nothing in this class sets
	 * it back to false.
	 */
	private boolean mIsReady;

	/**
	 * This delayed variant logs the script unmasked and never touches mIsReady.
	 */
	private void runJavaScript(final String javascript, int delay) {

		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			Log.d(SearchAdvanced.class.getSimpleName(), "runJavaScript:" + javascript);
		}

		HandlerHolder.getHandler().postDelayed(new Runnable() {
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
			}

		}, delay);
	}

	private void runJavaScript(final String javascript) {
		
		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			// The auth ticket is masked in the log, e.g. ticket:'abc' is logged as ticket:'***'.
			Log.d(SearchAdvanced.class.getSimpleName(), "runJavaScript:" + javascript.replaceAll("ticket:'[^']*'", "ticket:'***'"));
		}
		
		// Posted to the shared handler, so callers on the thread pool or the interface thread
		// don't load the URL themselves.
		HandlerHolder.getHandler().post(new Runnable() {
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
				// the page counts as ready a moment after its first online state update
				if (!mIsReady && javascript.contains("SetOnlineState")) {
					HandlerHolder.getHandler().postDelayed(new Runnable() {	
						public void run() {
							mIsReady = true;
						}
					}, 1000);
				}
			}
		});
	}
	
	private static String toJsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	private void updateNetworkState(boolean force) {
		// With no network or with offline mode on, offline is reported at once; otherwise the
		// ticket is fetched on the thread pool, and an empty ticket also reports offline.
		if (!NetworkConnectionChecker.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode()) {
			runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
		} else {
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				public void run() {
					String ticket = PRRequests.getAuthTicket();
					if (!TextUtils.isEmpty(ticket)) {
						runJavaScript(String.format("TextViewAPI.SetOnlineState({state:'online', ticket:'%s'})", ticket));
					} else {
						runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
					}
				}
			});
		}
	}

	private class Jwindow {
		@android.webkit.JavascriptInterface
		public void call(String param) {
			
			if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
				Log.d(SearchAdvanced.class.getSimpleName(), "requestFromHtmlView " + param);
			}

			Hashtable<String, String> query = FileUtil.getUrlParams(param);
			// Removing cmd leaves only the command's arguments in query; commands not matched
			// below are ignored.
			String cmd = query.remove("cmd");
			if (cmd.equalsIgnoreCase("modalSet")) {

				// Closes the loading progress dialog and shows this dialog if it is hidden.
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if (!isShowing()) {
							show();
						}
					}
				});

			} else if (cmd.equalsIgnoreCase("modalReset")) {
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						dismiss();
					}
				});
			}  else if (cmd.equalsIgnoreCase("ready")) {
				
				// deviceType is Tablet when SCREEN_SIZE exceeds 3 (4 gives Tablet, 3 gives Phone);
				// debug is always sent as 0.
				String ss = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s',  applycss:'%s' }", 
						"Android", Build.MODEL, GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone", Build.DISPLAY,
						Build.VERSION.RELEASE, Build.MANUFACTURER, 0,
						GApp.sInstance.getAppConfiguration().getSmartFlowCustomCss());
				runJavaScript(String.format("TextViewAPI.Init(%s)", ss));
				runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceUrl.ONLINE_SERVICES.getBaseUrl()));
				
				// IsDeviceAccount is 1 when there is no active service or it was implicitly
				// activated; noEventStream is 1 when SignalR is disabled.
				runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s})", 
						(Service.getActive() == null || Service.getActive().isImplicitlyActivated()) ? "1" : "0",
						AppConfigurationBase.isSignalRDisabled() ? "1" : "0"));
				
				// Sending the online state is what eventually sets mIsReady, which lets a pending
				// showSearch proceed.
				updateNetworkState(false);
			
			} else if (cmd.equalsIgnoreCase("updateOnlineState")) {
				updateNetworkState(true);
			} else if (cmd.equalsIgnoreCase("startSearch")) {
				// Asks the page for the data waiting under these tokens and hands it back to
				// startSearch below; a missing tokens value is sent as the string null.
				runJavaScript("jwindow.startSearch(TextViewAPI.getWaitingData(" + toJsString(String.valueOf(query.get("tokens"))) + "))");
			}
		}

		@android.webkit.JavascriptInterface
		public void startSearch(String value) {
			// Invalid JSON is only printed, and the search still runs with the params unchanged.
			try {
				JSONObject jo = new JSONObject(value);
				searchParams.extend(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs on the JavaScript interface thread, not on the handler.
			controller.searchArticle(searchParams);
		}
	}
}
