/*
 * Registers a device against the stub server, opens the order screen for a title and taps
 * Download, then follows what the app does next. Depending on the case, that is an account-status
 * confirmation, direct delivery, or a refusal offering sign-in and registration. The stub's
 * device-credits value sets how many free issues the device has, and Devices.signIn supplies a
 * signed-in service instead. One test starts from an advised issue in the library and follows it
 * through the store and order screens into the reader. Results are polled with Wait.until because
 * catalogue updates and downloads complete after the triggering call returns.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Ordering an issue from its order screen, as a device registered on the server replacement. */
@RunWith(AppTestRunner.class)
public class NewOrderTest {

    /** Registers the device, with the given free issues, and opens the order screen of a title. */
    private static NewOrder openOrder(String credits, String cid) throws Exception {
        // The server is started and its credits are set before activation, so the device
        // registered next gets that many free issues.
        StubServer.start();
        StubServer.set("device-credits", credits);
        return openOrder(Devices.activate(Service.ActivationTypes.Implicit), cid);
    }

    /** Opens the order screen of a title on the given activation once its dates are in, and taps Download. */
    private static NewOrder openOrder(Service service, String cid) throws Exception {
        // The start's question about internal memory, answered yes (no memory card here).
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        // The order screen reads this catalogue, so it is built only after the update has ended
        // and titles are present.
        final Catalog catalog = Catalog.getCatalog(service);
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());
        NewOrder order = Robolectric.buildActivity(NewOrder.class, GApp.sInstance.getPageController().getNewOrder(cid)).setup().get();
        // This relies on the screen having shown a dialog while it loads. Download is tapped only
        // once the latest dialog is no longer showing.
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        order.findViewById(R.id.order_btn_ok).performClick();
        return order;
    }

    /**
     * Yields the latest dialog only when it is a showing AlertDialog whose title equals the given
     * string resource, and null otherwise. This keeps the wait going past other dialogs that
     * appear first.
     */
    private static AlertDialog dialogTitled(final int title) throws Exception {
        return Wait.until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && GApp.sInstance.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())) ? (AlertDialog) d : null;
        });
    }

    @Test
    public void confirmedOrderSpendsAFreeIssueAndDeliversItToTheLibrary() throws Exception {
        final NewOrder order = openOrder("2", "2301");
        // With two free issues, the order stops at the account status dialog, and its positive
        // button confirms the purchase.
        dialogTitled(R.string.account_status).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDelivered(order, "2301");
    }

    /** The order screen finished with RESULT_OK, and an issue of the title is in the library as the user's own. */
    private static void assertDelivered(NewOrder order, String cid) throws Exception {
        Wait.until(order::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        // owned is ORed over every item, so a single non-advice item with this cid is enough.
        // Advised rows of the same title do not count.
        boolean owned = false;
        for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
            owned |= item.getCid().equals(cid) && !item.isAdvice();
        }
        assertTrue(owned);
    }

    @Test
    public void aNewDeviceWithoutFreeIssuesGetsAFreeTitle() throws Exception {
        // With no credits, title 2201 is still delivered, and no confirmation dialog is clicked on
        // the way.
        assertDelivered(openOrder("0", "2201"), "2201");
    }

    @Test
    public void aSignedInPremiumAccountGetsAPaidTitle() throws Exception {
        // signIn returns the Service that the second openOrder overload uses in place of an
        // implicit activation.
        assertDelivered(openOrder(Devices.signIn("reader@example.com", "secret1"), "2301"), "2301");
    }

    @Test
    public void anAdvisedIssueOrderedFromItsLibraryRowDownloadsAndOpensOnPageOne() throws Exception {
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        // The explicit activation is made active before the library is built, so the library that
        // loads belongs to this new device.
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        Devices.runDownloadService();
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        // The new device's library is advised La Gazette (a free title) of 13 Dec, with its cover;
        // the title's first date is 12 Dec.
        MyLibraryItem advice = Wait.until(() -> {
            MyLibraryItem i = gazette("20261213");
            // The advice must be in the catalogue, still be an advice, have its cover, and appear
            // in the list adapter, because its row index is clicked next.
            return i != null && i.isAdvice() && i.hasThumbnail() && rowOf(library, i) >= 0 ? i : null;
        });

        shadowOf(library.getListView()).performItemClick(rowOf(library, advice));
        // Each screen's started intent is passed by hand to the next activity: the library row
        // opens the store, and the store opens the order screen.
        LocalStore store = Robolectric.buildActivity(LocalStore.class, shadowOf(library).getNextStartedActivity()).setup().get();
        NewOrder order = Robolectric.buildActivity(NewOrder.class, shadowOf(store).getNextStartedActivity()).setup().get();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        order.findViewById(R.id.order_btn_ok).performClick();
        Wait.until(order::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        // Ordering from the advice row delivers that advised date, not the title's first date.
        assertNull(gazette("20261212"));

        // assertSame checks that the same object changes from advice to a ready issue with pages,
        // so rowOf still finds it for the second click.
        assertSame(advice, Wait.until(() -> !advice.isAdvice() && advice.isReady() && advice.hasPages() ? advice : null));
        shadowOf(library.getListView()).performItemClick(rowOf(library, advice));
        NewspaperView reader = Robolectric.buildActivity(NewspaperView.class, shadowOf(library).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isFinishing());
        BasePageDisplay[] shown = ((BaseRenderView) reader.findViewById(R.id.newspaper_view_double)).getDisplayBox().getPageDisplay();
        // Index 1 is the right-hand display of the double view, and page 1 shown there means the
        // reader opened on page one.
        assertEquals(1, shown[1].mPage.getNumber());
    }

    private static MyLibraryItem gazette(String date) {
        for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
            if ("La Gazette".equals(item.getTitle()) && date.equals(item.getIssueDateString())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Matches by identity with ==, and returns -1 when the item is not in the adapter.
     */
    private static int rowOf(MyLibrary library, MyLibraryItem item) {
        for (int i = 0; i < library.getListAdapter().getCount(); i++) {
            if (library.getListAdapter().getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void withoutAFreeIssueTheOrderIsRefusedWithSignInAndRegisterOffers() throws Exception {
        NewOrder order = openOrder("0", "2301");
        // With no credits, title 2301 is refused, unlike 2201 in the free-title test.
        AlertDialog refused = dialogTitled(R.string.error_not_authorized_device);

        assertEquals(GApp.sInstance.getString(R.string.menu_authorize), refused.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals(GApp.sInstance.getString(R.string.btn_register), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertFalse(order.isFinishing());
        // The title was not delivered: either there is no row for that issue id, or the row is
        // still only an advice.
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem("230120261201");
        assertTrue(item == null || item.isAdvice());
    }
}
