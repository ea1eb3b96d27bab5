/*
 * Drives the settings screen's preference list by title: it switches the Wi-Fi-only row on,
 * follows the FAQ row into the web viewer and checks the page and its title, then, on a large
 * screen, opens the smart auto-translate row's language dialog.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.evsanor.pressreader.android.settings.TranslationLanguageDialog;
import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: Wi-Fi only, the FAQ page shown by the web viewer, and the smart-flow auto-translate row. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Turns a string resource into the title text that the other click overload searches for.
     */
    private static void click(Settings settings, int title) {
        click(settings, settings.getString(title));
    }

    private static void click(Settings settings, String text) {
        ListView list = settings.getListView();
        // Scans the list for a Preference whose title matches the text and clicks its row; when no
        // row matches, the AssertionError names the missing title.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof android.preference.Preference && text.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                // A row view is built for the position, because performItemClick needs a view to
                // pass to the list's listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void wifiOnlyIsKeptAndTheFaqOpensInTheViewer() {
        Settings settings = Robolectric.buildActivity(Settings.class, GApp.sInstance.getPageController().getSettings()).setup().get();
        // A single click on the data-access row is expected to leave the Wi-Fi-only setting on.
        click(settings, R.string.pref_dataaccess);
        assertTrue(GApp.sInstance.getUserSettings().isWifiOnly());

        click(settings, R.string.pref_faq);
        // The FAQ click starts an activity; its intent is taken from the shadow and run as a real
        // WebViewer, whose loaded data is then checked.
        Intent faq = shadowOf(settings).getNextStartedActivity();
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, faq).setup().get();
        // A smart edition shows the page under its own name.
        String page = shadowOf((android.webkit.WebView) viewer.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h3>" + GApp.sInstance.getAppConfiguration().getAppName() + ": frequently asked questions"));
        // The viewer's title must be pref_faq_summary formatted with the app_name string.
        assertEquals(settings.getString(R.string.pref_faq_summary, settings.getString(R.string.app_name)), viewer.getTitle().toString());
    }

    /** The smart-flow reader, and so its auto-translate setting, need a large screen. */
    @Test
    @Config(qualifiers = "large")
    public void theSmartAutoTranslateRowOpensTheLanguageDialog() {
        // The screen size is kept in static fields that an earlier test may have set.
        GApp.sInstance.onConfigurationChanged(GApp.sInstance.getResources().getConfiguration());
        Settings settings = Robolectric.buildActivity(Settings.class, GApp.sInstance.getPageController().getSettings()).setup().get();
        // The row's title is the smart-button text and the auto-translate text joined by a single
        // space.
        click(settings, settings.getString(R.string.btn_text_smart) + " " + settings.getString(R.string.autotranslate));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TranslationLanguageDialog);
    }
}
