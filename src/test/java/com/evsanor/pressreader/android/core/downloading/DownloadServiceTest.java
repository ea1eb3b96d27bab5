/*
 * Tests auto-delivery and mirror failover in the download code under Robolectric. The first two
 * tests reset storage, activate a device and run the download service, then make an issue due: one
 * orders it on the stub server, the other subscribes from a title's order screen. Idling the main
 * looper fifteen minutes lets the pending check run, and each test then waits for a ready library
 * item and a completion notification. The third gives a DownloadTask two local mirrors, one that
 * answers 503 to its first ten requests and one that never replies, and checks the file still
 * arrives. The static download pool and app singletons carry state between tests.
 */
package com.evsanor.pressreader.android.core.downloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Auto-delivery: an issue ordered on the server, or of a subscribed title, arrives in the library on the service's next check. */
@RunWith(AppTestRunner.class)
public class DownloadServiceTest {

    /**
     * The start's question about internal memory, answered yes (no memory card here). The download
     * pool is static and outlives a test: one that an earlier test's download paused for want of
     * storage looks at the storage again, as a storage broadcast would make it.
     */
    private static void storageAvailable() throws Exception {
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        // The pool sits in a private static field, so reflection reaches it, and get(null) works
        // because no instance is needed.
        Field pool = DownloadTask.class.getDeclaredField("mDownloadManager");
        pool.setAccessible(true);
        ((DownloadManager) pool.get(null)).pausing();
    }

    @Test
    public void nextDeliveryCheckDownloadsTheOrderedIssueAndTellsTheUser() throws Exception {
        StubServer.start();
        // One free issue for the new device, which orders a paid title.
        StubServer.set("device-credits", "1");
        storageAvailable();
        // Clearing the database keeps an item left by an earlier test from satisfying the wait
        // below.
        DatabaseHelper.clearDatabase();
        Devices.activate(Service.ActivationTypes.Implicit).setActive();
        // The library item id checked later is this cid followed by the date as yyyyMMdd: 2102 and
        // 20261212 give 210220261212.
        PRRequests.requestIssue("2102", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-12"), false);
        Devices.runDownloadService();
        // The user turns auto-delivery on: the setting tells the bound service to check the queue.
        GApp.sInstance.getUserSettings().setAutoDelivery(true, true);
        // Runs main-thread work scheduled up to fifteen minutes ahead, which takes in the
        // service's next queue check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        MyLibraryItem item = Wait.until(() -> {
            MyLibraryItem i = GApp.sInstance.getMyLibraryCatalog().findItem("210220261212");
            return i != null && i.isReady() ? i : null;
        });

        assertTrue(item.getLayoutFile().length() > 0);
        NotificationManager nm = (NotificationManager) GApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning null while the manager has no notifications keeps Wait polling; otherwise the
        // last one in its list is taken.
        Notification done = Wait.until(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null
                : shadowOf(nm).getAllNotifications().get(shadowOf(nm).getAllNotifications().size() - 1));
        // The expected ticker is the completion string formatted with the title's name.
        assertEquals(String.format(GApp.sInstance.getString(R.string.download_issue_complete), "Daily Example Weekend"), String.valueOf(done.tickerText));
    }

    @Test
    public void aTitleSubscribedOnItsOrderScreenHasItsLatestIssueDownloadedOnTheNextCheck() throws Exception {
        storageAvailable();
        Devices.runDownloadService();
        Service service = Devices.activate(Service.ActivationTypes.Implicit);
        service.setActive();
        Catalog catalog = Catalog.getCatalog(service);
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());
        // La Gazette (free): its order screen's "Subscribe to this title" ticked, then left with Cancel.
        NewOrder order = Robolectric.buildActivity(NewOrder.class, GApp.sInstance.getPageController().getNewOrder("2201")).setup().get();
        // Each click waits until the latest dialog has closed, so the click lands on the order
        // screen rather than behind a dialog.
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        order.findViewById(R.id.order_cb_subscribe).performClick();
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        order.findViewById(R.id.order_btn_cancel).performClick();
        // Ticking subscribe turns auto-delivery on even though the order itself is cancelled.
        assertTrue(GApp.sInstance.getUserSettings().isAutoDelivery());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        MyLibraryItem item = Wait.until(() -> {
            MyLibraryItem i = GApp.sInstance.getMyLibraryCatalog().findItem("220120261213");
            // An advice entry under the same id does not count; only a real, ready issue ends the
            // wait.
            return i != null && !i.isAdvice() && i.isReady() ? i : null;
        });
        NotificationManager nm = (NotificationManager) GApp.sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = Wait.until(() -> shadowOf(nm).getNotification(DownloadService.NOTIFICATION_DOWNLOADED_ID));
        assertEquals(String.format(GApp.sInstance.getString(R.string.download_issue_complete), "La Gazette"), String.valueOf(done.tickerText));
        // The notification's saved intent opens the library, which should go on to start the
        // reader.
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
        // The reader is expected to open the very item object the library catalog holds.
        assertSame(item, GApp.sInstance.getMyLibraryCatalog().getCurrent());
    }

    /** A part's first mirror, busy at first, is asked again once its last mirror has timed out. */
    @Test
    public void afterATimeoutOnTheLastMirrorTheFirstIsAskedAgain() throws Exception {
        storageAvailable();
        AtomicInteger asked = new AtomicInteger();
        HttpServer first = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        first.createContext("/", exchange -> {
            byte[] body = "page".getBytes();
            // Requests one to ten get 503 with no body (length -1); the eleventh and later get 200
            // with the four bytes "page".
            boolean ready = asked.incrementAndGet() > 10;
            exchange.sendResponseHeaders(ready ? 200 : 503, ready ? body.length : -1);
            exchange.getResponseBody().write(ready ? body : new byte[0]);
            exchange.close();
        });
        first.start();
        // Takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            File file = new File(GApp.sInstance.getCacheDir(), "mirrors/page.png");
            AtomicReference<Boolean> done = new AtomicReference<Boolean>();
            // The mirrors are listed first-then-silent, so after the first's 503s and the silent
            // one's timeout the task must go back to the first mirror to finish.
            new DownloadTask(1, Arrays.asList("http://127.0.0.1:" + first.getAddress().getPort() + "/page.png",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/page.png"), file).setOnDownloadCompleteListener(done::set).execute();

            // Wait returns once the completion listener has set a non-null result, which must be
            // TRUE.
            assertEquals(Boolean.TRUE, Wait.until(done::get));
            assertEquals("page", new String(Files.readAllBytes(file.toPath())));
        } finally {
            // The HTTP server is stopped even when an assertion fails; the silent socket is closed
            // by the try-with-resources.
            first.stop(0);
        }
    }
}
