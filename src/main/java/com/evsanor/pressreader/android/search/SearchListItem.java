/*
 * Inflates the search_list_item layout into a LinearLayout row and exposes its title, description
 * and divider as final fields, which SearchLayout fills in and gives click listeners for each
 * drop-down entry.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

public class SearchListItem extends LinearLayout {
	public final TextView txtTitle;
	public final TextView txtDescription;
	public final View dividerView;
	
	public SearchListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.search_list_item, this);
		
		txtTitle = (TextView) findViewById(R.id.txtSearchTitle);
		txtDescription = (TextView) findViewById(R.id.txtSearchDescription);
		dividerView = findViewById(R.id.dividerView);
	}
}
