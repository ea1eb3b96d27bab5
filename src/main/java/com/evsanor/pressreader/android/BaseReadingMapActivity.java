/*
 * Records reading-map statistics for a screen. Subclasses supply the entity and set
 * mCurrentArticleFrame. sendCurrentFrame stamps the frame with its start time, total duration, and
 * reading time minus paused time, then adds it to the entity. Frames still held at destroy are
 * processed asynchronously.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.analytics.readingmap.model.BaseFrame;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.ReadingMapEntity;

public abstract class BaseReadingMapActivity extends BaseActivity
{
	protected BaseFrame mCurrentArticleFrame;
	private ReadingMapEntity mReadingMapEntity;
	private long mStartPlayingTime;
	private long mStartHideTime;
	private long mHideDuration;

	@Override
	protected void onDestroy()
	{
		sendCurrentFrame();
		if(mReadingMapEntity.getFrames().size() > 0)
		{
			GApp.sInstance.getReadingMapService().processStatisticsAsync(mReadingMapEntity);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initReadingMapEntity must not return null, because onCreate and onDestroy both
		// dereference the result.
		mReadingMapEntity = initReadingMapEntity();
		// Statistics of this kind stored while offline go out when such a screen opens online.
		GApp.sInstance.getReadingMapService().checkProcessStatisticsAsync(mReadingMapEntity.getType());
		super.onCreate(savedInstanceState);
	}
	
	protected abstract ReadingMapEntity initReadingMapEntity();
	
	protected abstract void addFrames();
	
	protected void startReadingMapPlayingTime()
	{
		mStartPlayingTime = System.currentTimeMillis();
	}
	
	protected void startReadingMapPausingTime()
	{
		mStartHideTime = System.currentTimeMillis();
	}
	
	protected void stopReadingMapPausingTime()
	{
		if(mStartHideTime > 0)
		{
			// Pauses add up: hiding for 2 s and then 3 s gives 5000 ms. A stop without a start
			// adds nothing.
			mHideDuration += System.currentTimeMillis() - mStartHideTime;
			mStartHideTime = 0;
		}
	}
	
	protected void sendCurrentFrame()
	{
		if(mCurrentArticleFrame != null)
		{
			long framePlayedTime = System.currentTimeMillis() - mStartPlayingTime;
			mCurrentArticleFrame.setStartTime(ReadingMapEntity.sDateFormat.format(mStartPlayingTime));
			mCurrentArticleFrame.setDuration(String.valueOf(framePlayedTime));
			// For example, a frame shown for 10000 ms with 4000 ms hidden records a duration of
			// "10000" and a reading duration of 6000.
			mCurrentArticleFrame.setReadingDuration(framePlayedTime-mHideDuration);
			if(mReadingMapEntity.addFrame(mCurrentArticleFrame))
			{			
				GApp.sInstance.getReadingMapService().processStatisticsAsync(mReadingMapEntity);
				mReadingMapEntity.clearFrames();
			}
			// Hide tracking resets for each frame, but the play start does not, so the next frame
			// needs startReadingMapPlayingTime.
			mStartHideTime = 0;
			mHideDuration = 0;
		}
	}

	protected void addAction(String action)
	{
		throw new UnsupportedOperationException();
	}
}
