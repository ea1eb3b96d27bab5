/*
 * Activity base that prepares the application's resources before super.onCreate and serves every
 * resource lookup from the application object.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

public class BaseActivity extends Activity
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
