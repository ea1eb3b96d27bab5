/*
 * Shows the account rows in a list activity, with row content and click handling supplied by
 * AccountsAdapter. The adapter is rebuilt on every resume, so the rows follow the current
 * authorization state. On large screens from Honeycomb on, the list gets padding. A touch-down
 * outside the window closes the activity.
 */
package com.evsanor.pressreader.android.settings;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.evsanor.pressreader.android.BaseListActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

public class Accounts extends BaseListActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.pref_accounts));
		if (GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getListView().setPadding(40, 40, 40, 40);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Created here rather than once in onCreate, so that a sign-in or deauthorization done on
		// another screen shows when the user returns.
		setListAdapter(createAdapter());
	}
	
	protected AccountsAdapter createAdapter() {
		return new AccountsAdapter(this);
	};
	
    /**
     * Touches are tested against the decor view's hit rectangle; a down event outside it finishes
     * the activity, but the event is still passed to the superclass.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && (ev.getAction() == MotionEvent.ACTION_DOWN)) {
        	finish();
		}
        return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The adapter reads the tag and enabled state off the clicked view and hands them to
	 * AccountsAdapterUtil.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((AccountsAdapter)getListAdapter()).onListItemClick(l, v, position, id);
	}
}
