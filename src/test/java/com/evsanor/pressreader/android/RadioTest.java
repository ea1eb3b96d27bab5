/*
 * Drives the listen flow end to end against the stub server. It starts the stub, grants one device
 * credit, and authorizes and activates a device. Once the title catalog has loaded, it orders an
 * issue and waits until the library holds it ready. It then opens that issue in NewspaperView and
 * clicks the actions button. It builds Radio from the intent that click started and checks the
 * first title and the title after pressing next. Each step needs the one before: the order needs
 * an active device and a loaded catalog, and the reader needs a ready library item.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Listening to an issue that the server replacement reads out, from the reader's Listen button. */
@RunWith(AppTestRunner.class)
public class RadioTest {

    /**
     * Reads the title from whichever child the preview switcher shows at the moment, so the result
     * follows each switch between articles; callers treat an empty string as not loaded yet.
     */
    private static String shownTitle(Radio radio) {
        View current = ((ViewSwitcher) radio.findViewById(R.id.article_preview_switcher)).getCurrentView();
        return ((TextView) current.findViewById(R.id.article_preview_title)).getText().toString();
    }

    @Test
    public void theReadersListenPlaysTheIssueFromItsFirstArticleAndSkipsToTheNext() throws Exception {
        // as the launcher registers the device: implicitly, on the app's built-in address, with the online services
        StubServer.start();
        // Daily Example is a paid title: the device gets one free issue for it.
        StubServer.set("device-credits", "1");
        // One credit was set just before this call, so the device has a free issue to spend on the
        // paid title ordered below.
        Service device = DeviceAuthorizationManager.authorize();
        device.setActive();
        Catalog titles = Catalog.getCatalog(device);
        // Titles must be loaded before an issue can be requested, so this waits for both the
        // update to end and the list to be non-empty.
        Wait.until(() -> !titles.isUpdating() && !titles.isEmpty());
        // The start's question about internal memory, answered yes (no memory card here).
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        // The library key looked up below is the title id joined to this date in the same yyyyMMdd
        // form: 2101 followed by 20261213 gives 210120261213.
        PRRequests.requestIssue("2101", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261213"), false);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        catalog.syncItemsList();
        // The lambda gives null until the synced item both exists and reports ready; the test then
        // uses the item it returns.
        MyLibraryItem item = Wait.until(() -> {
            MyLibraryItem i = catalog.findItem("210120261213");
            return i != null && i.isReady() ? i : null;
        });
        // The reader is opened on the ready issue by adding its id as the issue_id extra to the
        // intent the page controller builds.
        NewspaperView reader = Robolectric.buildActivity(NewspaperView.class,
                GApp.sInstance.getPageController().getNewspaperView().putExtra("issue_id", item.getIssueId())).setup().get();
        // The Listen entry point is the actions toolbar button, and it must be visible before it
        // is clicked.
        View listen = reader.findViewById(R.id.paperview_tbbtn_actions);
        assertEquals(View.VISIBLE, listen.getVisibility());

        listen.performClick();
        // Under Robolectric a click only records the started intent, so Radio is built by hand
        // from the intent the reader started.
        final Radio radio = Robolectric.buildActivity(Radio.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        assertEquals("Council approves new river bridge", Wait.until(() -> shownTitle(radio).isEmpty() ? null : shownTitle(radio)));
        // Only the part of the section label before the first " - " is compared, so anything after
        // the separator is ignored.
        assertEquals("News", ((TextView) radio.findViewById(R.id.radio_issue_section)).getText().toString().split(" - ")[0]);

        radio.findViewById(R.id.playback_control_next).performClick();
        // Waits until the shown title no longer starts with Council, meaning the switcher has
        // moved off the first article, and then expects the second article's title.
        assertEquals("Rail fares to stay level next year", Wait.until(() -> shownTitle(radio).startsWith("Council") ? null : shownTitle(radio)));
    }
}
