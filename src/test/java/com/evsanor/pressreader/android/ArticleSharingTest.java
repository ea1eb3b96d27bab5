/*
 * Starts the server replacement, registers an activated device and stores one issue with its
 * layout as the current one, then opens the article screen and picks a share service from its
 * selector. One test reads the email intent wrapped in the chooser that the email share starts;
 * the other waits for the login dialog the Instapaper share shows when no token is stored.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.LibraryRows;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.android.view.InstapaperCredentialsDialog;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/**
 * Sharing an article from the article screen, with the bookmark made by the server replacement.
 */
@RunWith(AppTestRunner.class)
public class ArticleSharingTest {
    private static final String ISSUE_ID = "220120261213";
    private static final String ARTICLE_ID = "6f1c0b4e-2a7d-4c1e-9a55-0d3b8e2f7a10";
    /**
     * Base address of this run's server replacement; the license URL and the expected bookmark URL
     * are built from it.
     */
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mBase = StubServer.start();
        Devices.activate(Service.ActivationTypes.Implicit).setActive();
        MyLibraryItem item = LibraryRows.store(ISSUE_ID, "The Gazette", 1, "GB", "en", 1 | 8, mBase + "license?issue=" + ISSUE_ID);
        LibraryRows.layout(item, "The Gazette", "en", 1, "News");
        item.setAsCurrent();
        // The reader has loaded the issue's layout when it opens an article.
        item.setLayout(Issue.load(item));
    }

    /** Opens the article screen and picks a service in its share selector. */
    private ArticleViewWeb share(Sharing.ShareService service) {
        ArticleViewWeb activity = Robolectric.buildActivity(ArticleViewWeb.class,
                GApp.sInstance.getPageController().getArticleView(ARTICLE_ID)).setup().get();
        activity.findViewById(R.id.control_share).performClick();
        // Running the main looper's pending tasks makes the share selector appear before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter services = selector.getListView().getAdapter();
        for (int i = 0; i < services.getCount(); i++) {
            // Rows are matched by identity against the enum value, so the click lands on the
            // service's own row whatever its position.
            if (services.getItem(i) == service) {
                shadowOf(selector).clickOnItem(i);
            }
        }
        return activity;
    }

    @Test
    public void emailCarriesTheServersBookmarkOfTheArticle() throws Exception {
        ArticleViewWeb activity = share(Sharing.ShareService.Email);
        // The chooser is not started at once, so the test waits for the first started activity and
        // then unwraps the intent it carries.
        Intent chooser = Wait.until(() -> shadowOf(activity).getNextStartedActivity());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Headline", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is exactly the bookmark URL the server replacement returns for this article, on
        // the same base address.
        assertEquals(mBase + "bookmark?cid=2201&date=2026-12-13&page=1&article=" + ARTICLE_ID,
                email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instapaperWithoutTokenAsksForTheLogin() throws Exception {
        share(Sharing.ShareService.Instapaper);
        // The server refuses the share without the service's token, so the app authorizes first.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof InstapaperCredentialsDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstapaperCredentialsDialog);
    }
}
