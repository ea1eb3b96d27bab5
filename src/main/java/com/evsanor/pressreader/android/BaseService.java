/*
 * Service base that prepares application resources before super.onCreate and returns the
 * application's Resources.
 */
package com.evsanor.pressreader.android;

import android.app.Service;
import android.content.res.Resources;

public abstract class BaseService extends Service
{

	@Override
	public void onCreate()
	{
		GApp.sInstance.prepareResources(this);
		super.onCreate();
	}
	
	@Override
	public Resources getResources()
	{
		return GApp.sInstance.getResources();
	}
}
