package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Devices;
import com.evsanor.pressreader.android.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Listening to an issue that the server replacement reads out. */
@RunWith(AppTestRunner.class)
public class RadioTest {

    private static String shownTitle(Radio radio) {
        View current = ((ViewSwitcher) radio.findViewById(R.id.article_preview_switcher)).getCurrentView();
        return ((TextView) current.findViewById(R.id.article_preview_title)).getText().toString();
    }

    @Test
    public void playsTheIssueFromItsFirstArticleAndSkipsToTheNext() throws Exception {
        Devices.activate(Service.ActivationTypes.Implicit).setActive();
        final Radio radio = Robolectric.buildActivity(Radio.class,
                GApp.sInstance.getPageController().getRadio("Daily Example", "2101", "20261213")).setup().get();

        assertEquals("Council approves new river bridge", Wait.until(() -> shownTitle(radio).isEmpty() ? null : shownTitle(radio)));
        assertEquals("News", ((TextView) radio.findViewById(R.id.radio_issue_section)).getText().toString().split(" - ")[0]);

        radio.findViewById(R.id.playback_control_next).performClick();
        assertEquals("Rail fares to stay level next year", Wait.until(() -> shownTitle(radio).startsWith("Council") ? null : shownTitle(radio)));
    }
}
