/*
 * Shows an RSS channel as an endless gallery of slides, each a horizontal row of up to mColumns
 * item views of width mColumnWidth. getItemPosition first folds a gallery position into a slide
 * index. Each column's item is then the slide index times mColumns plus the column index, and the
 * last slide may hold fewer items. Binding reuses the base class's findViews, getThumbnailFile and
 * date format. onConfigurationChanged should be called with the column count and width before rows
 * are built, since the width starts at 0.
 */
package com.evsanor.pressreader.android.adapters;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.RssFeed;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RssLatestNewsNativeViewAdapter extends RssNativeViewAdapter {

    /**
     * Items per slide; stays 1 until onConfigurationChanged sets it.
     */
    private int mColumns = 1;
    private int mColumnWidth;

    public RssLatestNewsNativeViewAdapter(Handler handler, RssFeed.Channel rssChannel) {
        super(handler, rssChannel);
    }

    public void onConfigurationChanged(int columns, int width) {
        mColumns = columns;
        mColumnWidth = width;
    }

    @Override
    protected int getPosition(int position) {
        // Same wrapping as the base class: positions at or past the item count become the position
        // modulo the count, and an empty channel returns the position unchanged.
        int items = mRssChannel.getItems().size();
        return position >= items 
            ? items != 0 ? position % items : position
            : position;
    }

    public int getItemPosition(int position) {
        // The slide count is the item count divided by mColumns, rounded up, and the position
        // wraps on it. Example: 5 items in 2 columns give 3 slides, so position 7 maps to slide 1,
        // holding items 2 and 3.
        double slides = Math.ceil((float) mRssChannel.getItems().size() / mColumns);
        return position % (int) slides;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = null;

        // The root row is created anew on every call and is not recycled.
        LinearLayout root = new LinearLayout(GApp.sInstance.getApplicationContext());
        root.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.WRAP_CONTENT));
        root.setOrientation(LinearLayout.HORIZONTAL);
        
        int currentPosition = getItemPosition(position);
        // The root is tagged with the slide index as an Integer, while each child is tagged with
        // it as a String below.
        root.setTag(currentPosition);
        // one slide holds mColumns items side by side
        for(int index = 0; index < mColumns; ++index){
            View result = convertView;
            if (result == null) {
                inflater = LayoutInflater.from(GApp.sInstance.getApplicationContext());
                result = inflater.inflate(R.layout.rss_native_view_item_latest_news, parent, false);
            }
            findViews(result);

            // Index of this slide's first item; adding the column index reaches each item.
            int fullItemPosition = currentPosition * mColumns;
                ArrayList<RssFeed.Item> items = mRssChannel.getItems();
                    // Past the last item in a later column, the partly filled slide is returned as
                    // is: for 5 items in 2 columns, slide 2 stops after item 4. In the first
                    // column, the slide index is recomputed by reducePosition instead.
                    if (items.size() <= (fullItemPosition + index)) {
                    if (index > 0)
                        return root;
                    currentPosition = reducePosition(currentPosition);
                    fullItemPosition = (currentPosition) * mColumns;
                }
                
                RssFeed.Item item = items.get(fullItemPosition + index);
                String thumbnailUrl = item.getThumbnailUrl();
                
                if (!Extensions.isNullOrEmpty(thumbnailUrl)) {
                    File thumbnail = getThumbnailFile(thumbnailUrl);
                    
                    // With a URL but no cached file, the thumbnail is hidden until it is cached.
                    if (thumbnail.exists()) {
                        // A shown thumbnail limits the description to 2 lines; without one it gets
                        // 6.
                        mDescription.setMaxLines(2);
                        mThumbnail.setVisibility(View.VISIBLE);
                        mThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getAbsolutePath()));
                    } else {
                        mDescription.setMaxLines(6);
                        mThumbnail.setVisibility(View.GONE);
                    }
                } else {
                    mDescription.setMaxLines(6);
                    mThumbnail.setVisibility(View.GONE);
                }
                mTitle.setText(Html.fromHtml(item.getTitle()), TextView.BufferType.SPANNABLE);
                // getPubDate is taken as epoch milliseconds.
                mPubDate.setText(mDateFormat.format(new Date(item.getPubDate())));
                mDescription.setText(Html.fromHtml(item.getDescription()), TextView.BufferType.SPANNABLE);

                result.setTag(String.valueOf(currentPosition));
                // Each column is added with the width passed to onConfigurationChanged.
                root.addView(result,new Gallery.LayoutParams(mColumnWidth, Gallery.LayoutParams.WRAP_CONTENT));                
            }
        return root;
    }
    
    /**
     * Returns slide 0 when the channel has fewer items than one slide's columns; otherwise it
     * folds the index through getItemPosition.
     */
    public int reducePosition(int currentPosition) {
        if(mRssChannel.getItems().size() < mColumns)
            return 0;
        return getItemPosition(currentPosition);
    }
}
