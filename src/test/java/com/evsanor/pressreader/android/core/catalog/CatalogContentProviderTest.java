/*
 * Tests the app's catalog content provider the way another app would reach it, through a
 * ContentResolver and URIs under the package name plus ".catalogprovider". The first two tests
 * activate a device and wait for the catalog to finish updating and hold titles before querying a
 * country's listing or one title by cid. The third activates nothing and expects a null cursor, a
 * zero delete count and no broadcast intents.
 */
package com.evsanor.pressreader.android.core.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Another app reads the catalog through the provider. */
@RunWith(AppTestRunner.class)
public class CatalogContentProviderTest {

    /**
     * An empty path gives the provider's bare authority, which the exported check uses to look the
     * provider up.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://" + GApp.sInstance.getPackageName() + ".catalogprovider/" + path);
    }

    @Test
    public void listsTheTitlesOfACountry() throws Exception {
        Catalog catalog = Catalog.getCatalog(Devices.activate(Service.ActivationTypes.Implicit));
        // Queries wait for a finished, non-empty catalog; querying while it updates or is empty
        // could return fewer or no rows.
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());
        ContentResolver resolver = GApp.sInstance.getContentResolver();

        Cursor c = resolver.query(uri("country/newspapers/FR"), null, null, null, null);
        List<String> cids = new ArrayList<String>();
        while (c.moveToNext()) {
            cids.add(c.getString(c.getColumnIndex("cid")));
        }
        c.close();
        // Cids are collected in cursor order, so the expected string fixes both which French
        // titles come back and their order.
        assertEquals("[2201, 2301]", cids.toString());
    }

    @Test
    public void anotherAppReadsATitleByItsCid() throws Exception {
        Catalog catalog = Catalog.getCatalog(Devices.activate(Service.ActivationTypes.Implicit));
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());
        // Other apps can reach the provider only when it is exported.
        assertTrue(GApp.sInstance.getPackageManager().resolveContentProvider(uri("").getAuthority(), 0).exported);
        // A right-to-left title, as the catalog stores one, stays right-to-left when read back.
        ContentValues rightToLeft = new ContentValues();
        rightToLeft.put("is_right_to_left", 1);
        // The flag is set straight in the newspapers table for cid 2201, and the shared database
        // is closed before the provider is queried.
        DatabaseHelper.getDatabase().update("newspapers", rightToLeft, "cid = ?", new String[] {"2201"});
        DatabaseHelper.closeDatabase();

        Cursor c = GApp.sInstance.getContentResolver().query(uri("newspapers/2201"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("2201", c.getString(c.getColumnIndex("cid")));
        assertEquals("La Gazette", c.getString(c.getColumnIndex("title")));
        assertEquals(1, c.getInt(c.getColumnIndex("is_right_to_left")));
        c.close();
    }

    @Test
    public void withNoServiceNothingIsServedOrSignedOut() {
        // No device is activated here, so the query yields no cursor, deleting "service" removes
        // nothing, and nothing is broadcast.
        assertNull(GApp.sInstance.getContentResolver().query(uri("newspapers"), null, null, null, null));
        assertEquals(0, GApp.sInstance.getContentResolver().delete(uri("service"), null, null));
        assertTrue(shadowOf(GApp.sInstance).getBroadcastIntents().isEmpty());
    }
}
