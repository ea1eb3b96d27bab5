/*
 * Exercises the free trial in two ways. The first test drives PRRequests directly, then fires the
 * scheduled alarms in turn to check the hour-left notification and its removal. The second goes
 * through MyLibrary: the first start shows the trial offer in a WebViewDialog, a simulated page
 * call activates the trial, and a second start must open no further dialog. Robolectric shadows
 * stand in for alarms, notifications and dialogs. The main looper is idled after each alarm so its
 * receiver runs.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.android.view.WebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** A device takes the free trial: the library offers it once, one hour before it ends a notification says so, and the end clears it. */
@RunWith(AppTestRunner.class)
public class TrialReminderTest {

    @Test
    public void activatedTrialRemindsAnHourBeforeItsEndAndClearsAtTheEnd() throws Exception {
        Devices.activate(Service.ActivationTypes.Implicit);
        // A result of 1 is what this not-yet-activated device gets when asking whether to offer
        // the trial.
        assertEquals(1, PRRequests.checkFreeTrialDialog());
        PRRequests.activateFreeTrial();
        assertTrue(GApp.sInstance.getAccountController().getAccountStatus().isTrial());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) GApp.sInstance.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) GApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager.ScheduledAlarm hourLeft = alarms.getNextScheduledAlarm();
        // The reminder is due 23 hours from now, within a 60000 ms tolerance; being one hour
        // before the end, it places the end 24 hours out.
        assertEquals(23 * 3600_000L, hourLeft.getTriggerAtMs() - System.currentTimeMillis(), 60_000L);
        // Sending the PendingIntent by hand stands in for the alarm going off.
        hourLeft.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 500 is the one the reminder posts and the end alarm clears.
        Notification shown = notifications.getNotification(500);
        assertEquals(GApp.sInstance.getString(R.string.start_your_pressreader_trial_hour_left, GApp.sInstance.getString(R.string.app_name)),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After the reminder has fired, the next scheduled alarm is the trial's end.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(500));
    }

    @Test
    public void theLibraryOffersTheTrialAtTheFirstStartAndOpensWithoutADialogDuringIt() throws Exception {
        // The start's question about internal memory, answered yes (no memory card here).
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        Devices.activate(Service.ActivationTypes.Implicit).setActive();
        Devices.runDownloadService();
        ActivityController<MyLibrary> first = Robolectric.buildActivity(MyLibrary.class).setup();
        // Polls until the newest dialog is a WebViewDialog that is showing and returns it; null
        // keeps the wait going.
        WebViewDialog offer = Wait.until(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (WebViewDialog) ShadowDialog.getLatestDialog() : null);
        // The offer page's button, through the dialog's bridge.
        offer.getWebViewDialogController().onCallInvoked("call?cmd=activateFreeTrial");
        // Waiting for the dialog to close keeps the trial check below from running before
        // activation is done.
        Wait.until(() -> !offer.isShowing());
        assertTrue(AccountStatus.getCachedIsFreeTrial());
        // The first library is fully torn down before a second is built, so the second setup is a
        // fresh start.
        first.pause().stop().destroy();

        // Counts the dialogs shown so far, so the comparison below catches any new one the second
        // start opens.
        int shown = ShadowDialog.getShownDialogs().size();
        MyLibrary second = Robolectric.buildActivity(MyLibrary.class).setup().get();
        // The server has no offer during the trial.
        Wait.until(() -> ResourceUrl.DIALOGS.getLastCheckFreeTrial(-100) == 0);
        // The short sleep plus an idle give any dialog posted after that check time to show before
        // counting.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertFalse(second.isFinishing());
    }
}
