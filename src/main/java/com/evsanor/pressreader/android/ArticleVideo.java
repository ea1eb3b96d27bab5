/*
 * Plays the video at the "video_url" intent extra in a VideoView with a media controller, hiding a
 * spinner once the video is prepared. The activity finishes when playback completes, and the Back
 * key stops playback first. If the extra is absent, only the layout is shown and no player is set
 * up.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class ArticleVideo extends Activity {
	
	private VideoView mArticleVideo;

	private MediaController mMediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	}
	
	protected void initView() {
		setContentView(R.layout.article_video);
		String videoUrl = getIntent().getExtras().getString("video_url");
		if (videoUrl != null) {
			final ProgressBar spinner = (ProgressBar)findViewById(R.id.article_video_spinner);
			mArticleVideo = (VideoView)findViewById(R.id.article_video);
			mMediaController = new MediaController(ArticleVideo.this);
			mArticleVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					spinner.setVisibility(View.GONE);
					mArticleVideo.requestFocus();
				}
			});
			mArticleVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false leaves the error to VideoView's default handling.
					return false;
				}
			});
			mArticleVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					ArticleVideo.this.finish();
				}
			});
			mArticleVideo.setVideoURI(Uri.parse(videoUrl));
			mArticleVideo.setMediaController(mMediaController);
			mArticleVideo.setSoundEffectsEnabled(true);
		 
			mArticleVideo.requestFocus();
			// Playback can be requested before the video is prepared; VideoView holds the request
			// until preparation finishes.
			mArticleVideo.start();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// mArticleVideo is still null when no URL was given, so it is checked before stopping
		// playback.
		if (keyCode == KeyEvent.KEYCODE_BACK && mArticleVideo != null) {
			mArticleVideo.stopPlayback();
		}
		return super.onKeyDown(keyCode, event);
	}
}
