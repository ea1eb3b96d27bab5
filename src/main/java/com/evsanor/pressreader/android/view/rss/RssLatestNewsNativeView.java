/*
 * Shows one feed channel as pages of cards, two per page in portrait and four in landscape, each
 * column a fixed share of the screen width. It reuses RssNativeView's setup, then resizes the dot
 * pager to the page count and gives the adapter the column count and width. It repeats this on
 * each configuration change. A touch listener records the pressed column, and the click handler
 * combines it with the clicked view's tag to get the item index.
 */
package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.adapters.RssLatestNewsNativeViewAdapter;
import com.evsanor.pressreader.android.adapters.RssNativeViewAdapter;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.RssFeed;

public class RssLatestNewsNativeView extends RssNativeView {
	private static final int COLUMNS_IN_PORTRAIT = 2;
	private static final int COLUMNS_IN_LANDSCAPE = 4;

	protected int mRssFeedColumnWidth;
	
	protected int mRssFeedColumns;
	protected int mSelectedItemIndex;

	public RssLatestNewsNativeView(Context context) {
		super(context);
	}

	public RssLatestNewsNativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView(Handler handler, RssFeed.Channel rssChannel) {
		// Must run before super.initView, which calls getInitialSelection; with mRssFeedColumns
		// still 0, its modulo would throw ArithmeticException.
		updateAdapterParameters();
		
		super.initView(handler, rssChannel);

		// Replaces the parent's per-item dot count with the page count: 7 items in 2 columns give
		// ceil(3.5) = 4 pages.
		mPager.initView((int) Math.ceil((float) mRssChannel.getItems().size() / (float) mRssFeedColumns), 0);
		
		RssLatestNewsNativeViewAdapter adapter = (RssLatestNewsNativeViewAdapter) mRssListView.getAdapter();
		adapter.onConfigurationChanged(mRssFeedColumns, mRssFeedColumnWidth);
		adapter.notifyDataSetChanged();
		
		mRssTitle.setVisibility(View.VISIBLE);
		mRssTitle.setText(mRssChannel.getTitle().toUpperCase());
		
    	mRssListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 
					// On a 1280-pixel landscape screen each column is 320 wide, so x = 700 gives
					// column 2.
					mSelectedItemIndex = (int) event.getX() / mRssFeedColumnWidth;
				}
				// Returning false leaves the event to the list, so selection and click still
				// happen.
				return false;
			}
		});
    	
    	mRssListView.setBackgroundResource(R.color.grey_3);
    	mPager.setBackgroundResource(R.color.grey_3);
	}
	
	@Override
	protected void onItemClicked(View v) {
		// The tag acts as the page number: page 3 with 2 columns and column 1 pressed gives item
		// 7.
		int index = Extensions.tryParse(v.getTag().toString(), 0) * mRssFeedColumns + mSelectedItemIndex;
		// A press on an empty column of a partly filled last page maps past the end and is
		// ignored.
		if (index >= mRssChannel.getItems().size())
			return;
		mHandler.sendMessage(Message.obtain(mHandler, 1, mRssChannel.getIndex() + "|" + index));
	}
	
	@Override
	protected void onItemSelected(AdapterView<?> parent, View currentSelected, int position, long id) {
		int curPosition = (int) id;
		if (mRssFeedColumns * curPosition >= mRssChannel.getItems().size()) {
			((RssLatestNewsNativeViewAdapter)mRssListView.getAdapter()).reducePosition(curPosition);
		}
		
		mPager.setCurrentItem(((RssLatestNewsNativeViewAdapter)mRssListView.getAdapter()).getItemPosition(position));
	}

	private void updateAdapterParameters() {
		int screenWidth = UIUtils.getScreenSize().first;
		// A screen taller than wide uses the portrait column count, any other the landscape one.
		mRssFeedColumns = UIUtils.getOrientation() == UIUtils.ORIENTATION_PORTRAIT ? COLUMNS_IN_PORTRAIT : COLUMNS_IN_LANDSCAPE;
		// Integer division: 1080 pixels in portrait gives 540 per column.
		this.mRssFeedColumnWidth = screenWidth / mRssFeedColumns;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateAdapterParameters();
		
		mRssListView.setSelection(getInitialSelection());
		
		mPager.initView((int) Math.ceil((float) mRssChannel.getItems().size() / (float) mRssFeedColumns), 0);
		
		RssLatestNewsNativeViewAdapter adapter = (RssLatestNewsNativeViewAdapter) mRssListView.getAdapter();
		adapter.onConfigurationChanged(mRssFeedColumns, mRssFeedColumnWidth);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected RssNativeViewAdapter createAdapter() {
		return new RssLatestNewsNativeViewAdapter(mHandler, mRssChannel);
	}
	
	@Override
	protected int getInitialSelection() {
		// Equals the page count times 10. For 7 items in 2 columns, 3 + 0.5 rounds to 4, giving
		// 40; 8 items also give 40, and an empty channel gives 0.
		boolean isHalfLineAtLastPage = mRssChannel.getItems().size() % mRssFeedColumns != 0;
		return Math.round((mRssChannel.getItems().size() / mRssFeedColumns) + (isHalfLineAtLastPage ? 0.5f : 0f)) * 10;
	}

	@Override
	protected int getRssNewsItemMinimumHeight() {
		return 238;
	}
}
