package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Latest news: the feed that the configuration's rss_url names (the server replacement on port 8080), and opening an item. */
@RunWith(AppTestRunner.class)
public class LatestNewsTest {

    @Test
    public void listsTheFeedAndOpensAnItem() throws Exception {
        StubServer.start();
        LatestNews news = Robolectric.buildActivity(LatestNews.class).setup().get();
        AdapterView<?> items = Wait.until(() -> (AdapterView<?>) news.findViewById(R.id.rss_list_view));
        assertEquals("LATEST NEWS", ((TextView) news.findViewById(R.id.rss_title)).getText().toString());

        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(RssDescriptionView.class.getName(), opened.getComponent().getClassName());
    }

    /** A feed fetched within the last half hour is shown from the app's copy: each channel in the feed's order. */
    @Test
    public void showsTheChannelsInTheFeedsOrder() throws Exception {
        String item = "<item><title>Story</title><pubDate>Sun, 13 Dec 2026 08:00:00 +0000</pubDate><description>Text</description></item>";
        Files.write(new File(DataStorageHelper.getDataDir(true), "rss.xml").toPath(), ("<rss><channel><title>World</title>" + item
                + "</channel><channel><title>Sport</title>" + item + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        LatestNews news = Robolectric.buildActivity(LatestNews.class).setup().get();
        ViewGroup frame = (ViewGroup) news.findViewById(R.id.rss_view_frame);

        assertEquals("WORLD", ((TextView) frame.getChildAt(0).findViewById(R.id.rss_title)).getText().toString());
        assertEquals("SPORT", ((TextView) frame.getChildAt(1).findViewById(R.id.rss_title)).getText().toString());
    }
}
