/*
 * Builds a library of two issues, writes a cover image for each and places home-screen widgets
 * through Robolectric's widget manager shadow. It then checks which title is shown, that the next
 * button flips to the other issue, that a second widget starts on its own issue, and that tapping
 * the first widget opens the reader for the issue it is showing.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.LibraryRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

/** The home-screen widget over a library of two ready issues with covers. */
@RunWith(AppTestRunner.class)
public class MyLibraryWidgetProviderTest {

    /** A ready issue with a cover. */
    private static void addIssue(String issueId, String title) {
        LibraryRows.add(new ContentValues(), issueId, title, 2, "GB", "en", 1 | 4, "http://127.0.0.1/license?issue=" + issueId);
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.widget_title)).getText().toString();
    }

    @Test
    public void showsACoverFlipsToTheNextAndOpensIt() throws Exception {
        addIssue("210120261212", "Daily Express");
        addIssue("220120261213", "The Gazette");
        for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
            // Each item's thumbnail file gets a 30 by 40 PNG, so every issue has a cover before
            // the widget is created.
            try (FileOutputStream out = new FileOutputStream(item.getThumbnailFile())) {
                Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(GApp.sInstance));
        int id = widgets.createWidget(MyLibraryWidgetProvider.class, R.layout.mylibrary_widget);
        // A new widget starts on the issue added last.
        assertEquals("The Gazette", title(widgets.getViewFor(id)));

        widgets.getViewFor(id).findViewById(R.id.widget_next).performClick();
        // Running the main looper's queued work lets the click's effect reach the widget view
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Daily Express", title(widgets.getViewFor(id)));
        // A second widget, placed later, shows its own issue and leaves the first widget's taps alone.
        int second = widgets.createWidget(MyLibraryWidgetProvider.class, R.layout.mylibrary_widget);
        assertEquals("The Gazette", title(widgets.getViewFor(second)));

        // The first widget, flipped earlier, must open its own issue even though a second widget
        // has been placed since, which shows that the widgets keep separate state.
        widgets.getViewFor(id).findViewById(R.id.widget_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(GApp.sInstance).getNextStartedActivity();
        assertEquals(NewspaperView.class.getName(), opened.getComponent().getClassName());
        assertEquals("210120261212", opened.getStringExtra("issue_id"));
    }
}
