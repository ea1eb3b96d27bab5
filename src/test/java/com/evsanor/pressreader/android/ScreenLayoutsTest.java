/*
 * Two checks that activities started from the app's intents bind their layouts and respond to
 * clicks. One covers WebViewer's toolbar going back in history and closing. The other covers
 * Instructions showing its logo and handing off to registration. Both read the effects from
 * Robolectric shadows (back calls, started activities, finishing) instead of real navigation.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evsanor.pressreader.android.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The screens that exist start from the intents the app builds and show the views their code binds. */
@RunWith(AppTestRunner.class)
public class ScreenLayoutsTest {

    @Test
    public void webViewerToolbarNavigatesAndCloses() {
        Intent intent = GApp.sInstance.getPageController().getWebViewer("http://localhost/help.html", "Help");
        WebViewer activity = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = Shadows.shadowOf(webView);
        // Two history entries are pushed so a back navigation has an earlier page to return to.
        web.pushEntryToHistory("http://localhost/help.html");
        web.pushEntryToHistory("http://localhost/next.html");
        // the toolbar buttons reach the activity through android:onClick
        activity.findViewById(R.id.textview_tbbtn_prev).performClick();
        // The shadow counts goBack calls, so one click on prev must give exactly one call.
        assertEquals(1, web.getGoBackInvocations());
        // The page button closes the viewer rather than navigating within it.
        activity.findViewById(R.id.textview_tbbtn_page).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void instructionsShowsLogoAndOpensRegistration() {
        // Instructions is started with a plain explicit intent, not one built by the page
        // controller.
        Intent intent = new Intent(GApp.sInstance, Instructions.class);
        Instructions activity = Robolectric.buildActivity(Instructions.class, intent).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.logo)).getDrawable());
        activity.findViewById(R.id.instructions_learn_more).performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // Only the components are compared, so extras or flags may differ between the started
        // intent and the controller's registration intent.
        assertEquals(GApp.sInstance.getPageController().getRegistration().getComponent(), started.getComponent());
        assertTrue(activity.isFinishing());
    }
}
