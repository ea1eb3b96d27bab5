package com.evsanor.pressreader.android.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.Main;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.stubs.server.StubServer;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start through Main's deep link against the server replacement. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        forgetServices();
    }

    @After
    public void tearDown() {
        forgetServices();
        StubServer.stop();
    }

    /** Services stay cached in the app's statics from one test to the next of a sandbox. */
    static void forgetServices() {
        for (Service s : new ArrayList<>(Service.getServices())) {
            s.delete();
        }
    }

    private static void launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pressreader://open?server=" + Uri.encode(StubServer.url())));
        Robolectric.buildActivity(Main.class, intent).setup();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void startActivatesDownloadsResourcesAndLoadsTheCatalogue() throws Exception {
        launch();
        // Without a memory card the start asks to use internal memory.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Service.getActive() != null && ResourceUrl.DIALOGS.isDownloaded()
                && Newspaper.getNewspapersCount(Service.getActive().getId()) == 4);
        assertEquals(StubServer.url(), Service.getActive().getServerUrl());
        assertTrue(ResourceUrl.DIALOGS.isDownloaded());
        assertEquals(4, Newspaper.getNewspapersCount(Service.getActive().getId()));
        assertEquals(2, Country.getCountries(Service.getActive().getId()).size());
    }

    @Test
    public void refusedActivationEndsInTheRetryDialog() throws Exception {
        StubServer.set("device-secret", "another");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(GApp.sInstance.getString(R.string.btn_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(Service.getActive() == null);
    }
}
