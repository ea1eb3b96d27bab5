/*
 * Checks the store screen against the catalogue of an implicitly activated service. The test waits
 * for the catalogue to finish loading, reads the country list, clicks France, reads the titles
 * that list then shows, and clicks one title to start an order. Every step reads items straight
 * from the adapter views by position, so each assertion depends on the order in which the screen
 * sorts countries and titles.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class LocalStoreTest {

    @Test
    public void storeListsServerTitlesNarrowsByCountryAndOrdersTitle() throws Exception {
        Service service = Devices.activate(Service.ActivationTypes.Implicit);
        Catalog catalog = Catalog.getCatalog(service);
        // The store builds its lists from this catalogue, so the activity is built only after the
        // update has ended and something is loaded.
        Wait.until(() -> !catalog.isUpdating() && !catalog.isEmpty());

        LocalStore store = Robolectric.buildActivity(LocalStore.class, GApp.sInstance.getPageController().getLocalStore()).setup().get();
        AbsListView countries = (AbsListView) store.findViewById(R.id.localstore_categories);
        List<String> names = new ArrayList<String>();
        int france = -1;
        for (int i = 0; i < countries.getCount(); i++) {
            Object item = countries.getItemAtPosition(i);
            // Only Country rows are collected, while france keeps the raw list position, because
            // performItemClick takes a position in countries and not an index into names.
            if (item instanceof Country) {
                names.add(((Country) item).getName());
                if ("FR".equals(((Country) item).getISOCode())) france = i;
            }
        }
        assertEquals("[France, United Kingdom]", names.toString());

        // If no row had ISO code FR, france would stay -1, but the name assertion above already
        // requires France to be present.
        countries.performItemClick(null, france, 0);
        AbsListView titles = (AbsListView) store.findViewById(R.id.localstore_newspapers);
        List<String> cids = new ArrayList<String>();
        for (int i = 0; i < titles.getCount(); i++) {
            cids.add(((Newspaper) titles.getItemAtPosition(i)).getCid());
        }
        assertEquals("[2201, 2301]", cids.toString());

        // indexOf yields a list position here because cids was filled in the same order as the
        // adapter rows.
        titles.performItemClick(null, cids.indexOf("2301"), 0);
        Intent order = shadowOf(store).getNextStartedActivity();
        assertEquals(NewOrder.class.getName(), order.getComponent().getClassName());
        assertEquals("2301", order.getStringExtra(PageController.NewOrderParams.EXTRA_CID));
        assertTrue(store.findViewById(R.id.localstore_newspapers_toolbar).isShown());
    }
}
