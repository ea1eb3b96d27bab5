package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The settings screen: Wi-Fi only, and the FAQ page shown by the web viewer. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the preference row whose title is the given string resource. If no row has that
     * title, it throws an AssertionError that names the title.
     */
    private static void click(Settings settings, int title) {
        ListView list = settings.getListView();
        String text = settings.getString(title);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only Preference rows are matched. getTitle gives a CharSequence, so it goes through
            // String.valueOf before the compare.
            if (item instanceof android.preference.Preference && text.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                // performItemClick needs a row view, so the adapter builds one for that position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void wifiOnlyIsKeptAndTheFaqOpensInTheViewer() {
        Settings settings = Robolectric.buildActivity(Settings.class, GApp.sInstance.getPageController().getSettings()).setup().get();
        // A single click must leave Wi-Fi only set.
        click(settings, R.string.pref_dataaccess);
        assertTrue(GApp.sInstance.getUserSettings().isWifiOnly());

        click(settings, R.string.pref_faq);
        // The test shadow records the FAQ intent without starting it, so the test builds the
        // viewer from that intent by hand.
        Intent faq = shadowOf(settings).getNextStartedActivity();
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, faq).setup().get();
        // A smart edition shows the page under its own name.
        String page = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The page is the assertion message, so a failure prints the loaded HTML.
        assertTrue(page, page.contains("<h3>" + GApp.sInstance.getAppConfiguration().getAppName() + ": frequently asked questions"));
        assertEquals(settings.getString(R.string.pref_faq_summary, settings.getString(R.string.app_name)), viewer.getTitle().toString());
    }
}
