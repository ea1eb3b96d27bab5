/*
 * The same resource setup as the plain activity base, for list screens: resources are prepared
 * before super.onCreate, and getResources() returns the application's.
 */
package com.evsanor.pressreader.android;

import android.app.ListActivity;
import android.content.res.Resources;
import android.os.Bundle;

public class BaseListActivity extends ListActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GApp.sInstance.prepareResources(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Resources getResources()
	{
		return GApp.sInstance.getResources();
	}
}
