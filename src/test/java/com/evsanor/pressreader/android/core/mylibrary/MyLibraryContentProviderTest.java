/*
 * Acts as another app working through the library content provider: after the device is activated,
 * the catalog is cleared and one issue is ordered, an update call syncs the library, a query lists
 * the ordered issue, and a delete by row id removes it and sends the library-changed broadcast. A
 * second test checks that a sync with no network answers -1.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/** Another app syncs the library from the server, lists it and deletes an issue through the provider. */
@RunWith(AppTestRunner.class)
public class MyLibraryContentProviderTest {

    private static final Uri ISSUES = Uri.parse("content://com.evsanor.thetelegramhomebuyersguide.android.mylibraryprovider/issues");

    @Test
    public void syncListsTheOrderedIssueAndDeleteRemovesIt() throws Exception {
        // Provider calls need an active device, so activation comes first.
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        // Other apps can only reach the provider if it is exported.
        assertTrue(GApp.sInstance.getPackageManager().resolveContentProvider(ISSUES.getAuthority(), 0).exported);
        // A new device is first sent the purchase advice of each title: taken and dropped, so the sync brings the order alone.
        GApp.sInstance.getMyLibraryCatalog().syncItemsList();
        // The loop runs over a copy of the catalog's items, not over the list that delete may
        // change.
        for (MyLibraryItem item : new ArrayList<>(GApp.sInstance.getMyLibraryCatalog().getItems())) {
            item.delete();
        }
        PRRequests.requestIssue("2201", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261212"), false, null);
        ContentResolver resolver = GApp.sInstance.getContentResolver();

        // An update with no values is the provider's sync, and here it reports 1, the single
        // ordered issue.
        assertEquals(1, resolver.update(ISSUES, null, null, null));
        GApp.sInstance.getMyLibraryCatalog().findItem("220120261212").stopDownloading();
        // The projection fixes the column order, so index 0 is the row id, 1 the title and 2 the
        // cid.
        Cursor c = resolver.query(ISSUES, new String[] {"_ID", "TITLE", "CID"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("La Gazette", c.getString(1));
        assertEquals("2201", c.getString(2));
        long id = c.getLong(0);
        c.close();

        // The row id taken from the query addresses the issue in the delete URI, and a delete of
        // that one row reports 1.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(ISSUES, String.valueOf(id)), null, null));
        c = resolver.query(ISSUES, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // Index 1 is checked, so the library-changed broadcast has to be the second broadcast sent
        // during this test.
        assertEquals("com.evsanor.pressreader.android.MY_LIBRARY_CHANGED",
                shadowOf(GApp.sInstance).getBroadcastIntents().get(1).getAction());
        // The deleted issue is no longer found: reading it again gives no row, and deleting it again is harmless.
        c = resolver.query(Uri.withAppendedPath(ISSUES, String.valueOf(id)), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        resolver.delete(Uri.withAppendedPath(ISSUES, String.valueOf(id)), null, null);
    }

    @Test
    public void offlineSyncAnswersMinusOne() {
        shadowOf((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the provider answers the sync with -1 instead of a count.
        assertEquals(-1, GApp.sInstance.getContentResolver().update(ISSUES, null, null, null));
    }
}
