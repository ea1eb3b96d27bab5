/*
 * Hosts an issue's article text view in a WebView and brokers every exchange between that page and
 * native code. The constructor starts a local image server backed by the PDF controller, installs
 * the "jwindow" bridge and registers a connectivity receiver. invokeStartLoad builds the page and
 * article JSON on the thread pool while the HTML file loads. The page then sends commands such as
 * "init", "ready", "gettoc" and "textviewupdate" through jwindow.call, which handleWebViewRequest
 * routes, answering with scripts posted to mHandler. Flags set along that path (mIsReady,
 * mLoadedData, mIsTextViewReady) gate later calls, and recycle stops everything.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.WhatsAppSharing;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.pageslider.PageSliderHTMLPreview;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleHtmlController {

	private static final String TAG = "ArticleHtmlController";
    /**
     * Passed to the page as screensToBuild in TextViewAPI.Parameters.
     */
    private static final int SCREENS_TO_BUILD = 2;

	private final WebView mWebView;
	private final PageSliderHTMLPreview mSliderHTMLPreview;
	private Article mArticle;
	/**
	 * Replaced by the constructor argument and changed later only by switchToMode.
	 */
	private Mode mMode = Mode.SmartFlow;
	/**
	 * Starts true, so the pause(mIsPaused) call in onWebViewPageLoaded leaves the page in its busy
	 * state until pause(false) is called.
	 */
	private boolean mIsPaused = true;
	/**
	 * Set only once onWebViewGettoc has pushed the table of contents; updatePage, setHighlight,
	 * article jumps and preview snapshots all do nothing until then.
	 */
	private boolean mLoadedData;
	/**
	 * Set together with mLoadedData; the preview timer task posts a snapshot only when both are
	 * true.
	 */
	private boolean mPostArticlesReadyNotification;
	/**
	 * Its base URL is written into every article JSON, so the page fetches images from this
	 * server.
	 */
	private HttpLocalWebServerImages mHttpLocalWebServerImages;
	private boolean mIsRecycled;
    private Listener mListener;

	/**
	 * Kept so a newer updatePage call can cancel a page jump that is still pending.
	 */
	private Runnable mUpdatePageRunnable;
    /**
     * Filled by "ftsquery" and read by "getftsresults". It is set to null before each query, so an
     * empty search text yields no results.
     */
    private List<Article> mSearchArticleList;

	/**
	 * Bound to the looper of the thread that builds the controller; every WebView call and some
	 * listener callbacks are posted through it.
	 */
	final Handler mHandler = new Handler();

	final Jwindow jwindow = new Jwindow();

    /**
     * Exposed to the page as "jwindow". Android calls these methods on its JavaScript bridge
     * thread, not on the handler's thread.
     */
    private class Jwindow {
    	
    	@android.webkit.JavascriptInterface
    	public void call(String p){
            // Entry point for page commands, which arrive encoded as a URL with a "call?" query.
            onCallInvoked(p);
        }

    	@android.webkit.JavascriptInterface
    	public void addReadingStats(String stats){
    		// Hands the raw statistics string to the reading map service as smart flow statistics,
    		// to be processed asynchronously.
    		GApp.sInstance.getReadingMapService().processStatisticsAsync(ReadingMapEntity.TYPE_SMART_FLOW, stats);
    	}

    	@android.webkit.JavascriptInterface
    	public void log(String s){
    		Log.d(TAG, s);
    	}

    	/**
    	 * The page passes back the share type text and the article JSON that it stored under a
    	 * token. The rebuilt article becomes current without a jump, and any failure is only
    	 * logged.
    	 */
    	@android.webkit.JavascriptInterface
    	public void share(String shareType, final String article){
    		try {
	            Sharing.ShareService parsedShareType = Sharing.ShareService.tryParse(shareType);
				final Article a = readArticle(article);
				if (a == null) return;
				setArticle(a, false);

				if (mListener != null)
					mListener.onShareClick(parsedShareType, a);
			} catch (final Throwable e) {
	            e.printStackTrace();
	        }

    	}

        @android.webkit.JavascriptInterface
        public void updateSearchText(final String searchText) {
            Log.d(ArticleHtmlController.this.getClass().getName(), "updateSearchText: " + searchText );
            if (mListener != null) {
                // Posted because this method runs on the bridge thread while the listener expects
                // the handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.updateSearchText(searchText);
                    }
                });
            }
        }

    	@android.webkit.JavascriptInterface
    	public void copyArticle(String data){
    		ArticleUtils.copyClipData(data);
    	}

    	/**
    	 * Called back by the page with the token data that "listen" requested; an unreadable
    	 * article is ignored.
    	 */
    	@android.webkit.JavascriptInterface
    	public void listen(String article){
    		final Article a = readArticle(article);
			if (a == null) return;
			setArticle(a, false);

    		if (mListener != null)
				mListener.onListenClick(a);
    	}
	}

	/**
	 * Search shows the full-text search view and hides the page preview; the other modes show the
	 * text view together with the preview.
	 */
	public static enum Mode {
		SmartFlow,
		Search,
		TopNews
	}

	public final MyLibraryItem mItem;
	final private Issue mLayout;
	private String mHighligh;
	/**
	 * Created only when PDF is supported and the item has a PDF; otherwise it stays null. Access
	 * to it is guarded by sPdfControllerLock.
	 */
	private PdfDocumentController mPdfController;
	private final Activity mActivity;
	/**
	 * Static, so it is shared by every controller; it serializes image extraction against release
	 * in recycle.
	 */
	private static final Object sPdfControllerLock = new Object();

	public ArticleHtmlController(WebView webview, PageSliderHTMLPreview previewImage, MyLibraryItem item, Issue layout, Mode mode) {
		mWebView = webview;
		// The WebView's context has to be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity)mWebView.getContext();
		mSliderHTMLPreview = previewImage;

		// getFile reads mPdfController and mLayout when each request arrives, not at construction,
		// so requests that arrive before the controller is assigned below see null.
		mHttpLocalWebServerImages = new HttpLocalWebServerImages(){
			@Override
			protected File getFile(String url) {
				return ArticleUtils.loadImage(mPdfController, sPdfControllerLock, mLayout, url);
			}
		};

		mHttpLocalWebServerImages.start();

		mItem = item;
		mLayout = layout;
		mMode = mode;

		// The item's own library entry is checked through the layout, so a null layout means the
		// controller is never created.
		if (GApp.sInstance.isPDFSupported() && layout != null && layout.getMyLibraryItem().hasPdf()){
			final PdfDocument document = new PdfDocument(mItem,
					GeneralInfo.getClientNumber(),
					GeneralInfo.getDeviceId(),
					mItem.ActivationPassword);
			mPdfController = new PdfDocumentController();
			mPdfController.setDocument(document);
		}

		setupWebView();

		mSliderHTMLPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onPreviewClick(false);
			}
		});

		// Runs on the thread pool because it opens the pages zip and decodes a thumbnail.
		GApp.sInstance.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				loadPreviewImage();
			}
		});

		// Registered on the application context. recycle unregisters it, so recycle must run only
		// once, because Android rejects a second unregister with IllegalArgumentException.
		mChangeNetworkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNetworkState(false);
			}
		};

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		GApp.sInstance.registerReceiver(mChangeNetworkStateReceiver, filter);
	}

	private final BroadcastReceiver mChangeNetworkStateReceiver;

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		WebSettings websettings = mWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setEnableSmoothTransition(true);
		websettings.setDomStorageEnabled(true);
		mWebView.addJavascriptInterface(jwindow, "jwindow");
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.setLongClickable(false);

		// Returning true marks the long press as handled, so the WebView's own handling never
		// runs.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
	}

	public void showTranslateMenu() {
		runJavaScript("TextViewController.ShowIssueMenu()");
	}

	public void hideAllMenus() {
		runJavaScript("TextViewController.hideAllPopupMenues()");
	}

	/**
	 * Does nothing until the data is loaded. Each call cancels the previous pending jump, so a
	 * burst of calls yields one jump to the page current when it runs, after 1000 ms with the
	 * timer or 100 ms without. The runnable clears mHandledTextViewUpdate so that the following
	 * "textviewupdate" schedules a new preview snapshot.
	 */
	public void updatePage(boolean useTimer) {
		if (!mLoadedData)
			return;

		if (mUpdatePageRunnable != null)
			mHandler.removeCallbacks(mUpdatePageRunnable);

		mUpdatePageRunnable = new Runnable() {
			@Override
			public void run() {
				mHandledTextViewUpdate = false;
				runJavaScript(String.format("TextViewController.jumptoPage(%s)",mItem.getCurrentPageNumber()));
			}
		};

		mHandler.postDelayed(mUpdatePageRunnable, useTimer ? 1000 : 100);
	}

	public void recycle() {
		// Set first, so that runJavaScript, handleWebViewRequest, setArticle and switchToMode all
		// stop (their pending retries included), and listener callbacks stop because the listener
		// is cleared below.
		mIsRecycled = true;

		GApp.sInstance.unregisterReceiver(mChangeNetworkStateReceiver);

		cancelTimer();
		mListener = null;

		if (mUpdatePageRunnable != null)
			mHandler.removeCallbacks(mUpdatePageRunnable);

		mUpdatePageRunnable = null;

		// The lock makes the release wait for any image extraction in progress and stops later
		// extractions from seeing a released controller.
		synchronized (sPdfControllerLock) {
			if (mPdfController != null){
				mPdfController.release();
				mPdfController = null;
			}
		}

		mHttpLocalWebServerImages.close();
	}


	public Article getArticle() {
		return mArticle;
	}

	private void onCallInvoked(String url) {
		// URLs without "call?" are ignored. "cmd" is removed from the map, so the map that remains
		// holds only the command's arguments.
		if (url.contains("call?")) {
			Hashtable<String, String> list = HttpLocalWebServerBase.getUrlParams(url);
			handleWebViewRequest(list.remove("cmd"), list);
		}
	}

	/**
	 * Returns a JSON array with one object per page (PageNumber, PageName, w, h, SectionName). A
	 * page whose fields fail to serialize is skipped, and without a layout the result is "[]".
	 */
	private String getPages() {
		final JSONArray array = new JSONArray();
		if (mLayout != null) {
			for (Page page : mLayout.getPages()) {
				final JSONObject object = new JSONObject();
				try {
					object.put("PageNumber", page.getNumber());
					object.put("PageName", page.getName());
					object.put("w", page.getRect().width);
					object.put("h", page.getRect().height);
					object.put("SectionName", page.getSection());

					array.put(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return array.toString();
	}

	private List<JSONObject> getDataItems() {
		return mLayout == null ? new ArrayList<JSONObject>() : getDataItems(mLayout.getFlatArticles());
	}

	/**
	 * A null or empty list gives an empty result, and articles that ArticleUtils cannot convert
	 * are dropped, so the result can be shorter than the input.
	 */
	private List<JSONObject> getDataItems(List<Article> articles) {
		final List<JSONObject> dataItems = new ArrayList<JSONObject>();

		if (articles == null || articles.isEmpty()) {
			return dataItems;
		}

		for (Article article : articles) {
			final JSONObject articleJSON = ArticleUtils.articleToJSON(article, mHttpLocalWebServerImages.getBaseUrl());
			if (articleJSON != null) {
				dataItems.add(articleJSON);
			}
		}

		return dataItems;
	}

	/**
	 * Runs on the bridge thread. Commands match without regard to case, except "readingStats",
	 * which must match exactly. When a command carries "tokens", the data stays in the page:
	 * native code asks the page to hand it back by calling
	 * jwindow.<method>(TextViewAPI.getWaitingData(token)).
	 */
	private void handleWebViewRequest(final String cmd_, final Hashtable<String, String> params) {

		if (cmd_ == null || cmd_.length() == 0)
			return;

		if (mIsRecycled)
			return;

		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			final StringBuilder b = new StringBuilder();
			for (final Map.Entry<String, String> s : params.entrySet())
				b.append(String.format(" %s = %s", s.getKey(), s.getValue()));

			Log.d(TAG,  "requestFromHtmlView " + cmd_ + " Params:" + b.toString());
		}

		if (cmd_.equalsIgnoreCase("textviewupdate")) {

			// Any "textviewupdate" marks the text view ready, which releases setArticle and
			// switchToMode calls that are waiting.
			mIsTextViewReady = true;

			// Only the first update after a reset schedules snapshots. Later ones are ignored
			// until updatePage's runnable or a setArticle page change clears the flag.
			if (mHandledTextViewUpdate){
				return;
			}

			mHandledTextViewUpdate = true;

			// Before any timer exists, a second snapshot is also scheduled about 2500 ms later
			// (2000 plus 500), in addition to the one at 500 ms.
			if (mTimer == null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						schedulePreviewLoaded(500);
					}
				}, 2000);
			}

			schedulePreviewLoaded(500);
		} else if (cmd_.equalsIgnoreCase("updateOnlineState")) {
			// Forces a fresh auth ticket instead of reusing one.
			updateNetworkState(true);

		} else if (cmd_.equalsIgnoreCase("gettoc")) {
			onWebViewGettoc();

		} else if (cmd_.equalsIgnoreCase("copy")) {
			// With "artid", the article is copied directly; with "tokens", only the first
			// comma-separated token is sent back, through jwindow.copyArticle.
			if (params.containsKey("artid")) {
				final Article a = getArticle(params.get("artid"));
				if (a != null) {
					ArticleUtils.copyClipDataArticle(a);
				}
			} else if (params.containsKey("tokens")) {
				runJavaScript("jwindow.copyArticle(TextViewAPI.getWaitingData(" + toJsString(params.get("tokens").split(",")[0]) + "))");
			}

		} else if (cmd_.equalsIgnoreCase("click")) {
			// Reported only when the single-tap zoom toggle setting is on and the page sent
			// "show".
			if (GApp.sInstance.getUserSettings().isSingleTapToggleZoom() && params.containsKey("show")) {
				final boolean show = Boolean.parseBoolean(params.get("show"));
				if (mListener != null)
					mListener.onContentClick(show);
			}
		} else if (cmd_.equalsIgnoreCase("changeMode")) {
			if (mListener != null)
				mListener.onPreviewClick(true);
		} else if (cmd_.equalsIgnoreCase("whatchdog")) {
			Log.d(TAG,  "javaScript whatchdog fired");
		} else if (cmd_.equalsIgnoreCase("log")) {
			if (params.containsKey("message"))
				Log.d(TAG,  params.get("message"));
		} else if (cmd_.equalsIgnoreCase("ready")) {
			// Enables updateNetworkState. In Search mode, the text view is also marked ready here,
			// which releases deferred setArticle and switchToMode calls.
			mIsReady = true;

			if (mMode == Mode.Search)
				mIsTextViewReady = true;

			// Sent from the thread pool, and any error is only logged, so a failure there leaves
			// the page without its configuration.
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						onWebViewPageLoaded();
					} catch (Throwable tr) {
						tr.printStackTrace();
					}
				}
			});
		} else if (cmd_.equalsIgnoreCase("jumptopageevent")) {
			if (params.containsKey("pageno")) {
				// Integer.parseInt throws for a non-numeric "pageno". The preview is reloaded on
				// the bridge thread before the listener is told about the page change.
				mItem.setCurrentPageNumber(Integer.parseInt(params.get("pageno")));
				loadPreviewImage();

				if (mListener != null)
					mListener.onPageChanged();
			}
		} else if (cmd_.equalsIgnoreCase("share") || cmd_.startsWith("share.")) {
			if (params.containsKey("artid")) {
				final Article a = getArticle(params.get("artid"));
				if (a != null) {
					setArticle(a, false);
					Sharing.ShareService st = null;
					// For a command such as "share.<type>", the text after the prefix is parsed as
					// the service; a plain "share" gives the listener a null service.
					if (cmd_.startsWith("share."))
						st = Sharing.ShareService.tryParse(cmd_.replace("share.", ""));
					if (mListener != null)
						mListener.onShareClick(st, getArticle());
				}
			} else if (params.containsKey("tokens")) {
				// The share type text goes back to the page through jwindow.share; for a plain
				// "share" that text is "share" itself.
				runJavaScript("jwindow.share(" + toJsString(cmd_.replace("share.", "")) + ",TextViewAPI.getWaitingData(" + toJsString(params.get("tokens")) + "))");
			}

		} else if (cmd_.equalsIgnoreCase("listen")) {
			if (params.containsKey("artid")) {
				final String articleId = params.get("artid");

				final Article a = getArticle(articleId);
				if (a != null) {
					setArticle(a, false);
					if (mListener != null) {
						mListener.onListenClick(a);
					}
				}
			} else if (params.containsKey("tokens")) {
				runJavaScript("jwindow.listen(TextViewAPI.getWaitingData(" + toJsString(params.get("tokens")) + "))");
			}

		}  else if (cmd_.equalsIgnoreCase("print")) {

		} else if (cmd_.equalsIgnoreCase("pageview")) {
			// An article found in this layout becomes current, and then the listener is asked to
			// zoom the preview. Otherwise, a missing issue id ends the command silently.
			if (params.containsKey("artid")) {
				final String articleId = params.get("artid");
				final String issueId = params.get("issueid");
				final Article a = getArticle(articleId);
				if (a != null) {
					setArticle(a, false);
				} else {
					if (issueId == null || issueId.length() == 0)
						return;

					final MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
					// If the issue is in the library, its newspaper view opens at the requested
					// article and this activity finishes.
					if (item != null) {
						final Intent parentIntent = GApp.sInstance.getPageController().getNewspaperView();
						parentIntent.putExtra("issue_id", item.getIssueId());
						parentIntent.putExtra("article_id", articleId);
						mActivity.startActivity(parentIntent);
						mActivity.finish();
					} else {
						String cid = null;

						if (TextUtils.isEmpty(issueId)) {
							final JSONObject result = ArticleUtils.requestArticleInfo(articleId);
							if (result != null) {
								cid = result.optString("CID");
							}
						} else {
							// Otherwise the first 4 characters of the issue id serve as the order
							// id, so an id of 12 characters yields its first 4.
							cid = issueId.substring(0, 4);
						}

						if (TextUtils.isEmpty(cid))
							return;

						final Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
						intent.putExtra("calendar_enabled", false);
						mActivity.startActivity(intent);
					}

					return;
				}
			}

			if (mListener != null)
				mListener.onPreviewClick(true);

		} else if (cmd_.equalsIgnoreCase("init")) {
			initializer();

		} else if (cmd_.equals("readingStats")) {
			runJavaScript("jwindow.addReadingStats(TextViewAPI.getWaitingData(" + toJsString(params.get("tokens")) + "))");

		} else if (cmd_.equalsIgnoreCase("ftsquery")) {
			// Search results are limited to the given issue, while the statistics are counted over
			// every issue, since their SearchParams carry no issue.
			mSearchArticleList = null;

			final String searchString = params.get("searchText");
			final String issueId = params.get("issue");

			if (!TextUtils.isEmpty(searchString)) {
				mSearchArticleList = SearchController.searchArticles(new SearchDbAdapter.SearchParams(searchString, issueId));
				final SearchController.SearchStatistics statistics = SearchController.searchStatistics(new SearchDbAdapter.SearchParams(searchString));
				runJavaScript(String.format("TextViewAPI.ftsPutStatistics({totalCount:%d, cidCount:%d, midCount:%d})", statistics.total, statistics.cid, statistics.issue));
			}

		} else if (cmd_.equalsIgnoreCase("getftsresults")) {
			// Each result goes to the page in a separate call, and ftsFinalize(1) follows; with no
			// results, only the finalize call is sent.
			final List<JSONObject> dataItems = getDataItems(mSearchArticleList);

			for (final JSONObject dataItem : dataItems){
				runJavaScript("TextViewAPI.ftsPut(" + dataItem.toString() + ")");
			}

			runJavaScript("TextViewAPI.ftsFinalize(1)");
		} else if (cmd_.equalsIgnoreCase("updateSearchText")) {
			runJavaScript("jwindow.updateSearchText(TextViewAPI.getWaitingData(" + toJsString(params.get("tokens")) + "))");
		} else if (cmd_.equalsIgnoreCase("purchaseIssue")) {
			if (params.containsKey("articleid")) {
				final String articleId = params.get("articleid");
				getArticle(articleId);

				// Fetches the article info from the network on the bridge thread. The IssueDate,
				// in the form yyyy-MM-ddTHH:mm:ss, is written back as yyyy-MM-dd into the order
				// intent.
				final JSONObject result = ArticleUtils.requestArticleInfo(articleId);

				if (result != null) {
					final String cid = result.optString("CID");
					Date mIssueDate = null;

					try {
						mIssueDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(result.optString("IssueDate"));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if (!TextUtils.isEmpty(cid)) {
						final Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
						intent.putExtra("calendar_enabled", false);
						intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(mIssueDate));
						// Posted, so that the activity is started from the handler's thread rather
						// than from the bridge thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mActivity.startActivity(intent);
							}
						});
					}
				}
			}
		}
	}

	private static String toJsString(String value) {
		return JSONObject.quote(String.valueOf(value))
				.replace("%", "\\u0025")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	private void initializer() {
		// The values are placed inside single quotes without escaping. deviceType is "Tablet" when
		// SCREEN_SIZE is above 3, and debug is always 0.
		final String init = String.format(
				"{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s' }",
				"Android",
				android.os.Build.MODEL,
				GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" : "Phone",
				android.os.Build.DISPLAY,
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MANUFACTURER,
				0,
				GApp.sInstance.getAppConfiguration().getSmartFlowCustomCss());
		runJavaScript(String.format("TextViewAPI.Init(%s)", init));
	}

	/**
	 * The current article wins when either its region id or its article id matches. After that,
	 * the layout is searched by region id and then by article id; without a layout the result is
	 * null.
	 */
	private Article getArticle(final String id) {
		if (mArticle != null && (mArticle.getRegionId().equals(id) || mArticle.getArticleId().equals(id)))
			return mArticle;

		if (mLayout == null)
			return null;

		Article a = mLayout.getArticleByRegionId(id);
		if (a == null){
			a = mLayout.getArticleById(id);
		}

		return a;
	}

	private boolean mIsReady;
	/**
	 * A java.util.Timer whose task runs on the timer thread and posts the snapshot to mHandler;
	 * cancelTimer replaces it.
	 */
	private Timer mTimer;

	private void onWebViewPageLoaded() {

		pause(mIsPaused);

		// Counted as offline when there is no active service, the service is offline or the app
		// runs in offline mode.
		boolean isOfflineActivation = Service.getActive() == null || Service.getActive().isOffline() || GApp.sInstance.getAppConfiguration().isOfflineMode();

		if (mItem != null) {
			// Printing is always sent as 0 and page viewing as 1. The other actions are enabled
			// only when they are online and the item does not disable them. Bookmarks and vote
			// flags are sent as true or false, and the rest as 1 or 0.
			final String actions_config = String.format(
					"TextViewAPI.ActionsConfig({config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s }})",
					GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && !isOfflineActivation && !mItem.isBookmarksRestricted(),
					isOfflineActivation || mItem.isVoteDisabled(),
					0,
					!GApp.sInstance.getAppConfiguration().isOfflineMode() && !mItem.isCopyArticleDisabled() ? 1 : 0,
					isOfflineActivation || !mItem.isRadioSupported() ? 0 : 1,
					isOfflineActivation || mItem.isBookmarksRestricted() ? 0 : 1,
					1,
					!isOfflineActivation && !mItem.isFacebookDisabled() ? 1 : 0,
					!isOfflineActivation && !mItem.isTwitterDisabled() ? 1 : 0,
					!isOfflineActivation && !mItem.isArticleEmailSharingDisabled() ? 1 : 0,
					!isOfflineActivation && !mItem.isInstapaperDisabled() ? 1 : 0,
					!isOfflineActivation && !mItem.isEvernoteDisabled() ? 1 : 0,
					!isOfflineActivation && !mItem.isCommentsDisabled() && GApp.sInstance.getAppConfiguration().isCommentsEnabled() ? 1 : 0
			);
			runJavaScript(actions_config);
		} else {
			// Without a library item, only app-wide settings apply, and Facebook, Twitter, email,
			// Instapaper and Evernote sharing are all sent as 0.
			final String actions_config = String.format(
					"TextViewAPI.ActionsConfig({config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s }})",
					GApp.sInstance.getAppConfiguration().isBookmarksEnabled() && !isOfflineActivation,
					isOfflineActivation,
					0,
					!GApp.sInstance.getAppConfiguration().isOfflineMode(),
					!GApp.sInstance.getAppConfiguration().isOfflineMode(),
					!GApp.sInstance.getAppConfiguration().isOfflineMode() || GApp.sInstance.getAppConfiguration().isHideSharing(),
					1,
					0,
					0,
					0,
					0,
					0,
					isOfflineActivation ? 0 : 1
			);
			runJavaScript(actions_config);
		}

		runJavaScript(String.format(
				"TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})",
				ResourceUrl.ONLINE_SERVICES.getBaseUrl()));

		runJavaScript(String.format("TextViewController.changeInterfaceLanguage('%s')", Locale.getDefault().getLanguage()));

		// With no active service the account is reported as a device account, as in ArticlePopupWindow.
		runJavaScript(String.format("TextViewAPI.Parameters({ DisableFullScreen:%s, screensToBuild:%s, IsDeviceAccount:%s, noEventStream:%s })",
				GApp.sInstance.getUserSettings().isSingleTapToggleZoom() ? "0" : "1", SCREENS_TO_BUILD, (Service.getActive() == null || Service.getActive().isImplicitlyActivated()) ? "1" : "0",
                AppConfigurationBase.isSignalRDisabled() ? "1" : "0"));

		// When WhatsApp sharing is enabled and the app is installed, the page is told to override
		// its share context menu.
		if (GApp.sInstance.getAppConfiguration().isWhatsAppEnabled() && WhatsAppSharing.isInstalled(mActivity))
        {
        	runJavaScript("TextViewAPI.contextMenuOverride('share', false);");
        }

		// Sent only when the item has a layout. An empty article id is sent when no article is
		// current.
		if(mItem != null && mItem.getLayout() != null) {
			runJavaScript(String.format("TextViewAPI.InitIssue({id:'%s', page:%s, article:'%s', language:'%s', smartVersion:%S })",
					mItem.getIssueId(),
					mItem.getCurrentPageNumber(),
					mArticle != null ? mArticle.getRegionId() : "",
					mItem.getLayout().getLanguageCode(),
					mItem.getLayout().getVersion()));
		}

		updateNetworkState(false);
	}

	/**
	 * Does nothing before "ready". Offline mode or no network reports offline at once. Otherwise
	 * the ticket is fetched on the thread pool, and an empty ticket is also reported as offline.
	 * The ticket is inserted inside single quotes.
	 */
	private void updateNetworkState(final boolean force) {
		if (!mIsReady)
			return;

		if (GApp.sInstance.getAppConfiguration().isOfflineMode() || !NetworkConnectionChecker.isNetworkAvailable()){
			runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
		}
		else {
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					final String ticket = PRRequests.getAuthTicket(force);
					if (!TextUtils.isEmpty(ticket)) {
						runJavaScript(String.format("TextViewAPI.SetOnlineState({state:'online', ticket:'%s'})", ticket));
					}
					else {
						runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
					}
				}
			});
		}
	}

	/**
	 * Filled by invokeStartLoad on the thread pool and consumed by onWebViewGettoc on the handler
	 * thread. Both sides synchronize on this instance, and isCompleted tells the consumer that the
	 * data is ready.
	 */
	private static class PagesParams {

		public List<JSONObject> dataItems;
		public String pushPages;
		public boolean isCompleted;

		public void clear() {
			dataItems = null;
			pushPages = null;
			isCompleted = false;
		}
	}

	final private PagesParams mPagesParams = new PagesParams();

	/**
	 * If the data is not built yet when the page asks, the request is only logged and the page
	 * receives nothing.
	 */
	private void onWebViewGettoc() {

		synchronized (mPagesParams) {
			if (!mPagesParams.isCompleted) {
				Log.e(TAG, "Unable to load data");
				return;
			}
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mPagesParams) {

					runJavaScript("TextViewController.putTOCPages( " + mPagesParams.pushPages + " )");

					// For example, 45 items go out in chunks of 0 to 20, 20 to 40 and 40 to 45.
					// After an OutOfMemoryError at 20, the step drops to 10, and the chunk resent
					// is 20 to 30.
					int step = 20;
					final int size = mPagesParams.dataItems.size();

					// Articles are sent in chunks; on OutOfMemoryError the same chunk is retried at half the size
					int i = 0;
					while (i < size) {
						try {
							runJavaScript("TextViewController.putTOCArticles( " + (new JSONArray(mPagesParams.dataItems.subList(i, Math.min(i + step, size)))) + " )");
							i += step;
						} catch (OutOfMemoryError e) {
							if (step > 1)
								step /= 2;
						}
					}

					runJavaScript("TextViewController.dataLoadReady()");
					// Set only after everything has been pushed. Clearing the parameters means
					// that a later invokeStartLoad rebuilds the data, and the stored highlight is
					// applied again after 2000 ms.
					mLoadedData = true;

					mPostArticlesReadyNotification = true;
					mPagesParams.clear();

					updateHighlight(2000);
				}
			}
		});
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Replaces any pending snapshot. When the delay passes, the snapshot is posted only if a
	 * listener is set and the data is loaded, and a null drawing cache is skipped.
	 */
	public void schedulePreviewLoaded(long delay) {

		if (mIsRecycled)
			return;

		cancelTimer();

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					if (mListener != null && mLoadedData && mPostArticlesReadyNotification)
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								try {
									Bitmap b = mWebView.getDrawingCache();
									if (b != null && mListener != null)
										mListener.onPreviewLoaded(b);
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						});
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, delay);

	}

	/**
	 * Cleared before a page jump so that the next "textviewupdate" schedules preview snapshots
	 * again.
	 */
	private boolean mHandledTextViewUpdate;
	/**
	 * Cleared by invokeStartLoad and by switchToMode when leaving Search; set by "textviewupdate",
	 * or by "ready" in Search mode. setArticle and switchToMode wait for it.
	 */
	private boolean mIsTextViewReady;

	public void invokeStartLoad() {

		// Resetting readiness makes article and mode requests wait for the new page's first
		// update.
		mIsTextViewReady = false;

		// The data is built only if a completed set is not already waiting; the WebView starts
		// loading at once, without waiting for it.
		if (!mPagesParams.isCompleted){
			GApp.sInstance.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					synchronized (mPagesParams) {
						mPagesParams.pushPages = getPages();
						mPagesParams.dataItems = getDataItems();
						mPagesParams.isCompleted = true;
					}
				}
			});
		}

		final String filename = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), ResourceUrl.ARTICLE_HTML.documentName).getAbsolutePath();
		// Adds a slash when the path is not absolute, and appends ?systemName=Android only for
		// ftvhtmlmain.html.
		final String url = "file://" + (filename.startsWith("/") ? "" : "/") + filename + (filename.endsWith("ftvhtmlmain.html") ? "?systemName=Android" : "");

		if (!mIsRecycled)
			mWebView.loadUrl(url);
	}

	public void setListener(final Listener listener) {
		mListener = listener;
	}

	public void showFontMenu() {
		runJavaScript("TextViewController.ShowFontsMenu()");
	}

	/**
	 * Runs on the caller's thread: the thread pool from the constructor, the bridge thread, or
	 * whoever calls setArticle. Any failure leaves the bitmap null, and that null is still passed
	 * to updateImage. The zip is closed in every case.
	 */
	private void loadPreviewImage() {
		if (mLayout == null)
			return;

		Page page = mLayout.getPage(mItem.getCurrentPageNumber());
		Bitmap bitmap = null;
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(mItem.getPagesFile());

			PageBitmapLoader.ThumbnailParams thumbParams = new PageBitmapLoader.ThumbnailParams();
			thumbParams.load = true;
			thumbParams.useCache = false;
			thumbParams.useHighQualityScale = true;

			// The thumbnail is requested at the preview image's current width, with height 0, and
			// bypasses the cache.
			bitmap = PageBitmapLoader.loadThumbnailBitmap(mItem.getCacheThumbnail(true, page.getNumber(), mSliderHTMLPreview.image.getWidth(), 0),
					mItem, page.getNumber(), zipFile, mSliderHTMLPreview.image.getWidth(), 0, thumbParams);

		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mSliderHTMLPreview.updateImage(bitmap, 0);
	}

	/**
	 * Clears the cache and history, shows a blank page, and restarts loading 500 ms later;
	 * PagesParams data that was never consumed is reused.
	 */
	public void full_reload(){
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.loadUrl("about:blank");

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				invokeStartLoad();
			}
		}, 500);
	}

	/**
	 * Toggles the page's busy state; resuming also refreshes the online state.
	 */
	public void pause(boolean pause) {
		mIsPaused = pause;
		if (pause) {
			runJavaScript("$.nd.states.busy.set()");
		} else {
			runJavaScript("$.nd.states.busy.reset()");
			updateNetworkState(false);
		}
	}

	/**
	 * Retries every 500 ms until the text view is ready; retries stop once recycled.
	 */
	public void switchToMode(final Mode m, final SearchDbAdapter.SearchParams args) {
		if (mIsRecycled)
			return;
		if (!mIsTextViewReady){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switchToMode(m, args);
				}
			}, 500);

			return;
		}

		// The listener is told about the mode even when it is unchanged.
		boolean modeChanged = !mMode.equals(m);
		mMode = m;

		if (m.equals(ArticleHtmlController.Mode.Search)) {
			// args.toString() is inserted into the script without quoting.
			mSliderHTMLPreview.show(false);
			runJavaScript(String.format("TextViewAPI.showFtsView(%s)", args.toString()));
		} else {
			if (modeChanged) {
				// Leaving Search marks the text view not ready, so the setArticle just below waits
				// in 500 ms steps until the page reports an update.
				mIsTextViewReady = false;
				runJavaScript("TextViewAPI.showTextView()");
			}

			setArticle(args.getArticle());
			mSliderHTMLPreview.show(true);
		}

		if (mListener != null)
			mListener.onModeChanged(m);
	}

	/**
	 * Parses the JSON as a throwaway Issue and returns the first article on its first page. Bad
	 * JSON or an empty page gives null, and any error is only logged.
	 */
	private Article readArticle(String article) {
		try {
			final JSONObject articleJSON = new JSONObject(article);
			final Issue fakeIssue = Issue.create(articleJSON);
			if (fakeIssue.getPages() != null && !fakeIssue.getPages().isEmpty()) {
				final Page fakePage = fakeIssue.getPages().get(0);
				if (fakePage.getArticles() != null && !fakePage.getArticles().isEmpty()) {
					return fakePage.getArticles().get(0);
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}

		return null;
	}

	public Mode getMode() {
		return mMode;
	}

	public String getHighlight() {
		return mHighligh;
	}

	public void updateHighlight(long delay) {
		setHighlight(getHighlight(), delay);
	}

	public void setHighlight(String highlight) {
		setHighlight(highlight, 500);
	}

	private Runnable mUpdateHighlightRunnable;

	/**
	 * The highlight is stored even before the data loads, so onWebViewGettoc can apply it later.
	 * Each call cancels the pending one, and a delay of 0 or less applies it at once.
	 */
	public void setHighlight(String highlight, long delay) {
		mHighligh = highlight;

		if (mUpdateHighlightRunnable != null) {
			mHandler.removeCallbacks(mUpdateHighlightRunnable);
			mUpdateHighlightRunnable = null;
		}

		if (!mLoadedData)
			return;

		if (delay > 0) {
			mUpdateHighlightRunnable = new Runnable() {
				@Override
				public void run() {
					handleCurrentHighlight();
				}
			};

			mHandler.postDelayed(mUpdateHighlightRunnable, delay);
		} else {
			handleCurrentHighlight();
		}
	}

	private void handleCurrentHighlight() {
		if (!mLoadedData || mIsRecycled)
			return;

		// Null, empty or whitespace-only text clears the highlight by sending an empty string.
		if (mHighligh != null && mHighligh.trim().length() != 0) {
			runJavaScript(String.format("TextViewAPI.HighlightString([%s])", JSONObject.quote(mHighligh)));
		} else {
			runJavaScript("TextViewAPI.HighlightString([''])");
		}
	}

	/**
	 * Defers in 500 ms steps until the text view is ready and then jumps to the article; recycle
	 * stops the retries.
	 */
	public void setArticle(final Article a){

		if (mIsRecycled)
			return;

		if (!mIsTextViewReady){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setArticle(a);
				}
			}, 500);

			return;
		}

		setArticle(a, true);
	}

	/**
	 * The jump happens only when the article is not null, the data is loaded and a jump was asked
	 * for. A page change, for example from 3 to 5, clears mHandledTextViewUpdate so that the next
	 * update takes new snapshots. A null previous or new article counts as page -1. The preview is
	 * always reloaded on the calling thread.
	 */
	public void setArticle(Article a, boolean jumpToArticle) {
		final int oldPage = mArticle == null ? -1 : mArticle.getPage().getNumber();
		mArticle = a;
		int newPage = mArticle == null ? -1 : mArticle.getPage().getNumber();

		if (mArticle != null && mLoadedData && jumpToArticle) {
			if (newPage != oldPage)
				mHandledTextViewUpdate = false;
			runJavaScript(String.format("TextViewController.jumptoArticle('%s')", a.getLongArticleId()));
		}

		loadPreviewImage();
	}

	/**
	 * Dropped after recycle. Otherwise the script is always posted to mHandler, so it can be
	 * called from any thread, and scripts posted in order run in that order.
	 */
	private void runJavaScript(final String javascript) {
		if (mIsRecycled)
			return;


		if (GApp.sInstance.getAppConfiguration().isDebugMode()) {
			Log.d(TAG,  "runJavaScript:" + javascript);
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(String.format("javascript:%s", javascript));
			}
		});
	}

	/**
	 * onPreviewClick receives false from a preview tap and true from "changeMode" and "pageview".
	 * onShareClick, onListenClick, onContentClick and onPageChanged are called directly on the
	 * bridge thread, while updateSearchText and onPreviewLoaded arrive through mHandler.
	 */
	public interface Listener {

		void onPreviewClick(boolean zoomArticle);
		void onContentClick(boolean show);
		void onShareClick(final Sharing.ShareService shareType, final Article mArticle);
		void onListenClick(final Article article);
        void updateSearchText(final String searchText);

        void onPreviewLoaded(Bitmap b);

		void onModeChanged(Mode m);

		void onPageChanged();
	}
}
