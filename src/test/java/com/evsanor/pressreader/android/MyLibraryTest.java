/*
 * Drives the library screen over rows written straight into the library database before the
 * activity starts. setUp adds two issues, a test may add more rows or change settings, and then
 * start runs the download service and builds the activity. The tests read the list adapter to
 * check ordering, sorting, automatic cleanup, opening and deletion. They compare the adapter with
 * the shared catalogue from GApp and with a database cursor. Rows have to be added before start,
 * because the activity loads them while it is set up.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter.Columns;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.LibraryRows;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start screen over a library holding two ordered, downloaded issues.
 */
@RunWith(AppTestRunner.class)
public class MyLibraryTest {

    /**
     * This field is set only by start, so every test calls start before using it.
     */
    private MyLibrary mActivity;

    @Before
    public void setUp() {
        // Both rows are downloaded today (daysAgo 0) and are not protected from cleanup, so the
        // cleanup setting of 3 days in the later test leaves them in place.
        addIssue("220120261213", "The Gazette", 0, 0);
        addIssue("210120261212", "Daily Express", 0, 0);
    }

    /**
     * Any rows a test adds must already exist when this runs, because the activity lists what is
     * stored at setup.
     */
    private void start() {
        Devices.runDownloadService();
        mActivity = Robolectric.buildActivity(MyLibrary.class).setup().get();
    }

    /** A delivered issue as the catalog stores it: state 1 is ready. */
    private static void addIssue(String issueId, String title, int daysAgo, int preventCleanup) {
        ContentValues v = new ContentValues();
        // The download date is now minus daysAgo whole days in milliseconds. The L suffix makes
        // the product a long, so daysAgo 10 gives 864,000,000 ms earlier with no int overflow.
        v.put(Columns.DOWNLOAD_DATE, MyLibraryItemDbAdapter.sFormat.format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        v.put(Columns.PREVENT_CLEANUP, preventCleanup);
        LibraryRows.add(v, issueId, title, 2, "GB", "en", 1, "http://127.0.0.1/license?issue=" + issueId);
    }

    @Test
    public void listsTheLibraryNewestOrderFirst() {
        start();
        assertEquals(2, mActivity.getListAdapter().getCount());
        assertEquals("Daily Express", ((MyLibraryItem) mActivity.getListAdapter().getItem(0)).getTitle());
        assertEquals("The Gazette", ((MyLibraryItem) mActivity.getListAdapter().getItem(1)).getTitle());
    }

    @Test
    public void sortButtonsReorderTheList() {
        start();
        // Sorting by date puts The Gazette first, and sorting by title then puts Daily Express
        // first.
        mActivity.findViewById(R.id.mylib_tb_sortbydate_btn).performClick();
        assertEquals("The Gazette", ((MyLibraryItem) mActivity.getListAdapter().getItem(0)).getTitle());
        mActivity.findViewById(R.id.mylib_tb_sortbytitle_btn).performClick();
        assertEquals("Daily Express", ((MyLibraryItem) mActivity.getListAdapter().getItem(0)).getTitle());
    }

    @Test
    public void autoCleanupDeletesIssuesDownloadedLongerAgoUnlessKept() {
        addIssue("230120261201", "Le Monde Magazine", 10, 1);
        addIssue("210220261205", "Daily Example Weekend", 10, 0);
        // With a cleanup age of 3 days, both 10-day-old rows are due. The one with preventCleanup
        // 0 is deleted and the one with 1 is kept, which leaves the two fresh rows plus the kept
        // one: 3.
        GApp.sInstance.getUserSettings().setAutoCleanUp(3);
        start();
        assertEquals(3, mActivity.getListAdapter().getCount());
        assertNull(GApp.sInstance.getMyLibraryCatalog().findItem("210220261205"));
        assertNotNull(GApp.sInstance.getMyLibraryCatalog().findItem("230120261201"));
    }

    @Test
    public void openingAnIssueStartsNewspaperViewForIt() {
        start();
        // The item is read before the click so the test can check that the catalogue makes this
        // same object current, compared by identity.
        MyLibraryItem item = (MyLibraryItem) mActivity.getListAdapter().getItem(1);
        shadowOf(mActivity.getListView()).performItemClick(1);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(NewspaperView.class.getName(), started.getComponent().getClassName());
        assertSame(item, GApp.sInstance.getMyLibraryCatalog().getCurrent());
    }

    @Test
    public void deletingAnIssueRemovesItFromListCatalogAndDatabase() {
        start();
        final MyLibraryItem item = (MyLibraryItem) mActivity.getListAdapter().getItem(0);
        // The menu item reports the context info that a long press on row 0 would carry: position
        // 0 and the row id of that item.
        mActivity.onContextItemSelected(new RoboMenuItem(R.id.mylibitem_contextmenu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, item.getId());
            }
        });
        // Deletion waits for this confirmation. Idling the main looper afterwards runs the work
        // queued by the click before the list, the catalogue and the database are counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mActivity.getListAdapter().getCount());
        assertFalse(GApp.sInstance.getMyLibraryCatalog().getItems().contains(item));
        // The database is counted separately from the list and the catalogue. The cursor and the
        // helper's database are both closed once counted.
        Cursor c = MyLibraryItemDbAdapter.getItems();
        assertEquals(1, c.getCount());
        c.close();
        DatabaseHelper.closeDatabase();
    }
}
