/*
 * Before each test, writes a downloaded issue into the library: a row, a layout with one article
 * on page 1, and a zip of two generated PNG page images. That issue is made current and the reader
 * is started on it. The tests page forward, switch to single-page mode, return a page from the
 * contents screen, and tap or hold inside page 1 at page coordinates. They also play calls from
 * the article page script through the jwindow interface. One test cuts the network to check that
 * page-reading records are stored locally, then restores it and checks that the records are sent
 * to the stub server. AsyncTasks run inline and the main looper is idled, so each step's effects
 * are in place before the assertions.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.PageDisplayView;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.LibraryRows;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.ArticlePopupWindow;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/**
 * The page reader over a downloaded two-page issue: layout with one article on page 1, and page
 * images.
 */
@RunWith(AppTestRunner.class)
public class NewspaperViewTest {

    private static final String ISSUE_ID = "220120261213";
    private static final String ARTICLE_ID = "6f1c0b4e-2a7d-4c1e-9a55-0d3b8e2f7a10";

    private ActivityController<NewspaperView> mController;
    private NewspaperView mActivity;
    private BaseRenderView mView;

    @Before
    public void setUp() throws IOException {
        // With the inline executor, AsyncTask work runs on the calling thread, so loading the
        // issue happens during setup rather than at some later point.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        MyLibraryItem item = LibraryRows.store(ISSUE_ID, "The Gazette", 2, "GB", "en", 1 | 8 | 16, "http://127.0.0.1/license?issue=" + ISSUE_ID);
        LibraryRows.layout(item, "The Gazette", "en", 1, "News", "News");
        // Images pair with names by index, so p1.png gets the first PNG and p2.png the second.
        LibraryRows.zip(item.getPagesFile(), new String[] {"p1.png", "p2.png"}, new byte[][] {png(), png()});
        // The activity is built with no intent, so the issue it opens is this current item.
        item.setAsCurrent();

        mController = Robolectric.buildActivity(NewspaperView.class).setup();
        mActivity = mController.get();
        // Idling after setup lets queued layout and page loading run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        mView = (BaseRenderView) mActivity.findViewById(R.id.newspaper_view_double);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 50 by 70 ARGB bitmap encoded as PNG, generated fresh for each page.
        Bitmap.createBitmap(50, 70, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The pages shown by the double page view: left, then right; 0 where none. */
    private int[] shownPages() {
        // Each display's mPage is null when that side of the spread is empty, which is reported as
        // 0.
        BasePageDisplay[] displays = mView.getDisplayBox().getPageDisplay();
        return new int[] {displays[0].mPage == null ? 0 : displays[0].mPage.getNumber(),
                displays[1].mPage == null ? 0 : displays[1].mPage.getNumber()};
    }

    @Test
    public void opensTheIssueAtPageOneAndPagesForward() {
        // Page 1 stands alone on the right of its spread.
        assertEquals(0, shownPages()[0]);
        assertEquals(1, shownPages()[1]);

        mActivity.findViewById(R.id.paperview_tbbtn_next).performClick();

        // After Next, page 2 stands on the left of the following spread.
        assertEquals(2, shownPages()[0]);
        // The current catalogue item records the page that is now open.
        assertEquals(2, GApp.sInstance.getMyLibraryCatalog().getCurrent().getCurrentPageNumber());
    }

    @Test
    public void singlePageModeShowsTheSamePageAlone() {
        mActivity.findViewById(R.id.paperview_tbbtn_next).performClick();
        // Single mode is switched on while page 2 is shown, so the single view must open at that
        // same page.
        mActivity.findViewById(R.id.paperview_tbbtn_single).performClick();

        BaseRenderView single = (BaseRenderView) mActivity.findViewById(R.id.newspaper_view_single);
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals(2, single.getDisplayBox().getPageDisplay()[0].mPage.getNumber());
        assertTrue(GApp.sInstance.getUserSettings().isNewspaperViewSinglePageMode());
    }

    private static void network(NetworkInfo.State state) {
        // Every network that ConnectivityManager reports is set to the same state, so the app sees
        // the same status whichever network it checks.
        for (NetworkInfo info : ((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }

    @Test
    public void readingStatisticsOfTheShownPagesAreKeptWhileOfflineAndSentOnceOnline() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        // Clearing earlier page records first means the one record counted below comes from this
        // reading session.
        ReadingMapDbAdapter.delete(ReadingMapEntity.TYPE_PAGES);
        mActivity.findViewById(R.id.paperview_tbbtn_next).performClick();
        // Ending the activity's lifecycle ends the reading session whose pages are then stored.
        mController.pause().stop().destroy();

        // The service stores them on its own threads.
        Wait.until(() -> !ReadingMapDbAdapter.getData(ReadingMapEntity.TYPE_PAGES).isEmpty());
        List<String> stored = ReadingMapDbAdapter.getData(ReadingMapEntity.TYPE_PAGES);
        // A single record covers the whole session, holding both the opening page and the page
        // turned to.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).contains("\"issueId\":\"" + ISSUE_ID + "\""));
        // the frame of the page that the reader opened at, then the next one
        assertTrue(stored.get(0).contains("\"pageNumber\":1"));
        assertTrue(stored.get(0).contains("\"pageNumber\":2"));

        // Back online, they go out to the server when the reader opens again.
        network(NetworkInfo.State.CONNECTED);
        // as the launcher registers the device: implicitly, on the app's built-in address
        StubServer.start();
        // authorize returns a service that is made active, so the reader started next has an
        // online account to send the records with.
        DeviceAuthorizationManager.authorize().setActive();
        Robolectric.buildActivity(NewspaperView.class).setup();
        assertTrue(Wait.until(() -> StubServer.READ_ARTICLES.stream().anyMatch(s -> s.contains("\"issueId\":\"" + ISSUE_ID + "\""))));
        // Once the records have been sent, none are left in local storage.
        assertTrue(ReadingMapDbAdapter.getData(ReadingMapEntity.TYPE_PAGES).isEmpty());
    }

    @Test
    public void contentsResultMovesToItsPage() {
        ShadowActivity shadow = shadowOf(mActivity);
        mActivity.findViewById(R.id.paperview_tbbtn_toc).performClick();
        Intent toc = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TOCView.class.getName(), toc.getComponent().getClassName());

        // Delivers the result as though TOCView had finished with page 2 in this extra.
        shadow.receiveResult(toc, Activity.RESULT_OK, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber", 2));

        assertEquals(2, shownPages()[0]);
    }

    /**
     * Taps page 1 at a point given in page units, or holds it there for a second; page 1 is the
     * right half of the spread. Returns the point in the render view.
     */
    private PointF tap(int pageX, int pageY, boolean hold) {
        PageDisplayView box = mView.getDisplayBox();
        // The spread is offset by getCenterDx, page 1 begins half a page-view width to its right,
        // and page units scale by getMinScale. For example, with offset 10, width 400 and scale
        // 0.5, pageX 500 gives 10 + 200 + 250 = 460. y is only scaled, with no offset.
        float x = box.getCenterDx() + box.getPageViewWidth() / 2f + pageX * box.getMinScale();
        float y = pageY * box.getMinScale();
        long t = SystemClock.uptimeMillis();
        mView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Idling a second between down and up lets any long-press timer queued on the main
            // looper fire while the finger is down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The up event reuses down time t so both events belong to one gesture. Its event time is
        // 50 ms after now.
        mView.onTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of idle lets the work queued by the gesture run before the caller checks
        // what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return new PointF(x, y);
    }

    @Test
    public void tappingAnArticleTitleOpensItsText() {
        GApp.sInstance.getUserSettings().setNewArticleView(false);
        // Page point (500, 200) lies on the article title in page 1's layout.
        tap(500, 200, false);

        Intent article = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ARTICLE_ID, article.getStringExtra("com.evsanor.pressreader.android.ArticleId"));
    }

    /** The smart-flow reader needs a large screen; it shows the article once its page script runs. */
    @Test
    @Config(qualifiers = "large")
    public void withTheNewArticleViewTheArticleOpensInTheSmartFlowReaderWithItsOwnActions() throws Exception {
        // The screen size is kept in static fields that an earlier test may have set.
        GApp.sInstance.onConfigurationChanged(GApp.sInstance.getResources().getConfiguration());
        tap(500, 200, false);

        ArticleHtmlWebViewRoot reader = (ArticleHtmlWebViewRoot) mActivity.findViewById(R.id.articleViewHTMLRoot);
        assertEquals(View.VISIBLE, reader.getVisibility());
        // Nothing is started, because the article opens inside the reader's own view.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // The article's own buttons in the page script send its Uid.
        WebView web = (WebView) mActivity.findViewById(R.id.article_html_webView);
        page(web, "cmd=copy&artid=" + ARTICLE_ID);
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // copy puts the article text on the clipboard, and that text starts with its headline.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Headline"));
        page(web, "cmd=share&artid=" + ARTICLE_ID);
        // share shows a dialog rather than starting an activity.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        page(web, "cmd=listen&artid=" + ARTICLE_ID);
        Intent radio = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Radio.class.getName(), radio.getComponent().getClassName());
        assertEquals(ARTICLE_ID, radio.getStringExtra("issue_article_id"));
    }

    /** Plays a call of the page script to the app. */
    private static void page(WebView web, String call) throws Exception {
        Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
        Method method = jwindow.getClass().getMethod("call", String.class);
        method.setAccessible(true);
        method.invoke(jwindow, "file:///call?" + call);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long tap on the title shows the article pop-up there, once its page is ready (played here, offline). */
    @Test
    public void longTapOnAnArticleShowsItsPopupAtTheTap() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        PointF tap = tap(500, 200, true);

        // mPopup is a private field of NewspaperView, so it is read by reflection.
        Field field = NewspaperView.class.getDeclaredField("mPopup");
        field.setAccessible(true);
        ArticlePopupWindow popup = (ArticlePopupWindow) field.get(mActivity);
        WebView web = (WebView) popup.findViewById(R.id.webView);
        page(web, "cmd=ready");
        // Two seconds of idle let the context-menu call queued after ready reach the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float density = mActivity.getResources().getDisplayMetrics().density;
        int[] view = new int[2];
        mView.getLocationOnScreen(view);
        // The expected point is the tap in the render view plus the view's screen origin, divided
        // by density, with each step truncated to int. For example, origin (0, 100), tap (460,
        // 100) and density 2 give x 230 and y 100.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:TextViewAPI.ShowContextMenu("));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(String.format(",{ x:%d, y:%d })",
                (int) ((view[0] + (int) tap.x) / density), (int) ((view[1] + (int) tap.y) / density))));

        page(web, "cmd=modalSet");
        // After modalSet, the popup is still showing.
        assertTrue(popup.isShowing());
    }

    @Test
    public void tappingOutsideTheTitleOpensNothing() {
        GApp.sInstance.getUserSettings().setNewArticleView(false);
        // Page y 1300 is off the title, so no article opens.
        tap(500, 1300, false);

        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
