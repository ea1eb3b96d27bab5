/*
 * Stores a two-page issue with a News and a Sport section, opens the text reader on the first
 * article and checks the title, section and paging buttons. Moving to the next article switches
 * the section and which buttons are enabled, and the page button closes the reader with the
 * article's page number as its result.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.LibraryRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The article text reader over a downloaded issue with one article on each of its two pages. */
@RunWith(AppTestRunner.class)
public class ArticleViewWebTest {

    private static final String ISSUE_ID = "220120261213";

    @Test
    public void readsAnArticlePagesToTheNextAndReturnsItsPage() throws Exception {
        MyLibraryItem item = LibraryRows.store(ISSUE_ID, "La Gazette", 2, "FR", "fr", 1 | 8, "http://127.0.0.1/license?issue=" + ISSUE_ID);
        LibraryRows.layout(item, "La Gazette", "fr", 2, "News", "Sport");
        item.setAsCurrent();
        item.setLayout(Issue.load(item));

        ArticleViewWeb reader = Robolectric.buildActivity(ArticleViewWeb.class,
                GApp.sInstance.getPageController().getArticleView("6f1c0b4e-2a7d-4c1e-9a55-0d3b8e2f7a10")).setup().get();
        TextView section = (TextView) reader.findViewById(R.id.textview_subtitle);
        assertEquals("La Gazette", ((TextView) reader.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("News", section.getText().toString());
        // Previous is disabled on the first article and next on the last, so these checks bracket
        // the issue's two articles.
        assertFalse(reader.findViewById(R.id.textview_tbbtn_prev).isEnabled());

        reader.findViewById(R.id.textview_tbbtn_next).performClick();
        // Pending main-looper tasks run before the section is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sport", section.getText().toString());
        assertTrue(reader.findViewById(R.id.textview_tbbtn_prev).isEnabled());
        assertFalse(reader.findViewById(R.id.textview_tbbtn_next).isEnabled());

        reader.findViewById(R.id.textview_tbbtn_page).performClick();
        assertTrue(reader.isFinishing());
        // The extra is 2, the second page's number, where the second article lies; the default 0
        // would mean the extra is missing.
        assertEquals(2, shadowOf(reader).getResultIntent().getIntExtra("com.evsanor.pressreader.android.PageNumber", 0));
    }
}
