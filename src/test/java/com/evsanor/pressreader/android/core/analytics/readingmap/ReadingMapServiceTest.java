/*
 * Checks that reading statistics sent while there is no active network end up in the local table.
 * The connectivity shadow reports no network, processStatisticsAsync is called for type 3, and the
 * test polls the database adapter until the data appears.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Reading statistics made while offline are kept in the database for a later upload. */
@RunWith(AppTestRunner.class)
public class ReadingMapServiceTest {

    @Test
    public void offlineStatisticsAreStored() throws Exception {
        // Null active network info makes the device look offline to anything that asks
        // ConnectivityManager.
        shadowOf((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GApp.sInstance.getReadingMapService().processStatisticsAsync(3, "{\"ArticleId\":\"101\"}");
        Wait.until(() -> !ReadingMapDbAdapter.getData(3).isEmpty());
        // The stored data reads back as a JSON array holding the one object that was sent.
        assertEquals("[{\"ArticleId\":\"101\"}]", ReadingMapDbAdapter.getData(3).toString());
    }
}
