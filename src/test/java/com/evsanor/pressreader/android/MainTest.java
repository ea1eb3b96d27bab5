/*
 * Starts the launcher activity three ways, on a device with no service yet. The first uses a deep
 * link whose server parameter picks the delivery address. The second uses the launcher intent,
 * which falls back to the built-in address. The third points at an address where nothing answers.
 * A successful start needs the first alert dialog accepted before Main starts the library. Results
 * are polled with Wait.until because registration and downloads complete after setup returns.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, started as the launcher starts it or by its deep link, on a device with no service yet. */
@RunWith(AppTestRunner.class)
public class MainTest {

    /**
     * Builds a VIEW intent for the pressreader scheme and puts the address in its server parameter
     * as given, without URL-encoding it.
     */
    private static Main start(String server) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pressreader://open?server=" + server));
        return Robolectric.buildActivity(Main.class, link).setup().get();
    }

    @Test
    public void deepLinkRegistersTheDeviceOnThatServerAndOpensTheLibrary() throws Exception {
        // The stub server is started before Main is built, so the registration that follows has a
        // server to answer it.
        StubServer.start();
        final Main main = start(StubServer.url());
        // The sandbox has no memory card: the user agrees to use internal memory.
        Wait.until(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started intent is polled for rather than read once, because Main starts the library
        // only after the dialog is answered and registration has run.
        Intent next = Wait.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(MyLibrary.class.getName(), next.getComponent().getClassName());
        // The active service records the address from the link, which shows that the deep link
        // chose the server.
        assertEquals(StubServer.url(), Service.getActive().getServerUrl());
        assertTrue(main.isFinishing());
        // The catalogue and the resource bundles come from that server.
        long service = Service.getActive().getId();
        // Both conditions must hold together: four newspapers stored under the new service's id,
        // and the dialogs bundle downloaded, which shows the catalogue was saved for this
        // activation.
        assertTrue(Wait.until(() -> Newspaper.getNewspapersCount(service) == 4 && ResourceUrl.DIALOGS.isDownloaded()));
        assertEquals(2, Country.getCountries(service).size());
    }

    @Test
    public void theLauncherRegistersTheDeviceImplicitlyOnTheBuiltInAddress() throws Exception {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
        Wait.until(ShadowAlertDialog::getLatestAlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Wait.until(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(MyLibrary.class.getName(), next.getComponent().getClassName());
        // As on a phone: an implicit device, online on the address that the hosts file points here.
        assertTrue(Service.getActive().isImplicitlyActivated());
        assertFalse(Service.getActive().isOffline());
    }

    @Test
    public void unreachableServerOffersRetryAndCancelClosesTheApp() throws Exception {
        // Nothing in this test answers at this local address, so registration fails and Main
        // offers a retry instead of continuing.
        Main main = start("http://127.0.0.1:9/epaper/services/deliveryqueue.ashx");
        AlertDialog dialog = Wait.until(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(main.getString(R.string.btn_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the negative click queued, so finish has been
        // called before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
