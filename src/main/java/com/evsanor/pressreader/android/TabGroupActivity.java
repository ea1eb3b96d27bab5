package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

/**
 * Hosts a stack of child activities inside one tab. Each child is registered under an id; a
 * finishing child is removed, and the top child that remains is shown.
 */
public class TabGroupActivity extends ActivityGroup {
	/**
	 * Ids in the order their children were last started; the last one is the child shown.
	 */
	private final ArrayList<String> mIdList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		GApp.sInstance.prepareResources(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Resources getResources() {
		return GApp.sInstance.getResources();
	}

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (window != null) {
			// Removing before adding moves a restarted id to the top instead of listing it twice.
			mIdList.remove(id);
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;
		// Searches from the top, because the finishing child is usually the one shown.
		while (index >= 0 && manager.getActivity(mIdList.get(index)) != child) {
			index--;
		}
		// A child that is gone already has nothing left to close; the first one closes the tab.
		if (index < 1) {
			if (index == 0) {
				finish();
			}
			return;
		}
		manager.destroyActivity(mIdList.remove(index), true);
		// The child now on top is shown again.
		setContentView(manager.getActivity(mIdList.get(mIdList.size() - 1)).getWindow().getDecorView());
	}
}
