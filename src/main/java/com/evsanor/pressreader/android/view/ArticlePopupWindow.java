/*
 * Shows an HTML page in a WebView inside a translucent full-screen dialog and drives it through
 * the page's TextViewAPI. Native code talks to the page with runJavaScript, which posts
 * "javascript:" URLs to the shared handler. The page talks back through the Jwindow bridge,
 * passing URLs whose "cmd" parameter picks the action. The public show methods retry every 250 ms
 * behind a progress dialog until mIsReady is set. That flag is set one second after the first
 * SetOnlineState script runs, which follows the page's "ready" command. The page's modalSet
 * command reveals the popup, and modalReset dismisses it and notifies the listener.
 */
package com.evsanor.pressreader.android.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.WhatsAppSharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

public class ArticlePopupWindow extends Dialog {

	/**
	 * Each callback is invoked from a Runnable posted to the shared handler, never directly on the
	 * bridge thread.
	 */
	public interface ArticlePopupListener{
		void onDismiss();
		void onShareClicked(Sharing.ShareService shareService);
		void onCopyClicked();
		void onListenClicked();
		void onTextViewClicked();
	}
	
	private ArticlePopupListener mListener;
	/**
	 * Set to true only by the delayed Runnable in runJavaScript(String), and nothing shown here
	 * resets it.
	 */
	private boolean mIsReady;
	
	private MyLibraryItem libraryItem;
	/**
	 * Created lazily while waiting for readiness and cleared when the page sends modalSet.
	 */
	private ProgressDialog mProgressDialog;
	private final WebView mWebView;
	
	public void setArticlePopupListener(ArticlePopupListener listener){
		mListener = listener;
	}
	
	public ArticlePopupWindow(Context context, MyLibraryItem libraryItem) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.libraryItem = libraryItem;
		setContentView(R.layout.article_popup);
		mWebView = (WebView) findViewById(R.id.webView);
		
		// The alpha byte is zero, so the page is drawn over a fully transparent background and the
		// translucent dialog theme shows through.
		mWebView.setBackgroundColor(0x00FFFFFF);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		Jwindow jwindow = new Jwindow();
		// The page reaches Jwindow.call(url) under the name "jwindow".
		mWebView.addJavascriptInterface(jwindow, "jwindow");
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		String file = new File(ResourceUrl.ARTICLE_HTML.getDirectory(),"popups.html").getAbsolutePath();
		String url = "file://" + (file.startsWith("/") ? "" : "/") + file
				+ (file.endsWith("popups.html") ? "?systemName=Android" : "");
		
