package com.evsanor.pressreader.android.core.analytics.readingmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;

/** Reading statistics made while offline are kept in the database for a later upload. */
@RunWith(AppTestRunner.class)
public class ReadingMapServiceTest {

    @Test
    public void offlineStatisticsAreStored() throws Exception {
        shadowOf((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GApp.sInstance.getReadingMapService().processStatisticsAsync(3, "{\"ArticleId\":\"101\"}");
        ArrayList<String> stored = ReadingMapDbAdapter.getData(3);
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(50);
            stored = ReadingMapDbAdapter.getData(3);
        }
        assertEquals("[{\"ArticleId\":\"101\"}]", stored.toString());
    }
}
