/*
 * Three checks on MyLibraryCatalog and its database. The first: an order synced twice leaves one
 * entry whose id survives a reload, every other entry is advice, and the pending issue open is
 * reported. The second: a deleted item is gone from both the shared catalog and a freshly loaded
 * one. The third: the widget list keeps only the items whose state flags are complete enough. The
 * store helper writes items straight through the DB adapter, so catalogs built afterwards load
 * them from the database.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The library filled from the server replacement's delivery queue after an order, as OrderHelper
 * does it (get-issues, then syncItemsList, which also reports issue opens), and loaded back from
 * the database.
 */
@RunWith(AppTestRunner.class)
public class MyLibraryCatalogTest {

    /** An issue stored as the catalog stores a delivered one. */
    private static void store(String issueId, int state) {
        MyLibraryItem item = new MyLibraryItem();
        item.mIssueId = issueId;
        item.mTitle = issueId;
        item.mCountry = "GB";
        item.mLanguage = "en";
        item.mServiceName = "test";
        // mState takes a set of state flags; callers pass single flags or OR several of them
        // together.
        item.mState.set(state);
        MyLibraryItemDbAdapter.insert(item);
    }

    @Test
    public void syncAfterOrderStoresTheIssueOnceAndStartsItsDownload() throws Exception {
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        // Records an open of issue 210120261212 now; the sync is expected to report it, so no
        // unreported rows remain below.
        MyLibraryStatsDbAdapter.insert("210120261212", new Date());
        // Title 2201 on 20261212 gives the library id 220120261212 that is looked up below.
        PRRequests.requestIssue("2201", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261212"), false, null);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        catalog.syncItemsList();

        MyLibraryItem ordered = catalog.findItem("220120261212");
        assertEquals("La Gazette", ordered.getTitle());
        assertTrue(ordered.isDownloading());
        // A new catalog loads from the database, so matching ids show the synced item was saved
        // and not only held in memory.
        assertEquals(ordered.getId(), new MyLibraryCatalog().findItem("220120261212").getId());

        List<MyLibraryItem> added = new ArrayList<MyLibraryItem>();
        List<MyLibraryItem> synced = new ArrayList<MyLibraryItem>();
        // A second sync with nothing new must still succeed while adding and changing no items.
        assertTrue(catalog.syncItemsList(added, synced));
        assertTrue(added.isEmpty() && synced.isEmpty());
        Cursor unreported = MyLibraryStatsDbAdapter.getUnreportedItems();
        assertEquals(0, unreported.getCount());
        unreported.close();
        // The database is closed here, and getItems below must still answer afterwards.
        DatabaseHelper.closeDatabase();
        int copies = 0;
        for (MyLibraryItem item : catalog.getItems()) {
            copies += item.getIssueId().equals("220120261212") ? 1 : 0;
            // Every item except the ordered issue is advice, and the ordered issue is not.
            assertEquals(!item.getIssueId().equals("220120261212"), item.isAdvice());
        }
        assertEquals(1, copies);
    }

    @Test
    public void deletedItemIsGoneFromListAndDatabase() {
        store("210120261212", MyLibraryItem.STATE_READY);
        store("210120261213", MyLibraryItem.STATE_READY);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        // Deletes through the item itself, and the shared catalog must drop it too.
        catalog.findItem("210120261212").delete();
        assertNull(catalog.findItem("210120261212"));
        assertEquals(1, catalog.getItems().size());
        // A catalog loaded anew must not find it either, which shows the delete reached the table.
        assertNull(new MyLibraryCatalog().findItem("210120261212"));
    }

    @Test
    public void widgetListHoldsTheIssuesReadyEnoughToOpen() {
        store("210120261212", MyLibraryItem.STATE_HAS_THUMBNAIL);
        // Thumbnail, pages, pages info and PDF together qualify for the widget; the item above,
        // with a thumbnail only, does not.
        store("210120261213", MyLibraryItem.STATE_HAS_THUMBNAIL | MyLibraryItem.STATE_HAS_PAGES
                | MyLibraryItem.STATE_HAS_PAGES_INFO | MyLibraryItem.STATE_HAS_PDF);
        store("220120261212", MyLibraryItem.STATE_READY);
        // Of the three stored items the widget gets two, in the order checked below.
        List<MyLibraryItem> widget = new MyLibraryCatalog().getForWidgetItems();
        assertEquals(2, widget.size());
        assertEquals("210120261213", widget.get(0).getIssueId());
        assertEquals("220120261212", widget.get(1).getIssueId());
    }
}
