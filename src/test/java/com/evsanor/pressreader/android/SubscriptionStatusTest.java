/*
 * Covers viewing and changing a subscription plan for signed-in stub accounts. SubscriptionStatus
 * shows the server's plan and opens ChangeSubscription. choosePlan selects a row and confirms it.
 * Outcomes are read from dialogs, started activities, toasts and the account controller's status.
 * AsyncTasks run inline, and the main looper is idled after clicks so that posted dialogs and
 * results exist before the assertions. Each test first signs in a different stub account, which
 * sets the plan the screens start from.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** My subscription: the plan the server holds, and changing it. */
@RunWith(AppTestRunner.class)
public class SubscriptionStatusTest {

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so the plan and card requests finish within
        // the clicks that start them.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * Builds ChangeSubscription from the given intent, ticks the selection control in the row at
     * position, and presses confirm. The caller deals with any dialog that confirm raises. Rows
     * are made through getView, so position must be below the adapter's count.
     */
    private static ChangeSubscription choosePlan(Intent intent, int position) {
        ChangeSubscription screen = Robolectric.buildActivity(ChangeSubscription.class, intent).setup().get();
        ListView plans = (ListView) screen.findViewById(R.id.reg_plan_list_view);
        plans.getAdapter().getView(position, null, plans).findViewById(R.id.reg_plan_item_selected).performClick();
        screen.findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    @Test
    public void showsThePlanAndAChangedPlanReloadsTheStore() throws Exception {
        Devices.signIn("reader@example.com", "secret1");
        SubscriptionStatus status = Robolectric.buildActivity(SubscriptionStatus.class,
                GApp.sInstance.getPageController().getSubscriptionStatus()).setup().get();
        // The screen shows the plan name Premium, while the extra passed to the change screen
        // below carries the code P1; the two places use different forms of the plan.
        assertEquals("Premium", ((TextView) status.findViewById(R.id.subscription_name)).getText().toString());

        status.findViewById(R.id.btn_subscription_change).performClick();
        Intent change = shadowOf(status).getNextStartedActivity();
        assertEquals("P1", change.getStringExtra("subscriptionName"));
        // The plan is paid until later: the change asks to confirm first.
        ChangeSubscription screen = choosePlan(change, 2);
        // Accepts the confirmation; idling the main looper afterwards lets the posted change and
        // the start of the store run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(LocalStore.class.getName(), store.getComponent().getClassName());
        // The store is opened with action 3, and the plan read below shows the change already
        // reached the account status.
        assertEquals(3, store.getIntExtra("action", 0));
        assertEquals("Basic", GApp.sInstance.getAccountController().getAccountStatus().getSubscriptionPlan());
    }

    @Test
    public void aPaidPlanWithNoCardOnFileAsksForTheCard() throws Exception {
        Devices.signIn("lapsed@example.com", "secret2");
        // This account is asked for a card when it confirms row 1, and the dialog's positive
        // button leads to the card screen.
        ChangeSubscription screen = choosePlan(GApp.sInstance.getPageController().getChangeSubscription(), 1);
        // The first idle lets the dialog appear; the second lets its positive action start the
        // card screen.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The card screen is started for a result, so its intent is taken from the for-result
        // record.
        Intent card = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChangeCCInfo.class.getName(), card.getComponent().getClassName());
        // The status still reads Basic: asking for a card does not change the plan by itself.
        assertEquals("Basic", GApp.sInstance.getAccountController().getAccountStatus().getSubscriptionPlan());
    }

    @Test
    public void aRefusedCardIsNotKept() throws Exception {
        Devices.signIn("lapsed@example.com", "secret2");
        ChangeCCInfo card = Robolectric.buildActivity(ChangeCCInfo.class, GApp.sInstance.getPageController().getChangeCCInfo()).setup().get();
        // Idles after setup so work the card screen posts at start finishes before the fields are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        // fields and values are parallel arrays: values[i] goes into the view with id fields[i],
        // so both must keep the same order and length.
        int[] fields = {R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv,
                R.id.payment_credit_card_street, R.id.payment_credit_card_city, R.id.payment_credit_card_zip};
        String[] values = {"Lapsed Reader", "4242424242424241", "123", "1 High Street", "London", "N1 1AA"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) card.findViewById(fields[i])).setText(values[i]);
        }
        card.findViewById(R.id.payment_btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal shows as a toast, and the screen stays open instead of finishing.
        assertEquals("Invalid credit card", ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());
    }
}
