/*
 * A dialog that shows an HTML page from a file path or a raw resource in a transparent WebView.
 * Its WebViewDialogController decides what is shown. The page reaches the controller through the
 * jwindow JavaScript bridge, and the controller answers through a listener that loads pages, shows
 * or hides the dialog and toggles a progress bar. Every loaded page is pushed on a history stack
 * that the back key walks. release blanks the WebView and drops the controller, after which bridge
 * calls are ignored.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;

public class WebViewDialog extends Dialog {
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private WebViewDialogController webViewController;
    /**
     * Kept so updateCancelableState can combine it with canceledOnTouchOutside.
     */
    private boolean mCancelable = true;
    /**
     * The top item is the page on screen; goBack pops it and reloads the one below.
     */
    private final Stack<WebViewHistoryItem> mWebViewHistory = new Stack<WebViewDialog.WebViewHistoryItem>();
    final Jwindow jwindow = new Jwindow();
    private final Activity activity;

    public View mWebviewDialogLayoutRoot;

    private WebViewDialog(Activity act) {
        super(act, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = act;
        // init must come first, because setCancelable writes to the controller that init creates.
        init();
        setCancelable(false);
    }

    public WebViewDialog(Activity act, String url) {
        this(act);

        // An empty URL makes the controller check first; the dialog shows only if the controller
        // later supplies a page.
        if (url != null && url.length() != 0) {
            webViewController.loadPage(url);
        } else {
            webViewController.startCheck();
        }
    }

    public WebViewDialog(Activity act, int resourceId) {
        this(act);
        webViewController.loadPage(resourceId);
    }

    private void init() {
        webViewController = new WebViewDialogController(activity);

        final View contentView = LayoutInflater.from(activity).inflate(R.layout.webview_dialog_layout, null);
        setContentView(contentView);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mWebviewDialogLayoutRoot = findViewById(R.id.layout_root);

        mWebView = (WebView) findViewById(R.id.webView);
        removeHardwareAcceleration11();
        // Alpha 0 makes the WebView transparent so the translucent theme shows through.
        mWebView.setBackgroundColor(0x00ffffff);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Page scripts call jwindow.call(text), which forwards to the controller.
        mWebView.addJavascriptInterface(jwindow, "jwindow");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: locale en_US gives 'en', while zh_TW keeps the full 'zh_TW' so Chinese
                // variants stay distinct.
                String language = Locale.getDefault().getLanguage();
                language = language.substring(0, 2);
                if (language.equals("zh"))
                    language = Locale.getDefault().toString();

                mWebView.loadUrl("javascript:ResourceManager.init('" + language + "')");

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When the controller asks for it, every non-empty link opens in an external
                // ACTION_VIEW activity and the WebView does not navigate.
                if (webViewController != null && webViewController.redirectToExternalBrowser && (url != null && url.length() != 0)) {
                    if (!url.trim().toLowerCase().startsWith("http") && !url.trim().toLowerCase().startsWith("www")) {
                        url = "http://" + url;
                    }

                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient());

        webViewController.setListener(new WebViewDialogController.WebViewDialogControllerListener() {

            @Override
            public void loadPage(String url) {
                WebViewDialog.this.loadPage(url);
                showWithPage();
            }

            @Override
            public void loadPage(int resourceId) {
                WebViewDialog.this.loadPage(resourceId);
                showWithPage();
            }

            @Override
            public void hide() {
                // The WebView is blanked and the controller dropped first; dismiss is then posted
                // to HandlerHolder's handler rather than called inline.
                release();
                HandlerHolder.getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        WebViewDialog.this.dismiss();
                    }
                });

            }

            @Override
            public void startProgress(boolean startProgress) {
                mProgressBar.setVisibility(startProgress ? View.VISIBLE : View.GONE);
                // The WebView is disabled while the progress bar shows, so it takes no input.
                mWebView.setEnabled(!startProgress);
            }

            @Override
            public void checkNetworkState() {
                // Forwards only when the host activity implements TrialListener; otherwise nothing
                // happens.
                if (WebViewDialog.this.activity instanceof TrialController.TrialListener) {
                    final TrialController.TrialListener trialListener = (TrialController.TrialListener) WebViewDialog.this.activity;
                    trialListener.onNetworkChanged();
                }
            }

            @Override
            public void cancelDialog() {
                cancel();
            }

        });

        mWebviewDialogLayoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the layout root cancels only when canceled-on-touch-outside was
                // enabled.
                if (canceledOnTouchOutside)
                    cancel();
            }
        });
    }

    /**
     * The dialog shows once the controller gives it a page, so one opened for the controller's
     * check (an empty URL) never shows when the server has no offer.
     */
    private void showWithPage() {
        // Skipped for a finishing activity, so no window is added for an activity that is closing.
        if (!activity.isFinishing()) {
            show();
        }
    }

    public WebViewDialogController getWebViewDialogController() {
        return webViewController;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        mCancelable = flag;
        updateCancelableState();
    }

    private void updateCancelableState() {
        // True when either way of closing is on; the private constructor starts with both off, and
        // createLearnMore turns both on.
        webViewController.canHandleCloseDialog = canceledOnTouchOutside || mCancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first steps through the dialog's own history; default handling (cancel, if
            // cancelable) runs only when there is no earlier page. After a step back it returns
            // false without calling super.
            return !goBack() && super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean canceledOnTouchOutside;

    @Override
    public void setCanceledOnTouchOutside(boolean flag) {
        // Turning on outside cancelling also makes the dialog cancelable, so mCancelable and
        // canHandleCloseDialog match what the dialog allows.
        if (flag && mCancelable == false) {
            this.setCancelable(true);
        }

        super.setCanceledOnTouchOutside(flag);
        this.canceledOnTouchOutside = flag;
        updateCancelableState();
    }

    private void release() {
        // Removing the client keeps onPageFinished and the link override from running for the
        // blank page loaded next.
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }

        // release runs from both hide and onDetachedFromWindow; the second run finds the
        // controller already null.
        if (webViewController != null)
            webViewController.release();

        webViewController = null;
    }

    @Override
    public void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    private boolean goBack() {
        // The top item is the current page, so going back needs at least two items.
        if (mWebViewHistory.size() <= 1) {
            return false;
        }

        // Example: [A, B, C] pops C and B, then loadPage(B) pushes B again, leaving [A, B].
        mWebViewHistory.pop();
        WebViewHistoryItem historyItem = mWebViewHistory.pop();
        String url = historyItem.mUrl;
        // A null URL marks an item built from a raw resource.
        if (url != null)
            loadPage(url);
        else
            loadPage(historyItem.mResourceId);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeHardwareAcceleration11() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    private void loadPage(String url) {
        WebViewHistoryItem historyItem = new WebViewHistoryItem();
        historyItem.mUrl = url;
        mWebViewHistory.push(historyItem);
        mWebView.loadUrl("file://" + (url.startsWith("/") ? "" : "/") + url);
    }

    private void loadPage(int resourceId) {
        // Id 0 is ignored and adds no history item.
        if (resourceId != 0) {
            StringBuilder urlBuilder = new StringBuilder();
            InputStream is = null;
            try {
                is = GApp.sInstance.getResources().openRawResource(resourceId);
                urlBuilder = FileUtil.readStream(is);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeStream(is);
            }

            // Also reached after a failed read, in which case the item is still pushed and an
            // empty page is loaded.
            WebViewHistoryItem historyItem = new WebViewHistoryItem();
            historyItem.mResourceId = resourceId;
            mWebViewHistory.push(historyItem);
            // The asset folder is the base, so relative links and scripts in the raw HTML resolve
            // to bundled assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", urlBuilder.toString(), "text/html", "utf-8", null);
        }
    }

    public static WebViewDialog createLearnMore(Activity activity) {
        GApp.sInstance.getAnalyticsTracker().pageView("/trial/special_offer/benefits");


        WebViewDialog webAlert = null;
        final boolean isNetworkAvailable = NetworkConnectionChecker.isNetworkAvailable();
        // Online uses the online file and offline uses the offline file, each only if it exists.
        // Any miss, including being online with only the offline file present, falls back to the
        // bundled raw page.
        if (isNetworkAvailable) {
            if (ResourceUrl.DIALOGS.getLearnMoreOnline().exists()) {
                webAlert = new WebViewDialog(activity, ResourceUrl.DIALOGS.getLearnMoreOnline().getAbsolutePath());
            }
        } else {
            if (ResourceUrl.DIALOGS.getLearnMoreOffline().exists()) {
                webAlert = new WebViewDialog(activity, ResourceUrl.DIALOGS.getLearnMoreOffline().getAbsolutePath());
            }
        }

        if (webAlert == null)
            webAlert = new WebViewDialog(activity, R.raw.alert_learn_more_offline);

        webAlert.setCancelable(true);
        webAlert.setCanceledOnTouchOutside(true);
        return webAlert;
    }

    /**
     * Holds either a file path or a raw resource id; a null mUrl means the id applies.
     */
    private static class WebViewHistoryItem {
        public String mUrl;
        public int mResourceId;
    }

    private class Jwindow {

        @android.webkit.JavascriptInterface
        public void call(String param) {
            // Bridge methods run off the UI thread, and the controller is null after release, so
            // later page calls are dropped.
            if (webViewController != null) {
                webViewController.onCallInvoked(param);
            }
        }

    }
}
