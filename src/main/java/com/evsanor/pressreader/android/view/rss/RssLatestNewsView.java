package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.model.RssFeed;

import java.util.Calendar;

public class RssLatestNewsView extends BaseRssView {

	private Context mContext;
	private LinearLayout mRssViewFrame;
	private View mRssViewFrameParent;
	private View mProgressView;
	
	public RssLatestNewsView(Context context, Handler handler) {
		super(context, handler);
		// Set before initView, because doShowRssView there may call showRssView at once, and that
		// builds child views from mContext.
		mContext = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		initView(context);
	}
	
	public void initView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.rss_top_news_view, null);
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mRssViewFrame = (LinearLayout) v.findViewById(R.id.rss_view_frame);
		mRssViewFrameParent = v.findViewById(R.id.rss_view_frame_parent);
		mProgressView = v.findViewById(R.id.rss_loading);
		mRssViewFrameParent.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String copyright = String.format(GApp.sInstance.getAppConfiguration().getCopyright(), currentYear);
		TextView copyrightTextView = (TextView) v.findViewById(R.id.rss_copyright);
		copyrightTextView.setText(copyright);
		
		doShowRssView();
	}
	
	@Override
	protected void showRssView() {
		RssFeed.Loader loader = new RssFeed.Loader();

		RssFeed rssFeed = loader.getRssFeed();
		mRssViewFrameParent.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
		
		for (RssFeed.Channel channel : rssFeed.getChannels()) {
			if (channel.getItems().size() == 0) {
				continue;
			}
			RssNativeView view = new RssLatestNewsNativeView(mContext);
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Inserted before the frame's last child, so that child stays at the bottom; with an
			// empty frame, index -1 appends.
			mRssViewFrame.addView(view, mRssViewFrame.getChildCount() - 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			view.initView(mHandler, channel);
		}
	}
}
