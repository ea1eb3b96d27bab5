/*
 * Binds RSS channel items to row views for a list or gallery that scrolls without end. getCount
 * reports Integer.MAX_VALUE, and getPosition folds each position back onto the channel's items by
 * modulo. getView inflates or reuses a row, points the shared view fields at it through findViews,
 * and fills in the title, publication date and description. A thumbnail is shown only when its
 * cached image file exists at the path getThumbnailFile derives from the URL. The subclass for
 * latest news reuses these fields and helpers.
 */
package com.evsanor.pressreader.android.adapters;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.RssFeed;
import com.evsanor.pressreader.android.view.RssView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RssNativeViewAdapter extends BaseAdapter {

    /**
     * K gives the hour as 0 to 11; the pattern uses the default locale, and this one formatter is
     * shared by every row of the adapter.
     */
    protected DateFormat mDateFormat = new SimpleDateFormat("K:mm a, EEE, MMM d, yyyy");
    protected RssFeed.Channel mRssChannel;
    protected Handler mHandler;

    /**
     * These fields hold the child views of the row most recently passed to findViews, so findViews
     * must run before they are filled for a row.
     */
    protected TextView mTitle;
    protected TextView mPubDate;
    protected TextView mDescription;
    protected ImageView mThumbnail;

    public RssNativeViewAdapter(Handler handler, RssFeed.Channel rssChannel) {
        this.mRssChannel = rssChannel;
        mHandler = handler;
    }

    @Override
    public int getCount() {
        // endless scrolling: positions wrap around the channel items
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Both the item and the id are the folded index into the channel items, not the RSS item
        // itself.
        return getPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return getPosition(position);
    }

    /**
     * Example: with 3 items, position 7 gives 7 % 3 = 1; positions 0 to 2 pass through unchanged,
     * and with no items the position is returned as is.
     */
    protected int getPosition(int position) {
        int items = mRssChannel.getItems().size();
        return position >= items
            ? items != 0 ? position % items : position
            : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(GApp.sInstance.getApplicationContext());
            result = inflater.inflate(R.layout.rss_native_view_item, parent, false);
        }
        findViews(result);

        int currentPosition = getPosition(position);
        RssFeed.Item rssItem = mRssChannel.getItems().get(currentPosition);
        // Title and description are parsed as HTML before display.
        mTitle.setText(Html.fromHtml(rssItem.getTitle()), TextView.BufferType.SPANNABLE);
        mPubDate.setText(mDateFormat.format(new Date(rssItem.getPubDate())));
        mDescription.setText(Html.fromHtml(rssItem.getDescription()), TextView.BufferType.SPANNABLE);

        String thumbnailUrl = rssItem.getThumbnailUrl();
        if (!Extensions.isNullOrEmpty(thumbnailUrl)) {
            File thumbnail = getThumbnailFile(thumbnailUrl);

            // A missing cached file hides the thumbnail until it is cached.
            if (thumbnail.exists()) {
                mThumbnail.setVisibility(View.VISIBLE);
                mThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getAbsolutePath()));
            } else {
                // Clearing the bitmap keeps a recycled row from holding the previous item's image.
                mThumbnail.setImageBitmap(null);
                mThumbnail.setVisibility(View.GONE);
            }
        } else {
            // Here the view is hidden but its bitmap is not cleared.
            mThumbnail.setVisibility(View.GONE);
        }

        // The row is tagged with the folded item index as a String.
        result.setTag(String.valueOf(currentPosition));
        return result;
    }

    /**
     * The path is the RSS images directory, then a subdirectory named by the date string RssFeed
     * extracts from the URL, then the file name RssFeed derives from it; the file may not exist
     * yet.
     */
    protected File getThumbnailFile(String thumbnailUrl) {
        final String date = RssFeed.getRssThumbnailDate(thumbnailUrl);
        final String name = RssFeed.getThumbnailFileName(thumbnailUrl);
        return new File(new File(RssView.getRssImagesDir(), date), name);
    }

    /**
     * Looks up the four child views by id; a layout lacking one leaves that field null.
     */
    protected void findViews(View result) {
        mTitle = (TextView) result.findViewById(R.id.rss_item_title);
        mPubDate = (TextView) result.findViewById(R.id.rss_item_pub_date);
        mDescription = (TextView) result.findViewById(R.id.rss_item_description);
        mThumbnail = (ImageView) result.findViewById(R.id.rss_item_thumbnail);
    }
}
