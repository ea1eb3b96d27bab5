/*
 * Shows the trial banner as a transparent, non-scrolling WebView that talks to its page in both
 * directions. create picks the banner file from the cached trial state, logs a one-time analytics
 * page view, and loads the file only when it changed or is forced. When a page finishes loading,
 * its script is initialised with the language; the page then calls the Jwindow bridge to fetch
 * countdown digits and to report button clicks to the listener. All navigation is intercepted, and
 * a "java:close" link hides the banner and saves a setting so it stays hidden.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class WebViewTrialBanner extends WebView {
    private final Context mContext;
    private final WebViewTrialBannerListener mListener;
    private File mBannerFileOld;

    public WebViewTrialBanner(Context context, final WebViewTrialBannerListener listener) {
        super(context);
        mListener = listener;
        mContext = context;

        getSettings().setJavaScriptEnabled(true);
        String javaInterfaceName = "Jwindow";

        WebViewTrialBanner.Jwindow jwindow = new Jwindow();
        addJavascriptInterface(jwindow, javaInterfaceName);

        setBackgroundColor(0x00000000);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE stops drag scrolling while taps still reach the page.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        prepareBanner();

        setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (!((Activity) mContext).isFinishing()) {
                    // The two-letter language is used, except Chinese, which takes the full locale
                    // such as "zh_TW" so variants can be told apart; "fr_FR" becomes "fr".
                    String locale = Locale.getDefault().getLanguage().substring(0, 2);
                    if (locale.equals("zh")) {
                        locale = Locale.getDefault().toString();
                    }
                    loadUrl("javascript:ResourceManager.init('" + locale + "')");

                    mListener.onPageFinished();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL means the banner never navigates; only the close
                // link does anything.
                if (url.contains("java:close")) {
                    setVisibility(View.GONE);
                    mListener.onTrialEnd();

                    GApp.sInstance.getUserSettings().setHideMyLibraryBanner(true);
                }

                return true;
            }
        });
    }

    @TargetApi(11)
    private void prepareBanner() {
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void create(boolean force) {
        File actualBannerFile = null;

        Date tillEOFTrialDate = AccountStatus.getTrialEndDate();
        // A trial that ends within one minute, or has already ended, removes the banner instead of
        // loading it.
        if (tillEOFTrialDate != null && tillEOFTrialDate.getTime() - System.currentTimeMillis() < 60 * 1000) {
            setVisibility(View.GONE);
            mListener.onTrialEnd();
            return;
        }

        // The "next" banner is used for free-trial accounts that have read items, or that have at
        // least one library item that is not advice. Every other case, including non-trial
        // accounts, gets the default banner.
        if (AccountStatus.getCachedIsFreeTrial()) {
            if (!AccountStatus.getHasReadItems()) {
                for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                    if (!item.isAdvice()) {
                        actualBannerFile = ResourceUrl.DIALOGS.getBannerNext();
                        break;
                    }
                }
            } else {
                actualBannerFile = ResourceUrl.DIALOGS.getBannerNext();
            }
        }

        if (actualBannerFile == null) {
            actualBannerFile = ResourceUrl.DIALOGS.getBanner();

            trackAndSave("select_source_track", "/trial/select_source");
        } else {
            trackAndSave("special_offer_track", "/trial/special_offer");
        }

        // Repeated create calls that pick the same file do not reload the page unless forced.
        if (force || mBannerFileOld == null || !actualBannerFile.equals(mBannerFileOld)) {
            mBannerFileOld = actualBannerFile;
            loadUrl("file://" + (actualBannerFile.getAbsolutePath().startsWith("/") ? "" : "/") + actualBannerFile.getAbsolutePath());
        }
    }

    private void trackAndSave(String variable, String trackPage) {
        SharedPreferences preferences = GApp.sInstance.getUserSettings().getCustom();
        // Each page is tracked once per install, since the flag is saved with a synchronous commit
        // after the first view.
        if (!preferences.getBoolean(variable, false)) {
            GApp.sInstance.getAnalyticsTracker().pageView(trackPage);
            preferences.edit().putBoolean(variable, true).commit();
        }
    }

    public interface WebViewTrialBannerListener {
        void onPageFinished();

        void onTrialEnd();

        void onRegisterClick();

        void onLearnMoreClick();
    }

    private class Jwindow {
        @android.webkit.JavascriptInterface
        public void requestTimeChange() {
            int hrsL;
            int hrsH;
            int minL;
            int minH;

            Date tillEOFTrialDate = AccountStatus.getTrialEndDate();

            if (tillEOFTrialDate != null && !((Activity) mContext).isFinishing()) {
                // Despite its name, secLeft holds milliseconds here and whole minutes after the
                // division below.
                long secLeft = tillEOFTrialDate.getTime() - System.currentTimeMillis();
                if (secLeft < 60 * 1000) {
                    mListener.onTrialEnd();
                }

                secLeft /= 60 * 1000;
                // Taking the remainder modulo 1440, the minutes in a day, keeps only the time
                // within the current day, so hours stay below 24.
                secLeft %= 1440;

                // For example, 1565 minutes left gives 125, so 2 hours and 5 minutes, sent as
                // setTime(0,2,0,5).
                int timerMinutes = (int) (secLeft % 60);
                int timerHours = (int) ((secLeft / 60) % 60);

                minL = timerMinutes % 10;
                minH = timerMinutes / 10;

                hrsL = timerHours % 10;
                hrsH = timerHours / 10;

                loadUrl("javascript:setTime(" + hrsH + "," + hrsL + "," + minH + "," + minL + ")");
            }
        }

        @android.webkit.JavascriptInterface
        public void learnmorebtnClick() {
            mListener.onLearnMoreClick();
        }

        @android.webkit.JavascriptInterface
        public void registerbtnClick() {
            mListener.onRegisterClick();
        }
    }

}
