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
 * finishing child is removed and the one below it is shown again.
 */
public class TabGroupActivity extends ActivityGroup {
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
			mIdList.remove(id);
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		int last = mIdList.size() - 1;
		if (last < 1) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(mIdList.remove(last), true);
		setContentView(manager.getActivity(mIdList.get(last - 1)).getWindow().getDecorView());
	}
}
