/*
 * Shows an HTML page in a WebView, either as a full window or as a sized dialog-style window.
 * onCreate reads intent extras to choose the title, theme, full-screen mode and toolbar, then
 * configures the web view. onResume loads either the URL extra or a raw resource, which is read
 * into a string and has its brand text replaced. adjustSize and isFullScreen set the window
 * dimensions at creation and on each configuration change. The inner chrome client swaps the web
 * view for a custom video view and saves the window size, which onKeyDown restores on Back;
 * subclasses can hook doLoadUrl, setPadding and pageMaximized.
 */
package com.evsanor.pressreader.android;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.UIUtils;

import java.io.IOException;
import java.io.InputStreamReader;

public class WebViewer extends BaseActivity {
    public static final String EXTRA_FORCE_DISABLE_HA = "EXTRA_FORCE_DISABLE_HA";
    public static final String EXTRA_FULL_SCREEN = "EXTRA_FULL_SCREEN";
    public static final String EXTRA_MEDIA_WEB_URL = "EXTRA_MEDIA_WEB_URL";
    public static final String EXTRA_NO_CONTROLS = "EXTRA_NO_CONTROLS";
    public static final String EXTRA_RESOURCE_ID = "WEB_RESOURCE_ID";
    public static final String EXTRA_RESOURCE_URL = "WEB_RESOURCE_URL";
    public static final String EXTRA_TITLE = "WEB_VIEW_TITLE";
    public static final String EXTRA_TITLE_ID = "WEB_TITLE_ID";
    public static final String EXTRA_URL = "WEB_URL";
    private static final String PERCENT_OFFSET_Y = "PercentOffsetY";
    private static final String TITLE = "Title";
    /**
     * Set from the full-screen extra or the URL query; isFullScreen widens it further by screen
     * size and API level.
     */
    protected boolean mFullScreen;
    /**
     * True from onShowCustomView until Back is handled in onKeyDown; while set, adjustSize leaves
     * the window size alone.
     */
    private boolean mFullScreenVideo;
    private View mFullScreenView;
    private boolean mIsMedia;
    private boolean mNoControls;
    /**
     * Captured in onShowCustomView before the window is stretched, so that onKeyDown can restore
     * the earlier size.
     */
    private int mOriginalHeight;
    private int mOriginalWidth;
    protected ViewGroup mRoot;
    protected String mTitle;
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature must be requested before super.onCreate and
        // setContentView, so this title lookup has to come first.
        this.mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        int titleResId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
        // With neither a title string nor a title resource, the window has no title bar at all.
        if (this.mTitle == null && titleResId == 0) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (titleResId != 0) {
            // The resource title is formatted with one argument: the EULA summary always gets the
            // literal "PressReader", and every other title gets the app name.
            setTitle(getString(titleResId, new Object[]{titleResId == R.string.pref_eula_summary ? "PressReader" : getString(R.string.app_name)}));
        }
        // A title string extra wins over a title resource, because it is applied last.
        if (this.mTitle != null) {
            setTitle(this.mTitle);
        }
        String mWebURL = getIntent().getStringExtra(EXTRA_URL);
        this.mFullScreen = getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false) || (mWebURL != null && mWebURL.contains("?fullscreen=1"));
        if (!this.mFullScreen) {
            TextView customTitle = (TextView) findViewById(android.R.id.title);
            if (customTitle != null) {
                customTitle.setText(this.mTitle);
                customTitle.setMaxLines(2);
            }
        }
        this.mIsMedia = getIntent().getBooleanExtra(EXTRA_MEDIA_WEB_URL, false);
        // Themes must be set before super.onCreate. The two branches never both apply, because the
        // media dialog theme requires isFullScreen to be false.
        if (isFullScreen()) {
            setTheme(android.R.style.Theme_Black);
        }
        this.mNoControls = getIntent().getBooleanExtra(EXTRA_NO_CONTROLS, false);
        if (this.mIsMedia && !isFullScreen()) {
            setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewer);
        if (!TextUtils.isEmpty(mWebURL)) {
            // The toolbar is only set up for URL pages, not for raw resources.
            findViewById(R.id.toolbar).setVisibility(this.mNoControls ? View.GONE : View.VISIBLE);
            findViewById(R.id.textview_tbbtn_page).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewer.this.finish();
                }
            });
        }
        String mTitle = savedInstanceState != null ? savedInstanceState.getString(TITLE) : "";
        double mPercentOffsetY = savedInstanceState != null ? savedInstanceState.getDouble(PERCENT_OFFSET_Y) : 0.0d;
        this.mRoot = (ViewGroup) findViewById(R.id.web_view_root);
        int mResource = getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0);
        // setPadding runs after mRoot is assigned but before mWebView is, so overrides may use
        // mRoot but not the web view.
        setPadding();
        this.mWebView = (WebView) findViewById(R.id.web_view);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.setHapticFeedbackEnabled(false);
        this.mWebView.setLongClickable(false);
        this.mWebView.getSettings().setSupportZoom(true);
        this.mWebView.getSettings().setBuiltInZoomControls(true);
        this.mWebView.getSettings().setDisplayZoomControls(false);
        // Consuming every long press, together with setLongClickable(false), keeps the web view
        // from starting text selection or showing a context menu.
        this.mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The FAQ resource keeps the WebView's default link handling with no progress bar updates;
        // every other page routes navigation through this client.
        if (getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0) != R.raw.se_faq) {
            this.mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true in every case stops the WebView from navigating by itself.
                    // doLoadUrl decides whether the link loads in this same view; when it returns
                    // false, the click is dropped.
                    if (WebViewer.this.doLoadUrl(url)) {
                        System.out.println(":::  " + url);
                        WebViewer.this.mWebView.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    WebViewer.this.setProgressBarVisibility(true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The progress bar is left untouched once the activity is finishing.
                    if (!WebViewer.this.isFinishing()) {
                        WebViewer.this.setProgressBarVisibility(false);
                        super.onPageFinished(view, url);
                    }
                }
            });
        }
        if (this.mIsMedia && Build.VERSION.SDK_INT < 11) {
            this.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The chrome client is installed for every page, the FAQ included, so progress and custom
        // video views work everywhere.
        this.mWebView.setWebChromeClient(new FullScreenWebChromeClient());
        // Sizing runs last, after the content view and the media flag are known.
        adjustSize();
    }

    protected void pageMaximized() {
    }

    protected void setPadding() {
        if (this.mTitle != null && !isFullScreen()) {
            this.mRoot.setPadding(16, 0, 16, 16);
        }
    }

    protected boolean doLoadUrl(String url) {
        return true;
    }

    private boolean isFullScreen() {
        // Example: a device whose SCREEN_SIZE is 2 always counts as full screen, whatever the
        // extras say, and so does any device below API 11.
        return this.mFullScreen || GlobalConfiguration.SCREEN_SIZE < 3 || Build.VERSION.SDK_INT < 11;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted only while a custom full-screen video view is
        // showing. The window size is restored, and the web view is shown again in place of the
        // video.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.mFullScreenVideo) {
            return super.onKeyDown(keyCode, event);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = this.mOriginalHeight;
        params.width = this.mOriginalWidth;
        getWindow().setAttributes(params);
        this.mFullScreenView.setVisibility(View.GONE);
        this.mWebView.setVisibility(View.VISIBLE);
        this.mRoot.removeView(this.mFullScreenView);
        this.mFullScreenVideo = false;
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the dialog window closes the activity, but the event is still passed on.
        if (UIUtils.isTouchOutsideDialog(getWindow(), ev)) {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is loaded on every resume, not just once, so coming back to this activity
        // reloads it. A non-empty URL extra takes precedence over a resource id.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL))) {
            loadExternalResource();
        } else {
            loadInternalResource();
        }
    }

    private void loadExternalResource() {
        System.out.println(":::  " + getIntent().getStringExtra(EXTRA_URL));
        this.mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustSize();
    }

    protected void adjustSize() {
        if (isFullScreen()) {
            return;
        }
        // Media pages get a square window 600 dp on each side; at density 2.0 that is 1200 by 1200
        // pixels.
        if (this.mIsMedia && !this.mFullScreenVideo) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float mDensity = dm.density;
            params.height = (int) (600.0f * mDensity);
            params.width = (int) (600.0f * mDensity);
            getWindow().setAttributes(params);
        } else if (GeneralInfo.isSmartEdition() && !this.mFullScreen && !this.mFullScreenVideo && GlobalConfiguration.SCREEN_SIZE >= 3) {
            WindowManager.LayoutParams params2 = getWindow().getAttributes();
            Display display = getWindowManager().getDefaultDisplay();
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            float mWidthCof = isLandscape ? 0.6f : 0.8f;
            float mHeightCof = isLandscape ? 0.8f : 0.6f;
            params2.height = (int) (display.getHeight() * mHeightCof);
            params2.width = (int) (display.getWidth() * mWidthCof);
            getWindow().setAttributes(params2);
        }
    }

    private void loadInternalResource() {
        int mResource = getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0);
        // A resource id of 0 loads nothing, which leaves the web view blank.
        if (mResource != 0) {
            InputStreamReader input = null;
            StringBuilder page = new StringBuilder();
            try {
                try {
                    input = new InputStreamReader(getResources().openRawResource(mResource));
                    // Reads the resource in chunks of 32768 chars and appends each one until read
                    // returns -1.
                    char[] buf = new char[32768];
                    while (true) {
                        int count = input.read(buf);
                        if (count == -1) {
                            break;
                        }
                        page.append(buf, 0, count);
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e2) {
                    // On a read failure, whatever text was read so far is still loaded below.
                    e2.printStackTrace();
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e3) {
                        }
                    }
                }
            } catch (Throwable th) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e4) {
                    }
                }
                throw th;
            }
            String resText = page.toString();
            AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
            if (GeneralInfo.isSmartEdition() && mResource != R.raw.eula) {
                resText = resText.replace("PressReader", appConfig.getAppName());
                resText = resText.replace("PressDisplay.com", appConfig.getSmartEditionName());
                resText = resText.replace("www.pressdisplay.com", appConfig.getHost());
            }
            // The asset base URL lets relative links and images in the HTML resolve against the
            // app's assets folder.
            this.mWebView.loadDataWithBaseURL("file:///android_asset/", resText, "text/html", "utf-8", null);
        }
    }

    /**
     * Moves back or forward in the web view's own history, not the activity stack.
     */
    public void onShowPrevBtnClicked(View v) {
        this.mWebView.goBack();
    }

    public void onShowNextBtnClicked(View v) {
        this.mWebView.goForward();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        double contentHeight = this.mWebView.getContentHeight();
        // Scroll position is saved as a fraction of content height: a scrollY of 500 on content
        // 2000 high gives 0.25.
        Double percentOffsetY = Double.valueOf(this.mWebView.getScrollY() / contentHeight);
        outState.putString(TITLE, getTitle().toString());
        outState.putDouble(PERCENT_OFFSET_Y, percentOffsetY.doubleValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (this.mWebView != null) {
            // A blank page is loaded before destroy so that the current page, including any
            // playing media, is unloaded first.
            this.mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
            this.mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Bridges HTML5 custom views and page progress back to the enclosing activity's window and
     * fields.
     */
    private class FullScreenWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener {
        private FullScreenWebChromeClient() {
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cs) {
            return super.onConsoleMessage(cs);
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Built on the application context, so the view does not hold a reference to this
            // activity.
            return new ProgressBar(GApp.sInstance.getApplicationContext());
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebView progress runs from 0 to 100, while window progress runs from 0 to 10000, so
            // 50 becomes 5000.
            WebViewer.this.setProgress(newProgress * 100);
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            WebViewer.this.mFullScreenView = view;
            // The size is saved before any change, so Back can put the window back exactly as it
            // was.
            WindowManager.LayoutParams original = WebViewer.this.getWindow().getAttributes();
            WebViewer.this.mOriginalHeight = original.height;
            WebViewer.this.mOriginalWidth = original.width;
            // The custom view fills the root in place of the web view. onKeyDown undoes this by
            // removing it and showing the web view again.
            WebViewer.this.mRoot.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebViewer.this.mWebView.setVisibility(View.GONE);
            WebViewer.this.mFullScreenVideo = true;
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                // Video playback: stretch the window to the full display size
                if (frame.getFocusedChild() instanceof SurfaceView) {
                    WindowManager.LayoutParams params = WebViewer.this.getWindow().getAttributes();
                    DisplayMetrics dm = new DisplayMetrics();
                    WebViewer.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    params.height = dm.heightPixels;
                    params.width = dm.widthPixels;
                    WebViewer.this.getWindow().setAttributes(params);
                    // Subclasses are notified only after the window has actually been stretched
                    // for a video surface.
                    WebViewer.this.pageMaximized();
                }
            }
        }
    }
}
