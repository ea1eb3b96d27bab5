package com.evsanor.pressreader.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.stubs.server.StubServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Article search over an issue that the app ordered, downloaded and indexed itself, through the
 * native search library's stand-in (stubs/search).
 */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * The database helper is created once and outlives each test's application, so the search
     * tables that its onCreate makes on a fresh install are made here for this test's search file.
     */
    @Before
    public void setUp() {
        DatabaseHelper.clearDatabase();
        GApp.sInstance.getSearchDbAdapter().create(null);
    }

    /** The database and the services cache outlive the test's application: leave no device activated. */
    @After
    public void tearDown() {
        StubServer.stop();
        for (Service service : new ArrayList<Service>(Service.getServices())) {
            service.delete();
        }
        DatabaseHelper.clearDatabase();
    }

    @Test
    public void downloadedIssueIsFoundByAWordOfItsArticles() throws Exception {
        assertTrue(SearchDbAdapterNDK.IsSupported);
        // downloads go to internal memory: the test device has no external storage
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        StubServer.start();
        DeviceAuthorizationManager.authorize(StubServer.url(), GeneralInfo.getServiceName(), Service.ActivationTypes.Explicit);
        Service.getServices().iterator().next().setActive();
        PRRequests.requestIssue("GZET", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261212"), false, null);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        catalog.syncItemsList();
        MyLibraryItem item = catalog.findItem("GZET20261212");
        for (long end = System.currentTimeMillis() + 60000; !item.textSearchReady() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        item.stopDownloading();
        assertTrue(item.textSearchReady());

        List<Article> found = SearchController.searchArticles(new SearchDbAdapter.SearchParams("bassin"));
        assertEquals(1, found.size());
        assertEquals("La piscine rouvre après travaux", found.get(0).getTitle().getText());
        assertTrue(SearchController.searchArticles(new SearchDbAdapter.SearchParams("zeppelin")).isEmpty());
    }
}
