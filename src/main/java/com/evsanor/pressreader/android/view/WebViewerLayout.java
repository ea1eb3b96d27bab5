/*
 * Wraps a WebView, inflated from the webviewer layout, with links back to the hosting Activity. It
 * shows loading progress in the activity's progress bar and reports a title to the listener when a
 * page finishes. loadExternalResource loads a URL and sets up the toolbar and its close button.
 * loadInternalResource loads a raw HTML resource, with the product name replaced by the app's own
 * names. The url field tells the page-finished handler which of the two modes is active, and
 * detaching the view blanks the page.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.InputStream;

public class WebViewerLayout extends LinearLayout {

    private static final String TITLE = "Title";
    private static final String PERCENT_OFFSET_Y = "PercentOffsetY";

    private final WebView mWebView;
    private String defaultTitle;
    /**
     * Holds 0, which equals View.VISIBLE, until setControlsVisibility is called, so the toolbar
     * shows by default.
     */
    private int mControlsVisibility;
    public Listener listener;
    /**
     * Null before any load, a URL after an external load, and "" after an internal one; the
     * page-finished handler uses it to pick the title.
     */
    private String url;

    public interface Listener {
        void updateTitle(String title);
    }

    public WebViewerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.webviewer, this);

        mWebView = (WebView) this.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.setLongClickable(false);
        if (Build.VERSION.SDK_INT >= 11) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Consuming every long click stops the selection and context menu.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                setProgressBarVisibility(false);
                String title;

                // External pages report the page's own title, and internal ones the default title.
                // With neither available the handler returns early, so the listener and super are
                // skipped.
                if (!TextUtils.isEmpty(WebViewerLayout.this.url)) {
                    title = view.getTitle();
                } else if (!(defaultTitle == null || defaultTitle.length() == 0)) {
                    title = defaultTitle;
                } else {
                    return;
                }
                if (listener != null) {
                    listener.updateTitle(title);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBarVisibility(true);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebView progress runs 0 to 100, while the activity's progress bar runs to 10000,
                // so 50 becomes 5000.
                setProgress(newProgress * 100);
            }
        });
    }

    private void setProgressBarVisibility(boolean visible) {
        getActivity().setProgressBarVisibility(visible);
    }

    private void setProgress(int progress) {
        getActivity().setProgress(progress);
    }

    private Activity getActivity() {
        // The view's context must be an Activity, or this cast throws.
        return (Activity) getContext();
    }

    public void setTitle(String title) {
        defaultTitle = title;
    }

    public void setControlsVisibility(boolean controls) {
        mControlsVisibility = controls ? View.VISIBLE : View.GONE;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The client is removed first so the blank load below causes no progress or title
        // callbacks on a detached view.
        mWebView.setWebViewClient(null);
        mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        super.onDetachedFromWindow();
    }

    public void loadExternalResource(String url) {
        this.url = url;
        mWebView.loadUrl(url);
        // The visibility is read at load time, so setControlsVisibility must be called before this
        // to have any effect.
        findViewById(R.id.toolbar).setVisibility(mControlsVisibility);
        findViewById(R.id.textview_tbbtn_page).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    public void loadInternalResource(int resourceId) {

        // Clearing url makes the page-finished handler use the default title; a resourceId of 0
        // loads nothing but still clears it.
        this.url = "";

        if (resourceId != 0) {
            InputStream inputStream = null;
            String html;
            StringBuilder buf;
            try {
                inputStream = this.getResources().openRawResource(resourceId);
                buf = FileUtil.readStream(inputStream);

            } catch (Exception ex) {
                ex.printStackTrace();
                // If reading fails, an empty page is loaded.
                buf = new StringBuilder();
            }

            html = buf.toString();
            // The eula resource is shown unchanged; every other page has the product name replaced
            // with app_name, and in smart edition a domain name as well.
            if (resourceId != R.raw.eula) {
                html = html.replace("PressReader", getString(R.string.app_name));

                if (GeneralInfo.isSmartEdition()) {
                    html = html.replace("PressDisplay.com", getString(R.string.smart_edition_name));
                }
            }

            // The asset base URL lets relative links in the HTML resolve to the app's bundled
            // assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    }

    public void onShowPrevBtnClicked(View view) {
        mWebView.goBack();
    }

    public void onShowNextBtnClicked(View view) {
        mWebView.goForward();
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }
}
