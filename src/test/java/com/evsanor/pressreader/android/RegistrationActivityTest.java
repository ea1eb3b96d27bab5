/*
 * Checks registration end to end against the stub server. First it proves the new credentials are
 * refused. It then opens Accounts and follows it to the registration screen, fills the email and
 * both password fields, and picks the first plan. Finally it submits from the summary. Success is
 * judged by the active service becoming authorized under the new email. AsyncTasks run inline, so
 * the background work started by each click finishes inside that click.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.settings.Accounts;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/** Registration: a new account on the free plan is created on the server. */
@RunWith(AppTestRunner.class)
public class RegistrationActivityTest {

    @Before
    public void setUp() {
        // Makes AsyncTask work run on the calling thread, so the requests behind each registration
        // step complete before performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * Iterates over a copy of the service list, so deleting services never touches the collection
     * being looped over.
     */
    private static void forgetServices() {
        for (Service s : new ArrayList<Service>(Service.getServices())) {
            s.delete();
        }
    }

    /** Signs in with the app's own request on a device activated on the server replacement. */
    private static boolean signsIn(String user, String password) throws Exception {
        // Clears every service first, so the sign-in below runs on a freshly activated implicit
        // device rather than one left from earlier.
        forgetServices();
        Devices.activate(Service.ActivationTypes.Implicit);
        // A sign-in that throws counts as refused, just like one that returns null, so both give
        // false.
        try {
            return Devices.signIn(user, password) != null;
        } catch (Exception refused) {
            return false;
        }
    }

    @Test
    public void aNewAccountOnTheFreePlanIsCreatedOnTheServer() throws Exception {
        StubServer.start();
        // The account must not exist yet: signing in with these credentials has to fail before
        // registration.
        assertFalse(signsIn("new.reader@example.com", "secret3"));

        Accounts accounts = Robolectric.buildActivity(Accounts.class, GApp.sInstance.getPageController().getAccounts()).setup().get();
        ListView rows = accounts.getListView();
        // The register row is taken as the last row of the accounts list: with n rows it clicks
        // position n - 1.
        int register = rows.getAdapter().getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(register, null, rows), register, 0);
        // Registration is started for a result, so its intent is read from the started-for-result
        // record.
        Intent intent = shadowOf(accounts).getNextStartedActivityForResult().intent;
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();

        ((TextView) screen.findViewById(R.id.user_email)).setText("new.reader@example.com");
        ((TextView) screen.findViewById(R.id.user_pwd)).setText("secret3");
        ((TextView) screen.findViewById(R.id.user_confrim_pwd)).setText("secret3");
        screen.findViewById(R.id.registration_next_button).performClick();
        ListView plans = (ListView) screen.findViewById(R.id.reg_plan_list_view);
        // The plan list has no adapter until the first Next click has loaded the plans, so this
        // polls until getAdapter returns non-null.
        assertNotNull(Wait.until(plans::getAdapter));
        // Row 0 is expected to hold the free plan, which the summary check below confirms by
        // showing Free.
        plans.getAdapter().getView(0, null, plans).findViewById(R.id.reg_plan_item_selected).performClick();
        // A free plan skips the card page and goes to the summary.
        screen.findViewById(R.id.registration_next_button).performClick();
        assertEquals("Free", ((TextView) screen.findViewById(R.id.subscription_plan)).getText().toString());
        // This is the final submit; the wait that follows allows the sign-in after it to finish on
        // its own time.
        screen.findViewById(R.id.registration_process_button).performClick();
        // The sign-in that follows activates the device with the new account on the built-in address.
        assertTrue(Wait.until(() -> Service.isUserAuthorized() && "new.reader@example.com".equals(Service.getActive().getUserName())));
    }
}
