/*
 * Shows the items of one feed channel in a RssListView with a DotPager marking the position, and
 * reports clicks to the owner's handler. Nothing is built until initView. It inflates the layout,
 * then calls the overridable createAdapter, getInitialSelection and getRssNewsItemMinimumHeight in
 * that order, so subclasses set the adapter, start position and list height through them.
 * Selection and click listeners forward to onItemSelected and onItemClicked.
 */
package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.adapters.RssNativeViewAdapter;
import com.evsanor.pressreader.android.model.RssFeed;
import com.evsanor.pressreader.android.view.DotPager;

public class RssNativeView extends LinearLayout {

	protected Context mContext;
	protected Handler mHandler;
	protected RssFeed.Channel mRssChannel;
	protected RssListView mRssListView;
	protected DotPager mPager;
	protected TextView mRssTitle;
	
	public RssNativeView(Context context) {
		super(context);
		mContext = context;
	}
	
	public RssNativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

    public void initView(Handler handler, RssFeed.Channel rssChannel) {
    	View v = LayoutInflater.from(mContext).inflate(R.layout.rss_view, null);
        addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stored before createAdapter, which passes both to the adapter.
        mHandler = handler;
        mRssChannel = rssChannel;
        mRssTitle = (TextView) v.findViewById(R.id.rss_title);
        mRssListView = (RssListView) v.findViewById(R.id.rss_list_view);
        mPager = (DotPager) v.findViewById(R.id.pager);
        mRssListView.setAdapter(createAdapter());
        mRssListView.setSelection(getInitialSelection());
        
    	// One dot per item, starting at the first; RssLatestNewsNativeView resets this to its page
    	// count.
    	mPager.initView(mRssChannel.getItems().size(), 0);
    	
    	mRssListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, getRssNewsItemMinimumHeight()));
    	
    	mRssListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View currentSelected, int position, long id) {
				RssNativeView.this.onItemSelected(parent, currentSelected, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
    	mRssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				RssNativeView.this.onItemClicked(v);
			}
		});
	}
    
    protected void onItemSelected(AdapterView<?> parent, View currentSelected, int position, long id) {
		// The adapter's item id, cast to int, is the dot to mark.
		mPager.setCurrentItem((int) id);
    }
    
    protected void onItemClicked(View v) {
    	// Message what 1 carries the channel index, a bar, and the clicked view's tag as it is.
    	mHandler.sendMessage(Message.obtain(mHandler, 1, mRssChannel.getIndex() + "|" + v.getTag()));
    }
    
    protected RssNativeViewAdapter createAdapter() {
		return new RssNativeViewAdapter(mHandler, mRssChannel);
	}
    
    protected int getInitialSelection() {
		// Zero for an empty channel.
		return mRssChannel.getItems().size() * 10;
	}
    
    protected int getRssNewsItemMinimumHeight() {
    	return 155;
    }
}
