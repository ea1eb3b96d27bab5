// Stand-in for the Crittercism crash-reporting SDK, which no registry serves. It logs what it is given;
// it installs no crash handler and sends nothing.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Crittercism {
    private static final String TAG = "Crittercism";

    private Crittercism() {
    }

    public static void init(Context context, String appId, JSONObject config) {
        Log.d(TAG, "init " + appId);
    }

    public static void setOptOutStatus(boolean optOut) {
        Log.d(TAG, "opt out " + optOut);
    }
}
