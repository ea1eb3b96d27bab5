package com.evsanor.pressreader.android.view.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal carousel of RSS items.
 */
public class RssListView extends Gallery {

	/**
	 * Built from layout XML; it adds nothing to Gallery.
	 */
	public RssListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
