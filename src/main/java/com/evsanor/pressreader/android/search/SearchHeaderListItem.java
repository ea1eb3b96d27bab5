/*
 * Inflates the search header layout into this LinearLayout and exposes its title and description
 * text views. It is set disabled and not clickable, so it does not respond to taps when shown as a
 * list row.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class SearchHeaderListItem extends LinearLayout {

	public final TextView txtTitle, txtDescription;

	public SearchHeaderListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.search_header_list_item,
				this);

		txtTitle = (TextView) findViewById(R.id.txtSearchTitle);
		txtDescription = (TextView) findViewById(R.id.txtSearchDescription);

		setEnabled(false);
		setClickable(false);
	}
}
