package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * The "page view" button over an HTML article: a thumbnail of the current page with a label.
 */
public class PageSliderHTMLPreview extends LinearLayout {
	public final ImageView image;
	private final TextView mText;

	public PageSliderHTMLPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated into this view, so the ids below are found among its children.
		LayoutInflater.from(context).inflate(R.layout.page_slider_html_preview, this);
		image = (ImageView) findViewById(R.id.pageSliderHtmlPreviewImage);
		mText = (TextView) findViewById(R.id.txtPageSliderHtmlPreviewText);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	/**
	 * May be called off the UI thread; the bitmap is set on it.
	 */
	public void updateImage(final Bitmap bitmap, int index) {
		// post runs the update on the UI thread, since views may only be changed there.
		post(new Runnable() {
			@Override
			public void run() {
				image.setImageBitmap(bitmap);
			}
		});
	}

	public void show(boolean visible) {
		// GONE frees the space in the layout, unlike INVISIBLE.
		setVisibility(visible ? VISIBLE : GONE);
	}
}
