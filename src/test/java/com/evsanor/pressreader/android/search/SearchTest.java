package com.evsanor.pressreader.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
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
     * that the app runs back, while the hint search may post to the main thread too, ahead of it.
     */
    private static String page(WebView web, String call) throws Exception {
        // Only a script loaded after the call counts. A script equal to the one before is not seen
        // as new, and the loop then runs until the looper is idle.
        String before = shadowOf(web).getLastLoadedUrl();
        send(web, call);
        for (ShadowLooper looper = shadowOf(Looper.getMainLooper()); !looper.isIdle(); ) {
            // One task at a time, so that later tasks (the hint search) can't replace the script
            // before it is read.
            looper.runOneTask();
            String url = shadowOf(web).getLastLoadedUrl();
            if (!url.equals(before) && url.contains("TextViewAPI.fts")) {
                break;
            }
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Types a word in the reader's search box and presses Enter; returns the script that shows the hits. */
    private static String search(SearchLayout box, WebView web, String word) {
        // Runs tasks posted up to 2 s ahead, so they don't run after the word is typed and
        // overwrite the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        box.getSearchView().setText(word);
        box.getSearchView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.getSearchView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private static void send(WebView web, String call) throws Exception {
        Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
        // getMethod finds only public methods. setAccessible is still needed when the interface's
        // class itself is not public.
        Method method = jwindow.getClass().getMethod("call", String.class);
        method.setAccessible(true);
        method.invoke(jwindow, "file:///call?" + call);
    }

    /** Plays the page script's tap on the search hit that the app handed it: it sends the hit's Uid. */
    private static void tapHit(WebView web, String put) throws Exception {
        // The script passes one JSON object between its first '(' and last ')'. It must hold Uid
        // and Issue.Id, else JSONException.
        JSONObject hit = new JSONObject(put.substring(put.indexOf('(') + 1, put.lastIndexOf(')')));
        send(web, "cmd=pageview&artid=" + hit.getString("Uid") + "&issueid=" + hit.getJSONObject("Issue").getString("Id"));
    }

    private static String shownArticle(NewspaperView reader) {
        return ((ArticleHtmlWebViewRoot) reader.findViewById(R.id.articleViewHTMLRoot)).getArticleController().getArticle().getTitle().getText();
    }

    /** The smart-flow reader, and its search box, need a large screen. */
    @Test
    @Config(qualifiers = "large")
    public void aWordTypedInTheReadersSearchBoxListsTheArticlesOfTheDownloadedIssuesAndOpensAHit() throws Exception {
        // The screen size is kept in static fields that an earlier test may have set.
        GApp.sInstance.onConfigurationChanged(GApp.sInstance.getResources().getConfiguration());
        // Without the native search library the issues never become search-ready and the wait
        // below would time out.
        assertTrue(SearchDbAdapterNDK.IsSupported);
        // downloads go to internal memory: the test device has no external storage
        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
        Devices.activate(Service.ActivationTypes.Explicit).setActive();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Issue ids are the title id followed by the date: "2201" + "20261212" gives
        // "220120261212".
        PRRequests.requestIssue("2201", day.parse("20261212"), false, null);
        PRRequests.requestIssue("2201", day.parse("20261213"), false, null);
        MyLibraryCatalog catalog = GApp.sInstance.getMyLibraryCatalog();
        catalog.syncItemsList();
        MyLibraryItem earlier = catalog.findItem("220120261212");
        MyLibraryItem item = catalog.findItem("220120261213");
        // Waits up to 60 s, running main-thread callbacks meanwhile. The loop also ends on
        // timeout, hence the assert after it.
        for (long end = System.currentTimeMillis() + 60000; !(earlier.textSearchReady() && item.textSearchReady()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(earlier.textSearchReady() && item.textSearchReady());

        // The reader opens the issue at its article, in the smart-flow reader with its search box.
        Intent intent = GApp.sInstance.getPageController().getNewspaperView().putExtra("issue_id", item.getIssueId())
                .putExtra("article_id", Issue.load(item).getPages().get(0).getArticles().get(0).getArticleId());
        NewspaperView reader = Robolectric.buildActivity(NewspaperView.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchLayout box = (SearchLayout) reader.findViewById(R.id.search_keyword_html5);
        WebView web = (WebView) reader.findViewById(R.id.article_html_webView);
        assertEquals(View.VISIBLE, box.getVisibility());
        page(web, "cmd=textviewupdate");

        // Back on the pages, the toolbar's search box lists a word's articles in the smart-flow reader;
        // a hit in this issue is shown there.
        reader.onBackPressed();
        SearchLayout toolbarBox = (SearchLayout) reader.findViewById(R.id.search_keyword);
        assertEquals("javascript:TextViewAPI.showFtsView({\"query\":\"gare\"})", search(toolbarBox, web, "gare"));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.articleViewHTMLRoot).getVisibility());
        // Exactly one article of the two issues holds "gare".
        assertTrue(page(web, "cmd=ftsquery&searchText=gare").contains("totalCount:1"));
        tapHit(web, page(web, "cmd=getftsresults"));
        assertEquals("Une nouvelle ligne de bus pour le quartier nord", shownArticle(reader));
        shadowOf(Looper.getMainLooper()).idle();
        // A hit in the open issue switches back to the text view without finishing the activity.
        assertEquals("javascript:TextViewAPI.showTextView()", shadowOf(web).getLastLoadedUrl());
        assertFalse(reader.isFinishing());
        page(web, "cmd=textviewupdate");

        assertEquals("javascript:TextViewAPI.showFtsView({\"query\":\"zeppelin\"})", search(box, web, "zeppelin"));
        assertTrue(page(web, "cmd=ftsquery&searchText=zeppelin").contains("totalCount:0"));
        // With no hits, getftsresults answers with the finalize script only.
        assertEquals("javascript:TextViewAPI.ftsFinalize(1)", page(web, "cmd=getftsresults"));

        // A hit in the other downloaded issue opens the reader there, at its article.
        search(box, web, "bassin");
        assertTrue(page(web, "cmd=ftsquery&searchText=bassin").contains("totalCount:1"));
        tapHit(web, page(web, "cmd=getftsresults"));
        shadowOf(Looper.getMainLooper()).idle();
        // A hit in another issue finishes this reader and starts a new one for that issue.
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(earlier.getIssueId(), next.getStringExtra("issue_id"));
        NewspaperView opened = Robolectric.buildActivity(NewspaperView.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        page((WebView) opened.findViewById(R.id.article_html_webView), "cmd=textviewupdate");
        // Tasks posted up to 1 s ahead must run before the shown article is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("La piscine rouvre après travaux", shownArticle(opened));
    }
}
