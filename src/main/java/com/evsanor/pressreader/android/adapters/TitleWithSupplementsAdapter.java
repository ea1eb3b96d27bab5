/*
 * Shows one main newspaper followed by its supplements, reusing the parent list adapter's layout,
 * image loader, spin animation, marks and category. Position 0 is the main title with its own
 * background, and later positions map to the parent's newspaper list shifted by one. getView binds
 * each row in turn: title text, marks, a spinner with a thumbnail request, an optional colored
 * rounded frame, the latest issue date, the smart and listen indicators, and a language or country
 * line chosen by the current category.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TitleWithSupplementsAdapter extends NewspapersListAdapter
{

	private final Newspaper mMainTitle;
	/**
	 * Background of the most recently inflated row, kept so supplement rows can drop the
	 * main-title background a recycled view may carry.
	 */
	private Drawable mDefaultListBackground;

	public TitleWithSupplementsAdapter(	Context ctx, 
										ImageLoaderManager imgLoader,
										eSort sortBy,
										Newspaper mainTitle)
	{
		// Only the supplements go to the parent; the main title is held apart and placed at
		// position 0 by this class.
		super(ctx, imgLoader, sortBy, mainTitle.getSupplements());
		mMainTitle = mainTitle;
	}

	@Override
	public int getCount()
	{
		// One extra row for the main title, so a title with no supplements still shows one row.
		return getNewspapers().size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		return position == 0
				? mMainTitle 
				: getNewspapers().get(position - 1);
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final View itemView;
		final Newspaper po = (Newspaper) getItem(position);
		
		// Only views tagged "item" by this adapter are reused, so views from other layouts are
		// inflated anew.
		if (convertView == null ||
			!convertView.getContentDescription().equals("item"))
		{
			itemView = LayoutInflater.from(mContext).inflate(getListItemLayout(), parent, false);	
			itemView.setContentDescription("item");
			mDefaultListBackground = itemView.getBackground();
		}
		else
		{
			itemView = convertView;
		}
		
		if (position == 0)
		{
			itemView.setBackgroundResource(R.drawable.bg_mylibitem_main);
			((TextView)itemView.findViewById(R.id.localstore_title)).setText(po.getTitle());
		}
		else
		{
			//reset main paper background
			itemView.setBackgroundDrawable(mDefaultListBackground);
			
			// Removes the main title's text and then any leading non-word characters; e.g. main
			// "Daily News" and supplement "Daily News - Sports" give " - Sports" and then
			// "Sports".
			final String title = po.getTitle() 
									.replace(mMainTitle.getTitle(), "") 
									.replaceFirst("^\\W+", ""); // trims leading non-word characters 
			((TextView)itemView.findViewById(R.id.localstore_title)).setText(title);
		}
		applyAdditionalMarks(po, itemView);
		
		final ImageView thumbnailSpinner = (ImageView) itemView.findViewById(R.id.localstore_thumbnail_spinner);
		thumbnailSpinner.setVisibility(View.VISIBLE);
		// The spinner is shown and animated on every bind, and a spinner from a recycled row is
		// restarted as well.
		thumbnailSpinner.startAnimation(mSpin);
		
		mImgLoader.loadThumbnail(
				(ImageView) itemView.findViewById(R.id.localstore_thumbnail),
				po, 
				false);
		
		if (!GlobalConfiguration.GRID_VIEW_SUPPORT)
		{
			// Only a positive color gets a custom frame; zero or negative falls back to the
			// standard thumbnail background.
			if (po.getBackgroundColor() > 0)
			{
				ShapeDrawable customBackground = new ShapeDrawable();
				// Eight radii give x and y for each of the four corners, each 5 pixels; the null
				// arguments leave no inner cut-out, so the shape is filled.
				RoundRectShape shape = new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null, null);
				customBackground.setShape(shape);
				// OR-ing in 0xFF000000 forces full alpha, e.g. 0x336699 becomes 0xFF336699, so a
				// color stored without alpha still draws opaque.
				customBackground.getPaint().setColor(0xFF000000 | po.getBackgroundColor());
				itemView.findViewById(R.id.localstore_thumbnail_container).setBackgroundDrawable(customBackground);
			}
			else {
				itemView.findViewById(R.id.localstore_thumbnail_container).setBackgroundResource(R.drawable.bg_mylibitem_thumb);
			}
		}

		// The date text is cleared when there is no issue, so a recycled row does not show another
		// paper's date.
		if (po.latestIssueDate != null)
		{
			final SimpleDateFormat sdf = new SimpleDateFormat(
					GApp.sInstance.getString(R.string.date_format_1), 
					Locale.getDefault());
			((TextView)itemView.findViewById(R.id.localstore_date)).setText(sdf.format(po.latestIssueDate));
		}
		else
		{
			((TextView)itemView.findViewById(R.id.localstore_date)).setText("");
		}
		
		if (po.getEnableSmart())
		{
			itemView.findViewById(R.id.localstore_smart).setVisibility(View.VISIBLE);
		}
		else
		{
			itemView.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
		}
		
		final View radioListen = itemView.findViewById(R.id.localstore_radio_listen);
		radioListen.setVisibility(View.GONE);
		// The listen button needs all five conditions, and it starts hidden so that recycled rows
		// stay hidden unless this title meets them.
		if (po.getEnableSmart() && po.latestIssueDate != null && 
				po.isLanguageSupported() && po.soundDisabled == 0 && po.layoutVersion > 0)
		{
			radioListen.setVisibility(View.VISIBLE);
			// The tag carries the newspaper so that code handling this view can read it back.
			radioListen.setTag(po);
		}
		
		String otherInfo;
		// In the country list the country is implied, so the language is shown; every other
		// category shows the country name.
		switch (getCurrentCategory())
		{
		case CountryList:
			otherInfo = po.getLanguage().getName();			
			break;
    	default: 
    		otherInfo = po.getCountryName();
    		break;    	
		}
		
		((TextView)itemView.findViewById(R.id.localstore_other)).setText(otherInfo);
		
		// This configuration switch overrides the smart indicator set above and also hides the
		// language or country line.
		if (!GApp.sInstance.getAppConfiguration().isShowLanguageInStore()) {
			itemView.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
			itemView.findViewById(R.id.localstore_other).setVisibility(View.GONE);
		}
		
		return itemView;
	}

}
