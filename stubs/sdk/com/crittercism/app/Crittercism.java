// Stand-in for the Crittercism crash-reporting SDK, which no registry serves. It remembers and logs what it is given;
// it installs no crash handler and sends nothing.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Crittercism {
    private static final String TAG = "Crittercism";
    private static String sAppId;
    private static boolean sOptOut;

    private Crittercism() {
    }

    public static void init(Context context, String appId, JSONObject config) {
        sAppId = appId;
        Log.d(TAG, "init " + appId);
    }

    public static void setOptOutStatus(boolean optOut) {
        sOptOut = optOut;
        Log.d(TAG, "opt out " + optOut);
    }

    public static String getAppId() {
        return sAppId;
    }

    public static boolean getOptOutStatus() {
        return sOptOut;
    }
}
