/*
 * Shows the descriptions of an RSS channel's articles as swipeable pages, with previous/next
 * buttons and font size controls. onCreate reads the feed and decodes the launch parameter string
 * to choose the channel, the starting article and the page count. It then builds a ViewPager whose
 * adapter creates one ArticleTextWebView per position. mCurrentArticleIndex is shared state:
 * swipes and button clicks both change it, and syncNavButtons enables the buttons from it and
 * mArticlesCount. If the feed loader is not initialized, an error dialog closes the activity
 * instead.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.RssFeed;
import com.evsanor.pressreader.android.view.ArticleTextWebView;

import java.util.ArrayList;

public class RssDescriptionView extends BaseActivity{
	public static final String EXTRA_PARAM_STRING = "param_string";
	
	private String[] requestParams;
	private int mRssChannelId;
	private RssFeed mRssFeed;
	private int mCurrentArticleIndex;
	private int mArticlesCount;
	private RssFeed.Item mCurrentFeedItem;
	private ViewPager mViewSwitcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rss_text_webview);
		((TextView)findViewById(R.id.textview_title)).setText(GApp.sInstance.getAppConfiguration().getLatestNewsDetailsLabel());
		
		RssFeed.Loader loader = new RssFeed.Loader();		
		// On this branch nothing else is set up and mViewSwitcher stays null, so the dialog's OK
		// button is the only way forward.
		if(!loader.isInitialized())
		{
			new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error_dialog_title))
				.setMessage(getString(R.string.error_parse_rss))
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();				
						}				
					}
				).show();
		}
		else
		{
			mRssFeed = loader.getRssFeed();
	
			String paramString = getIntent().getExtras().getString(EXTRA_PARAM_STRING);
			requestParams = paramString.split("::");
			// The double-colon form carries the channel id, article index and article count at
			// positions 3, 4 and 5, with 0, 0 and 1 passed to tryParse as fallbacks.
			if (requestParams.length > 1)
			{
				mRssChannelId = Extensions.tryParse(requestParams[3], 0);
				mCurrentArticleIndex = Extensions.tryParse(requestParams[4], 0);
				mArticlesCount = Extensions.tryParse(requestParams[5], 1);
			}
			else
			{
				// The pipe form has only the channel and the index, for example "2|5" gives
				// channel 2 and article 5, and the page count becomes the number of items in
				// channel 2.
				requestParams = paramString.split("\\|");
				mRssChannelId = Extensions.tryParse(requestParams[0], 0);
				mCurrentArticleIndex = Extensions.tryParse(requestParams[1], 0);
				ArrayList<RssFeed.Item> items = mRssFeed.getChannels().get(mRssChannelId).getItems();
				mArticlesCount = items.size();
				
			}
			
			// This runs before the pager exists, so the first lookup relies only on the parsed
			// channel and index.
			mCurrentFeedItem = getCurrentFeedItem(mCurrentArticleIndex);
			
			View ctrlFontMinus = findViewById(R.id.control_font_minus);
			ctrlFontMinus.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					// The font change is decided by the first attached page; only when it reports
					// a change are all pages currently attached to the pager refreshed.
					ArticleTextWebView wv = (ArticleTextWebView)mViewSwitcher.getChildAt(0);
					if (wv != null && wv.decreaseFontSize())
						for (int i = 0; i < mViewSwitcher.getChildCount(); ++i)
							((ArticleTextWebView)mViewSwitcher.getChildAt(i)).updateRssDescriptionFontSize();
				}					
			});		
			View ctrlFontPlus = findViewById(R.id.control_font_plus);
			ctrlFontPlus.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ArticleTextWebView wv = (ArticleTextWebView)mViewSwitcher.getChildAt(0);
					if (wv!= null && wv.increaseFontSize())
						for (int i = 0; i < mViewSwitcher.getChildCount(); ++i)
							((ArticleTextWebView)mViewSwitcher.getChildAt(i)).updateRssDescriptionFontSize();
				}
			});

			
			// The toolbar background stacks three rounded rectangles with only the top corners
			// rounded by 4: a gray vertical gradient, then a light ring whose 1-pixel top inset
			// leaves a highlight line, then a dark ring whose 1-pixel bottom inset leaves a shadow
			// line.
			float round = 4;
			float[] radii = {round, round, round, round, 0, 0, 0, 0};
			final ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(radii, null, null));
			sd.setShaderFactory(new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					return new LinearGradient(0, 0, 0, height
							, 0xffd4d4d4, 0xffababab, Shader.TileMode.CLAMP);
				}
			});
			
			radii = new float[ ]{round, round, round, round, 0, 0, 0, 0};
			final ShapeDrawable sd2 = new ShapeDrawable(new RoundRectShape(radii	
					, new RectF(0.1f, 1f, 0.1f, 0.1f)
					, radii));
			sd2.getPaint().setColor(0xfff2f2f2);
			
			radii = new float[ ]{round, round, round, round, 0, 0, 0, 0};
			final ShapeDrawable sd3 = new ShapeDrawable(new RoundRectShape(radii
					, new RectF(0.1f, 0.1f, 0.1f, 1f)
					, radii));
			sd3.getPaint().setColor(0xff939393);

			findViewById(R.id.textview_toolbar).setBackgroundDrawable(new LayerDrawable(new Drawable[]{sd, sd2, sd3}));

			//hide some buttons
			findViewById(R.id.control_listen_progress).setVisibility(View.GONE);
			findViewById(R.id.control_listen).setVisibility(View.GONE);
			findViewById(R.id.control_share).setVisibility(View.GONE);
			
			// Safe to call before the pager is built because it reads only the index and the
			// count.
			syncNavButtons();
			
			mViewSwitcher = (ViewPager)findViewById(R.id.web_view_switcher);
			mViewSwitcher.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				public void onPageSelected(int position) {
					// Keeps the shared index in step with swipes; if the item lookup throws, the
					// method returns before syncNavButtons, so the buttons keep their previous
					// state.
					mCurrentArticleIndex = position;
					try {
						mCurrentFeedItem = getCurrentFeedItem(mCurrentArticleIndex);
					}catch(Exception e){
						e.printStackTrace();
						return;
					}
					syncNavButtons();
				}

				public void onPageScrollStateChanged(int state) {
				
				}			
			});
			
			mViewSwitcher.setAdapter(new PagerAdapter(){
				
				@Override
				public Object instantiateItem(ViewGroup container, int position)
				{
					// Each page gets a new web view; if showText throws, the view is not added to
					// the container but is still returned as the page key.
					ArticleTextWebView w = new ArticleTextWebView(RssDescriptionView.this);
					
					try {
						RssFeed.Item item = getCurrentFeedItem(position);
						w.showText(item);						
						// Inserting at child index 0 means child order in the pager does not
						// follow page position.
						container.addView(w, 0);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					w.requestFocus();
					
					return w;
				}
				
	    		@Override
	    		public int getCount() {
	    			return mArticlesCount;
	    		}
	    		
	    		@Override
	    		public boolean isViewFromObject(View view, Object object) {
	    			// Pages are keyed by their own view object, which is what instantiateItem
	    			// returns.
	    			return view == object;
	    		}
	    		
				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View)object);					
				}

			});
			
			// Set after the adapter so the pager opens on the requested article rather than page
			// 0.
			mViewSwitcher.setCurrentItem(mCurrentArticleIndex);
		}
	}
		
	
	/**
	 * Moves the index first and then scrolls with animation; onPageSelected will later store the
	 * same index again.
	 */
	private void showPrevArticle(){
		if(mCurrentArticleIndex > 0){
			mCurrentArticleIndex--;
			syncNavButtons();
			mViewSwitcher.setCurrentItem(mCurrentArticleIndex, true);
		}
	}
	
	/**
	 * Takes a View so it fits the signature of a layout onClick handler.
	 */
	public void onShowNextBtnClicked(View buttonView){
		showNextArticle();
	}
	
	public void onShowPrevBtnClicked(View buttonView){
		showPrevArticle();
	}
	
	/**
	 * Example: with 5 articles and index 4, next is disabled and prev is enabled; with 1 article
	 * both are disabled.
	 */
	private void syncNavButtons(){
		
		if(mCurrentArticleIndex < (mArticlesCount - 1)){
			findViewById(R.id.textview_tbbtn_next).setEnabled(true);
		}else{
			findViewById(R.id.textview_tbbtn_next).setEnabled(false);
		}
		
		if(mCurrentArticleIndex > 0){
			findViewById(R.id.textview_tbbtn_prev).setEnabled(true);
		}else{
			findViewById(R.id.textview_tbbtn_prev).setEnabled(false);
		}
	}
	
	private RssFeed.Item getCurrentFeedItem(int articleIndex){
		RssFeed.Channel channel = null;
		int k = 0;
		try{
			// If the channel id is out of range, a placeholder item is built from request fields
			// 1, 9 (or an empty string when absent) and 2.
			channel = mRssFeed.getChannels().get(mRssChannelId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return new RssFeed.Item(requestParams[1], requestParams.length > 9 ? requestParams[9] : "", requestParams[2]);
		}
		
		// an empty channel falls back to the channels in order, up to the last one
		while(channel.getItems().size() == 0 && k != mRssFeed.getChannels().size())
		{
			channel = mRssFeed.getChannels().get(k);
			k++;
		}
		return channel.getItems().get(articleIndex);
	}
	private void showNextArticle(){		
		// Same bound as syncNavButtons uses, so the index never passes mArticlesCount - 1.
		if(mCurrentArticleIndex < (mArticlesCount - 1)){
			
			mCurrentArticleIndex++;
			syncNavButtons();
			mViewSwitcher.setCurrentItem(mCurrentArticleIndex, true);
		}
		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the description font size to every page attached when the configuration
		// changes.
		for (int i = 0; i < mViewSwitcher.getChildCount(); ++i)
			((ArticleTextWebView)mViewSwitcher.getChildAt(i)).updateRssDescriptionFontSize();
	}
}
