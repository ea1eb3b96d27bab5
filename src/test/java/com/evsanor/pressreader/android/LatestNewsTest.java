package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsanor.pressreader.android.testing.AppTestRunner;
import com.evsanor.pressreader.android.testing.Wait;
import com.evsanor.pressreader.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Latest news: the feed that the configuration's rss_url names (the server replacement on port 8080), and opening an item. */
@RunWith(AppTestRunner.class)
public class LatestNewsTest {

    @Test
    public void listsTheFeedsChannelsInItsOrderAndOpensAnItemButNotAnEmptySlot() throws Exception {
        // The server must run before the activity requests the feed.
        StubServer.start();
        LatestNews news = Robolectric.buildActivity(LatestNews.class).setup().get();
        // The list appears only after the feed has loaded, hence the wait.
        AdapterView<?> items = Wait.until(() -> (AdapterView<?>) news.findViewById(R.id.rss_list_view));
        // The server's channels, a section each: its first issue's News, then Business.
        ViewGroup frame = (ViewGroup) news.findViewById(R.id.rss_view_frame);
        assertEquals("NEWS", ((TextView) frame.getChildAt(0).findViewById(R.id.rss_title)).getText().toString());
        assertEquals("BUSINESS", ((TextView) frame.getChildAt(1).findViewById(R.id.rss_title)).getText().toString());

        // Business has one item, so its slide's right half is empty: a tap there opens nothing.
        AdapterView<?> business = (AdapterView<?>) frame.getChildAt(1).findViewById(R.id.rss_list_view);
        // Three quarters of the screen width lies in the slide's right half. For example, 480 px
        // wide gives x = 360.
        float right = news.getResources().getDisplayMetrics().widthPixels * 3 / 4f;
        // The touch-down records where the tap landed; the item click below is judged at that x.
        business.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 10, 0));
        business.performItemClick(business.getAdapter().getView(0, null, business), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the empty half of the Business slide starts nothing.
        assertNull(shadowOf(news).getNextStartedActivity());

        // Clicking item 0 without a touch on the empty half opens the item's description screen.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(RssDescriptionView.class.getName(), opened.getComponent().getClassName());
    }
}
