/*
 * Subscribes a title on StubServer through Subscription.manageSubscriptions, then opens the
 * Subscriptions screen. It unsubscribes through the list row and its dialog and checks the screen,
 * the server's list and the auto-delivery setting. AsyncTask work runs inline and the download
 * service is bound first, so each idle of the main looper delivers the pending results.
 */
package com.evsanor.pressreader.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Auto-delivery: the titles subscribed on the server, and unsubscribing one. */
@RunWith(AppTestRunner.class)
public class SubscriptionsTest {

    @Test
    public void listsTheSubscribedTitleAndUnsubscribingTurnsAutoDeliveryOff() throws Exception {
        // With InlineExecutorService, AsyncTask background work runs on the calling thread, so a
        // single looper idle afterwards is enough to deliver the results.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Devices.runDownloadService();
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        // Both listener callbacks are left empty; the outcome is checked through isAutoDelivery
        // after the looper idles.
        Subscription.manageSubscriptions("2201", false, false, true, false, new Subscription.OnSubscriptionProcessedListener() {
            public void onError(String errorMessage) {
            }

            public void onSubscriptionProcessed() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GApp.sInstance.getUserSettings().isAutoDelivery());

        Subscriptions screen = Robolectric.buildActivity(Subscriptions.class, GApp.sInstance.getPageController().getSubscriptions()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows are expected, with the subscribed title at position 1; row 0 is not checked
        // here.
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("La Gazette", ((Subscription) screen.getListAdapter().getItem(1)).getTitle());

        // A click on position 1 asks for confirmation, and the positive button unsubscribes that
        // title.
        shadowOf(screen.getListView()).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen.getListAdapter().getCount());
        // The list is fetched from the server again, so this check does not depend on the screen's
        // adapter.
        assertTrue(Subscription.loadSubscriptionsFromServer().isEmpty());
        assertFalse(GApp.sInstance.getUserSettings().isAutoDelivery());
    }
}
