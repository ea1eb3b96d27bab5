package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal gallery of an article's images.
 */
public class SupplementGallery extends Gallery {

	/**
	 * Built from layout XML; it adds nothing to Gallery.
	 */
	public SupplementGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
