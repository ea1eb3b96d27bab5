/*
 * Base preference activity that has the application prepare resources before the framework's
 * onCreate. It serves all resource lookups from the application object and closes itself when the
 * home item is selected.
 */
package com.evsanor.pressreader.android.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.evsanor.pressreader.android.GApp;

public class BasePreferenceActivity extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so preparation happens before the superclass setup runs.
		GApp.sInstance.prepareResources(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Resources getResources() {
		// Returns the application's resources instead of the activity's own, so lookups made
		// through this activity use that single instance.
		return GApp.sInstance.getResources();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Home finishes the activity rather than navigating to a parent; other items go to the
		// superclass.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
}
