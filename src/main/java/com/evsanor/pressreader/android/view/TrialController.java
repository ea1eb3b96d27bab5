/*
 * Shows the trial reminder notification and schedules alarms for later reminders. The constructor
 * registers GlobalBroadcastReceiver for connectivity changes and the hour-left action.
 * handleNetworkChanged tells every TrialListener, then shows a reminder armed through
 * setRemindTrialOnNetworkChanged once the network is up. Alarms broadcast to that same receiver
 * with the hour-left or trial-end action. Every notification uses one id, so each replaces the
 * previous one.
 */
package com.evsanor.pressreader.android.view;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.GlobalBroadcastReceiver;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

import java.util.ArrayList;
import java.util.List;

public class TrialController {

    private final static int TRIAL_ID = 500;//just ID for trial Notification

    public interface TrialListener {
        public void onNetworkChanged();
    }

    /**
     * Armed by setRemindTrialOnNetworkChanged; it is cleared only after a reminder is shown while
     * the network is available.
     */
    private boolean remindTrialOnNetworkChanged;
    /**
     * Kept in insertion order and may hold duplicates; remove drops one occurrence.
     */
    final List<TrialListener> listeners = new ArrayList<TrialListener>();

    private static final String SETTINGS = "TRIAL_SETTINGS";
    private static final String SETTINGS_HOUR_LEFT = "hour_left_time";

    public TrialController() {
        // Registers on the application context, so each new TrialController adds one more receiver
        // instance.
        registerdReceiver();
    }

    public void addListener(TrialListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TrialListener listener) {
        listeners.remove(listener);
    }

    private void registerdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("ACTION_NOTIFY_TRIAL_HOUR_LEFT");
        GApp.sInstance.registerReceiver(new GlobalBroadcastReceiver(), filter);
    }

    public void setRemindTrialOnNetworkChanged(boolean remindTrialOnNetworkChanged, boolean needClear) {
        this.remindTrialOnNetworkChanged = remindTrialOnNetworkChanged;

        // needClear removes the shown notification and the pending hour-left alarm; the trial-end
        // alarm stays scheduled.
        if (needClear) {
            clearNotification();
            cancelTimerOneHourLeft();
        }
    }

    public void clearNotification() {
        final NotificationManager notificationManager = (NotificationManager) GApp.sInstance.getSystemService(GApp.sInstance.NOTIFICATION_SERVICE);
        notificationManager.cancel(TRIAL_ID);
    }

    public void cancelTimerOneHourLeft() {
        final AlarmManager alarmManager = (AlarmManager) GApp.sInstance.getSystemService(GApp.sInstance.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent("ACTION_NOTIFY_TRIAL_HOUR_LEFT"));
    }

    public void handleNetworkChanged() {
        for (TrialListener listener : listeners) {
            listener.onNetworkChanged();
        }

        // The reminder is one-shot, but while the network is down it stays armed for the next
        // change.
        if (remindTrialOnNetworkChanged) {
            if (NetworkConnectionChecker.isNetworkAvailable()) {
                notifyUseTrial();
                remindTrialOnNetworkChanged = false;
            }
        }
    }

    public void notifyUseTrial() {
        final String msg = GApp.sInstance.getString(R.string.start_your_pressreader_trial, GApp.sInstance.getString(R.string.app_name));
        notifyTrial(msg);
    }

    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(GApp.sInstance, GlobalBroadcastReceiver.class);
        intent.setAction(action);
        // Request code 0 leaves the action as the only difference, so hour-left and trial-end
        // intents stay distinct. A repeat for the same action cancels and replaces the earlier
        // one, and that match is what lets cancelTimerOneHourLeft remove the alarm.
        return PendingIntent.getBroadcast(GApp.sInstance, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void notifyOneHourLeft(long delay) {
        final AlarmManager alarmManager = (AlarmManager) GApp.sInstance.getSystemService(GApp.sInstance.ALARM_SERVICE);
        // With RTC_WAKEUP the argument is a wall-clock time in milliseconds, so delay must be an
        // absolute moment, not an interval.
        alarmManager.set(AlarmManager.RTC_WAKEUP, delay, getPendingIntent("ACTION_NOTIFY_TRIAL_HOUR_LEFT"));
    }

    public void notifyTrialEnd(long delay) {
        final AlarmManager alarmManager = (AlarmManager) GApp.sInstance.getSystemService(GApp.sInstance.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, delay, getPendingIntent("ACTION_NOTIFY_TRIAL_END"));
    }

    public void notifyOneHourLeft() {
        final SharedPreferences settings = GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        final long oldTime = settings.getLong(SETTINGS_HOUR_LEFT, 0);
        final long now = System.currentTimeMillis();
        // Limits reminders to one per hour (3,600,000 ms), and abs also covers a clock set
        // backwards. The stored default of 0 lets the first call through. Example: last shown at
        // 10:00 and called at 10:40 gives 40 minutes, so nothing shows.
        if (Math.abs(now - oldTime) > (1000 * 60 * 60)) {
            final String msg = GApp.sInstance.getString(R.string.start_your_pressreader_trial_hour_left, GApp.sInstance.getString(R.string.app_name));
            notifyTrial(msg);

            // The timestamp is saved only when a trial end date is known, so without one every
            // call shows the reminder again.
            if (AccountStatus.getTrialEndDate() != null) {
                notifyTrialEnd(AccountStatus.getTrialEndDate().getTime());
                final SharedPreferences.Editor edit = GApp.sInstance.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit();
                edit.putLong(SETTINGS_HOUR_LEFT, System.currentTimeMillis());
                edit.commit();
            }

        }
    }

    private void notifyTrial(String msg) {
        Notification notification = new Notification(R.drawable.icon, GApp.sInstance.getString(R.string.start_your_pressreader_trial_ticker),
                System.currentTimeMillis());

        Intent notificationIntent = GApp.sInstance.getPageController().getMain();
        // SINGLE_TOP with CLEAR_TOP brings an existing main activity forward instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(GApp.sInstance.getApplicationContext(), 0, notificationIntent, 0);

        notification.setLatestEventInfo(GApp.sInstance, GApp.sInstance.getString(R.string.app_name), msg, contentIntent);

        // Stops sound and vibration from repeating when the notification under this id is updated.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


        final NotificationManager notificationManager = (NotificationManager) GApp.sInstance.getSystemService(GApp.sInstance.NOTIFICATION_SERVICE);
        notificationManager.notify(TRIAL_ID, notification);

    }
}
