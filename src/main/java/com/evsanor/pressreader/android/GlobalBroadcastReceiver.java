/*
 * Dispatches three broadcast actions, matched on the exact action string, to the trial controller
 * that GApp.sInstance creates on first use; intents with any other action do nothing.
 */
package com.evsanor.pressreader.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards connectivity changes and trial notification broadcasts to the trial controller.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFY_TRIAL_HOUR_LEFT = "ACTION_NOTIFY_TRIAL_HOUR_LEFT";
    public static final String ACTION_NOTIFY_TRIAL_END = "ACTION_NOTIFY_TRIAL_END";
    public static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // equals is called on the constant, so an intent with a null action falls through every
        // branch without throwing.
        if (ANDROID_NET_CONN_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
            GApp.sInstance.getTrialController().handleNetworkChanged();
        } else if (ACTION_NOTIFY_TRIAL_HOUR_LEFT.equals(intent.getAction())) {
            GApp.sInstance.getTrialController().notifyOneHourLeft();
        } else if (ACTION_NOTIFY_TRIAL_END.equals(intent.getAction())) {
            GApp.sInstance.getTrialController().clearNotification();
        }
    }
}