		mWebView.loadUrl(url);
		// On cancel, for example from the back key, the page is told to step back through
		// TextViewAPI.Back().
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				runJavaScript("TextViewAPI.Back()");
			}
		});

	}

	public void destroy(){
		// removeJavascriptInterface exists only from API level 11, hence the SDK_INT > 10 guard;
		// loading about:blank then unloads the page.
		if (Build.VERSION.SDK_INT > 10)
			mWebView.removeJavascriptInterface("jwindow");
		mWebView.loadUrl("about:blank");
	}
	
	/**
	 * Until ready, it shows the progress dialog and calls itself again every 250 ms. Once ready,
	 * it shows the dialog and, after 500 ms, asks the page to open comment input for the article's
	 * JSON.
	 */
	public void showComments(final Article article){
		if(!mIsReady){
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showComments(article);
				}
			}, 250);
		}else{
			if(!isShowing())
				show();
			runJavaScript(String.format("TextViewAPI.ShowCommentInput(%s)", ArticleUtils.articleToJSON(article, null)), 500);
		}
	}
	
	/**
	 * Uses the same 250 ms retry. Once ready, it sends the action config first and then converts
	 * pixels to density-independent units, so x=300 at density 2.0 becomes 150. It does not call
	 * show(); the dialog appears when the page answers with modalSet.
	 */
	public void showAtLocation(final Article article, final int x, final int y){
		if(!mIsReady){
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showAtLocation(article, x, y);
				}
			}, 250);
		}else{
			updateState();
			runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ,{ x:%s, y:%s })", ArticleUtils.articleToJSON(article, null), (int)(x * 1.0f / GApp.sInstance.getResources().getDisplayMetrics().density), (int)(y * 1.0f / GApp.sInstance.getResources().getDisplayMetrics().density)));
		}
	}

	/**
	 * Sends nothing when libraryItem is null. Offline means either the app's offline mode or an
	 * offline active service, and then every copy, listen, sharing and commenting flag is 0.
	 * Printing and page viewing are always sent as 0 and text viewing as 1. Bookmarks enable and
	 * vote_disabled go out as true or false through %s, while the rest are 0 or 1.
	 */
	private void updateState(){
		if(libraryItem != null){
			
			boolean isOfflineMode = GApp.sInstance.getAppConfiguration().isOfflineMode() || (Service.getActive() != null && Service.getActive().isOffline());
			String actionsEnable = 
					String.format("TextViewAPI.ActionsConfig({config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, textViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s }})", 
									GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && !isOfflineMode && !libraryItem.isBookmarksRestricted(), 
									isOfflineMode || libraryItem.isVoteDisabled(), 
									0,
									isOfflineMode || libraryItem.isCopyArticleDisabled() ? 0 : 1, 
									isOfflineMode || !libraryItem.isRadioSupported() ? 0 : 1, 
									isOfflineMode || libraryItem.isBookmarksRestricted() ? 0 : 1,
									0,
									1,
									isOfflineMode || libraryItem.isFacebookDisabled() ? 0 : 1,
									isOfflineMode || libraryItem.isTwitterDisabled() ? 0 : 1,
									isOfflineMode || libraryItem.isArticleEmailSharingDisabled() ? 0 : 1,
									isOfflineMode || libraryItem.isInstapaperDisabled() ? 0 : 1,
									isOfflineMode || libraryItem.isEvernoteDisabled() ? 0 : 1,
									isOfflineMode || libraryItem.isCommentsDisabled() || !GApp.sInstance.getAppConfiguration().isCommentsEnabled() ? 0 : 1);
			
			runJavaScript(actionsEnable);
			
		}
		
	}
	
	/**
	 * The dialog is shown with the WebView invisible, and it becomes visible only when the page
	 * sends modalSet. The online state is refreshed without forcing a new ticket, and the hot zone
	 * check is requested after 500 ms.
	 */
	public void showHotZone(){
		if(!mIsReady){
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showHotZone();
				}
			}, 250);
		}else{
			if(!isShowing()){
				show();
				mWebView.setVisibility(View.INVISIBLE);
			}
			updateNetworkState(false);
			runJavaScript(String.format("TextViewAPI.FullCheckHotZoneDialog()"), 500);
		}
	}
	
	/**
	 * Repeated 250 ms retries reuse the one dialog instead of stacking new ones.
	 */
	private void initProgressDialog(){
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(getContext());
			mProgressDialog.setMessage(GApp.sInstance.getResources().getString(R.string.dlg_processing));
			mProgressDialog.show();
		}
	}
	
	/**
	 * The state is online only when the network is available, offline mode is off and the ticket
	 * is non-empty; every other case reports offline. The ticket is fetched on the thread pool,
	 * with force passed through to getAuthTicket, and runJavaScript posts the result back to the
	 * handler.
	 */
	private void updateNetworkState(final boolean force){
		if(NetworkConnectionChecker.isNetworkAvailable() && !(GApp.sInstance.getAppConfiguration().isOfflineMode())){
			updateState();
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					String authTicket = PRRequests.getAuthTicket(force);
					if(!TextUtils.isEmpty(authTicket))
						runJavaScript(String.format("TextViewAPI.SetOnlineState({state:'online', ticket:'%s'})", authTicket));
					else
						runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
				}
			});
		}else{
			runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
		}
	}

	/**
	 * This delayed variant never sets mIsReady, even for SetOnlineState scripts.
	 */
	private void runJavaScript(final String javascript, int delay) {
		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			Log.d(ArticlePopupWindow.class.getSimpleName(), "runJavaScript:" + javascript);
		}
		HandlerHolder.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
			}
		}, delay);
	}
	
	private void runJavaScript(final String javascript) {
		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			// the auth ticket is kept out of the log
			Log.d(ArticlePopupWindow.class.getSimpleName(), "runJavaScript:" + (javascript.contains("ticket:") ? "TextViewAPI.SetOnlineState({state:'online'})" : javascript));
		}
		// Posting keeps every WebView call on the handler's thread, so callers such as the thread
		// pool task in updateNetworkState can use this method.
		HandlerHolder.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
				// The first SetOnlineState script loaded while not ready marks the popup ready one
				// second later, which ends the 250 ms retry loops.
				if(!mIsReady && javascript.contains("SetOnlineState")){
					HandlerHolder.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mIsReady = true;
						}
					}, 1000);
				}
			}
		});
	}

	private class Jwindow {

		@android.webkit.JavascriptInterface
		public void call(String url) {
			if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
				Log.d(ArticlePopupWindow.class.getSimpleName(), "requestFromHtmlView " + url);
			}

			Hashtable<String, String> params = FileUtil.getUrlParams(url);
			// "cmd" is removed from params, so only the remaining parameters, such as "status",
			// stay in the table.
			String cmd = params.remove("cmd");

			if (cmd.equalsIgnoreCase("modalSet")) {
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mProgressDialog != null){
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if(!isShowing())
							show();
						mWebView.setVisibility(View.VISIBLE);
						
					}
				});
				
			} else if (cmd.equalsIgnoreCase("modalReset")) {
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						dismiss();
						if(mListener != null)
							mListener.onDismiss();
					}
				});
			} else if (cmd.equalsIgnoreCase("ready")) {
			
				// deviceType is "Tablet" when SCREEN_SIZE is above 3 and "Phone" otherwise; debug
				// is always 0.
				String init = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s' }",
						"Android", 
						Build.MODEL,
						GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone",
						Build.DISPLAY,
						Build.VERSION.RELEASE,
						Build.MANUFACTURER,
						0,
						GApp.sInstance.getAppConfiguration().getSmartFlowCustomCss());
				runJavaScript(String.format("TextViewAPI.Init(%s)", init));
				runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceUrl.ONLINE_SERVICES.getBaseUrl()));
				// IsDeviceAccount is 1 when there is no active service or when it was implicitly
				// activated.
				runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s})", 
						(Service.getActive() == null || Service.getActive().isImplicitlyActivated()) ? "1" : "0", 
						AppConfigurationBase.isSignalRDisabled() ? "1" : "0"));
				runJavaScript(String.format("TextViewController.changeInterfaceLanguage('%s')", Locale.getDefault().getLanguage()));
				
				// When WhatsApp sharing is enabled and the app is installed, the page is told to
				// override its "share" context menu entry with false.
				if(GApp.sInstance.getAppConfiguration().isWhatsAppEnabled() && WhatsAppSharing.isInstalled(getContext()))
					runJavaScript("TextViewAPI.contextMenuOverride('share', false);");
				
				updateState();
				// Its SetOnlineState script is what sets mIsReady after page load.
				updateNetworkState(false);
				
				
			}else if(cmd.equalsIgnoreCase("updateOnlineState")){
				// The page asked for a refresh, so the auth ticket is fetched with force set.
				updateNetworkState(true);
				
			}else if(cmd.equalsIgnoreCase("copy")){
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mListener != null)
							mListener.onCopyClicked();
					}
				});
				
			}else if(cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")){
				// "share.email" gives tryParse("email"), while a bare "share" passes null to the
				// listener.
				final Sharing.ShareService shareType = cmd.startsWith("share.") ? Sharing.ShareService.tryParse(cmd.replace("share.", "")) : null;
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mListener != null)
							mListener.onShareClicked(shareType);
					}
				});
				
			}else if(cmd.equalsIgnoreCase("listen")){
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mListener != null)
							mListener.onListenClicked();
					}
				});
				
			}else if(cmd.equalsIgnoreCase("print")){
				// printing is not handled
			}else if(cmd.equals("hotzonestatuschanged")){
				if(GApp.sInstance.getHotzoneController().getLastStatus().ordinal() != Integer.valueOf(params.get("status"))){
					
				}
				
			}else if(cmd.equalsIgnoreCase("textview")){
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						if(mListener != null)
							mListener.onTextViewClicked();
					}
				});
			}
		}
		
	}

}
