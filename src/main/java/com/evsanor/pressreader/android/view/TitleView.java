package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line title, cut with an ellipsis when too long.
 */
public class TitleView extends TextView {

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These calls run after the XML attributes are applied, so they override them.
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
