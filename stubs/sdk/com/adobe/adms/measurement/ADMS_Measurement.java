// Stand-in for the Adobe AppMeasurement 3.x SDK (ADMS_Measurement), which no registry serves. It logs each call;
// nothing leaves the machine.
package com.adobe.adms.measurement;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Each call here only writes a debug log line; unlike the Adobe SDK, the report suite and tracking
 * server are ignored and no hit is sent.
 */
public class ADMS_Measurement {
    private static final String TAG = "ADMS_Measurement";
    private static ADMS_Measurement sInstance;

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (sInstance == null) sInstance = new ADMS_Measurement();
        return sInstance;
    }

    public void configureMeasurement(String reportSuiteIds, String trackingServer) {
        record("configure " + reportSuiteIds + " " + trackingServer);
    }

    public void startActivity(Context context) {
        record("start " + context.getClass().getSimpleName());
    }

    public void stopActivity() {
        record("stop");
    }

    public void trackAppState(String appState) {
        record("state " + appState);
    }

    public void trackEvents(String events, Hashtable<String, Object> contextData) {
        record("events " + events + " " + contextData);
    }

    public void track(Hashtable<String, Object> contextData) {
        record("track " + contextData);
    }

    private void record(String call) {
        Log.d(TAG, call);
    }
}
