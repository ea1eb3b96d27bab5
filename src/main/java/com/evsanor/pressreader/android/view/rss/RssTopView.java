/*
 * Shows a header with the app logo above the first non-empty channel of the feed, through the
 * RssNativeView found in the inflated layout. A logo tap sends an empty message with what 0 to the
 * owner's handler. When the loader is not initialized, the whole header is hidden after
 * checkLoaderInitialized's toast.
 */
package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.model.RssFeed;

public class RssTopView extends BaseRssView {

	private RssNativeView mRssView;
	private View mLogo;
	private View mRssViewFrame;
	private View mProgressView;
	
	public RssTopView(Context context, Handler handler) {
		super(context, handler);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		initView(context);
	}

	public void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.rss_header_view, null);
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Looked up through this view, which now holds the inflated layout as a child.
		mRssViewFrame = findViewById(R.id.rss_view_frame);
		mProgressView = findViewById(R.id.rss_loading);
		mRssViewFrame.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		mRssView = (RssNativeView) findViewById(R.id.rss_view);
		mLogo = findViewById(R.id.app_logo);
		mLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendMessage(Message.obtain(mHandler, 0));
			}
		});
		
    	// Last, so the frame, progress and list fields exist if showRssView runs at once from the
    	// cache.
    	doShowRssView();
	}

	@Override
	protected void showRssView() {
		RssFeed.Loader loader = new RssFeed.Loader();
		if (!checkLoaderInitialized(loader)) {
			// Hides the whole header, not just the frame.
			setVisibility(View.GONE);
			return;
		}
		RssFeed rssFeed = loader.getRssFeed();
		// Shows the first channel with items; the loading view stays when every
		// channel is empty.
		for (int i = 0; i < rssFeed.getChannels().size(); i++) {
			RssFeed.Channel topChannel = rssFeed.getChannels().get(i);
			if (topChannel.getItems().size() == 0) {
				continue;
			}
			// The layout's RssNativeView gets its channel only here and stays empty until then.
			mRssView.initView(mHandler, topChannel);
			mRssViewFrame.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			break;
		}
	}
}
