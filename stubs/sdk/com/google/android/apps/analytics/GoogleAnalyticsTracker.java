// Stand-in for the Google Analytics v1 SDK (GoogleAnalyticsTracker), which no registry serves. It logs each hit
// when debug is on; nothing leaves the machine.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();
    private boolean mDebug;

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        record("session " + accountId);
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        record("var " + index + " " + name + "=" + value + " scope " + scope);
        return true;
    }

    public void trackEvent(String category, String action, String label, int value) {
        record("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackPageView(String pageUrl) {
        record("page " + pageUrl);
    }

    private void record(String hit) {
        if (mDebug) Log.d(TAG, hit);
    }
}
