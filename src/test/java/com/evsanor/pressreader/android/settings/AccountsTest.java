/*
 * Signs an account in on StubServer and opens the Accounts screen from the page controller's
 * intent. It then deauthorizes the account through its list row and the confirmation dialog.
 * Finally it polls until the app is down to one implicitly activated service and checks the rows
 * that follow.
 */
package com.evsanor.pressreader.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Accounts: the signed-in account is shown and signed out. */
@RunWith(AppTestRunner.class)
public class AccountsTest {

    /**
     * Builds a fresh view for the position, with no view to reuse, and reads the text of the child
     * with the given id; that child must be a TextView.
     */
    private static String row(ListView list, int position, int field) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    @Test
    public void deauthorizingTheAccountUnregistersItAndOffersSignInAgain() throws Exception {
        Devices.signIn("reader@example.com", "secret1");
        Accounts screen = Robolectric.buildActivity(Accounts.class, GApp.sInstance.getPageController().getAccounts()).setup().get();
        ListView list = screen.getListView();
        assertEquals("reader@example.com", row(list, 0, R.id.pref_summary));

        View account = list.getAdapter().getView(0, null, list);
        // A click on row 0 opens a confirmation dialog, and its positive button performs the
        // deauthorization.
        list.performItemClick(account, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Once its server has unregistered it, the device registers implicitly on the built-in address:
        // its row is disabled, and sign in and register follow.
        assertTrue(Wait.until(() -> Service.getServices().size() == 1 && Service.getActive().isImplicitlyActivated()
                && !list.getAdapter().getView(0, null, list).isEnabled()));
        // Wait.until yields null rather than throwing after about 30 s, so the assertTrue above
        // fails a slow sign-out, and these row checks run only after it passes.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.menu_authorize), row(list, 1, R.id.pref_title));
        assertEquals(screen.getString(R.string.btn_register), row(list, 2, R.id.pref_title));
    }
}
