/*
 * Pairs cleanup periods with display labels. The label array has one more entry than the period
 * array: index 0 is the never label, and label i + 1 describes period i. For example, label index
 * 3 corresponds to period 14.
 */
package com.evsanor.pressreader.android.settings;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

public class AutoCleanUpPeriods {
	private final int[] mAutoCleanUpPeriods = new int[] {3, 7, 14, 30, 60};
	private final String[] mAutoCleanUpStrings = new String[1 + mAutoCleanUpPeriods.length];

	public AutoCleanUpPeriods(){
		int length = 0;
		mAutoCleanUpStrings[length++] = GApp.sInstance.getString(R.string.cleanup_never);
		// Each period is boxed and passed as the format argument of cleanup_after.
		for (Integer period : mAutoCleanUpPeriods) {
			mAutoCleanUpStrings[length++] = GApp.sInstance.getString(R.string.cleanup_after, period);
		}
	}
	
	/**
	 * Both getters return the internal arrays themselves, so a caller that writes to them changes
	 * the values every caller sees.
	 */
	public String[] getAutoCleanUpStrings(){
		return mAutoCleanUpStrings;
	}

	public int[] getAutoCleanUpPeriods(){
		return mAutoCleanUpPeriods;
	}
}
