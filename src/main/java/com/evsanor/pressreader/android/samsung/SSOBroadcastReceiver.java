/*
 * Responds only to the sign-out broadcast of the external account app. When the feature is
 * enabled, it wipes the saved account. If the device is authorized, it deauthorizes the active
 * service on the app thread pool, so onReceive returns at once. Sign-in completion and all other
 * actions are ignored.
 */
package com.evsanor.pressreader.android.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.Service;

public class SSOBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// The sign-in action is matched only so it does nothing; the sign-out check sits in its
		// else branch.
		if (!"android.intent.action.SAMSUNGACCOUNT_SIGNIN_COMPLETED".equals(action))
		{
			if ("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED".equals(action))
			{
				if (SSOAccount.isEnabled())
				{
					SSOAccount.saveData(false);
					if (DeviceAuthorizationManager.isAuthorized())
					{
						GApp.sInstance.getThreadPool().execute(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Errors are only printed, so a failed deauthorization leaves
									// the device authorized while the saved account is already
									// gone.
									DeviceAuthorizationManager.deauthorize(Service.getActive());
								}
								catch (Throwable ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
				}
			}
		}
	}

}
