package com.evsanor.pressreader.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Article search from the reader's search box over an issue that the app ordered, downloaded and
 * indexed itself, through the native search library's stand-in (stubs/search).
 */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * Plays the reader's page script: a call it sends to the app, then the first search script
     * that the app runs back, while the hint search may post to the main thread too.
     */
    private static String page(WebView web, String call) throws Exception {
        Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
        Method method = jwindow.getClass().getMethod("call", String.class);
        method.setAccessible(true);
        method.invoke(jwindow, "file:///call?" + call);
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.isIdle(); ) {
            looper.runOneTask();
            if (shadowOf(web).getLastLoadedUrl().contains("TextViewAPI.fts")) {
                break;
            }
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Types a word in the reader's search box and presses Enter; returns the script that shows the hits. */
    private static String search(SearchLayout box, WebView web, String word) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        box.getSearchView().setText(word);
        box.getSearchView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.getSearchView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The smart-flow reader, and its search box, need a large screen. */
    @Test
    @Config(qualifiers = "large")
    public void aWordTypedInTheReadersSearchBoxListsTheArticleOfTheDownloadedIssue() throws Exception {
        // The screen size is kept in static fields that an earlier test may have set.
        GApp.sInstance.onConfigurationChanged(GApp.sInstance.getResources().getConfiguration());
        assertTrue(SearchDbAdapterNDK.IsSupported);
        // downloads go to internal memory: the test device has no external storage
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        PRRequests.requestIssue("2201", new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261212"), false, null);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        catalog.syncItemsList();
        MyLibraryItem item = catalog.findItem("220120261212");
        for (long end = System.currentTimeMillis() + 60000; !item.textSearchReady() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        item.stopDownloading();
        assertTrue(item.textSearchReady());

        // The reader opens the issue at its article, in the smart-flow reader with its search box.
        Intent intent = GApp.sInstance.getPageController().getNewspaperView().putExtra("issue_id", item.getIssueId())
                .putExtra("article_id", Issue.load(item).getPages().get(0).getArticles().get(0).getArticleId());
        NewspaperView reader = Robolectric.buildActivity(NewspaperView.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchLayout box = (SearchLayout) reader.findViewById(R.id.search_keyword_html5);
        WebView web = (WebView) reader.findViewById(R.id.article_html_webView);
        assertEquals(View.VISIBLE, box.getVisibility());
        page(web, "cmd=textviewupdate");

        // Back on the pages, the toolbar's search box lists a word's articles in the smart-flow reader.
        reader.onBackPressed();
        SearchLayout toolbarBox = (SearchLayout) reader.findViewById(R.id.search_keyword);
        assertEquals("javascript:TextViewAPI.showFtsView({\"query\":\"bassin\"})", search(toolbarBox, web, "bassin"));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.articleViewHTMLRoot).getVisibility());
        assertTrue(page(web, "cmd=ftsquery&searchText=bassin").contains("totalCount:1"));
        assertTrue(page(web, "cmd=getftsresults").contains("La piscine rouvre après travaux"));

        assertEquals("javascript:TextViewAPI.showFtsView({\"query\":\"zeppelin\"})", search(box, web, "zeppelin"));
        assertTrue(page(web, "cmd=ftsquery&searchText=zeppelin").contains("totalCount:0"));
        assertEquals("javascript:TextViewAPI.ftsFinalize(1)", page(web, "cmd=getftsresults"));
    }
}
