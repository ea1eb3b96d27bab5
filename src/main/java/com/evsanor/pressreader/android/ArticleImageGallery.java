/*
 * Shows the images named in the "resource_ids" intent extra in a gallery, with previous, next and
 * play buttons on the inherited bottom panel. Play starts a slide show in which a
 * self-rescheduling runnable on the shared handler moves forward one image every 2000 ms until the
 * last image. Making the toolbar visible again, or destroying the activity, removes the pending
 * runnable. A touch-down outside the window finishes the activity.
 */
package com.evsanor.pressreader.android;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evsanor.pressreader.android.adapters.GalleryImagesAdapter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.SupplementGallery;

import java.util.ArrayList;

public class ArticleImageGallery extends AbstractMediaContentHolder {
	
	private static final int GALLERY_PLAY_SLIDE_INTERVAL = 2000;
	
	private SupplementGallery mGallery;
	
	private ImageView mPrevImage;
	
	private ImageView mNextImage;

	private ImageView mPlay;
	
	private ImageLoaderManager mImageLoaderManager;
	
	/**
	 * Each run moves forward one image and schedules the next run only when that move succeeded,
	 * so the slide show stops by itself at the last image.
	 */
	private Runnable mPlayGallery = new Runnable() {
		
		@Override
		public void run() {
			if (selectItem(1)) { 
				mHandler.postDelayed(mPlayGallery, GALLERY_PLAY_SLIDE_INTERVAL);
			} else {
				mHandler.removeCallbacks(mPlayGallery);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageLoaderManager = new ImageLoaderManager();
		
		initView();
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Removes any pending slide so the runnable never touches the gallery after the activity
    	// is destroyed.
    	mHandler.removeCallbacks(mPlayGallery);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// The decor view's hit rectangle is the window area. A touch-down outside it closes the
    	// activity, and every event is still passed on to normal dispatch.
    	Rect dialogBounds = new Rect();
	    getWindow().getDecorView().getHitRect(dialogBounds);
	    if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
	        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	            finish();
	        }
	    }
	    
    	return super.dispatchTouchEvent(ev);
    }
	
	@Override
	protected void initView() {
		// The layout is set before super.initView runs, so the playback control bar can be found
		// there.
		setContentView(R.layout.article_image_gallery);
		
		mGallery = (SupplementGallery)findViewById(R.id.article_gallery);
		// The launching intent must carry extras, because getExtras is dereferenced directly.
		ArrayList<String> resourceIds = getIntent().getExtras().getStringArrayList("resource_ids");
		mGallery.setAdapter(new GalleryImagesAdapter(mImageLoaderManager, resourceIds));
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeToolbarVisibility();
			}
		});
		
		mPrevImage = (ImageView)findViewById(R.id.playback_control_prev);
		mPrevImage.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				selectItem(-1);
			}
		});
		
		mNextImage = (ImageView)findViewById(R.id.playback_control_next);
		mNextImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectItem(1);
			}
		});
		
		mPlay = (ImageView)findViewById(R.id.playback_control_play);
		mPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changeToolbarVisibility();
				// Toggles the toolbar, then schedules the first slide change 2000 ms later.
				mHandler.postDelayed(mPlayGallery, GALLERY_PLAY_SLIDE_INTERVAL);
			}
		});
		
		super.initView();
	}
	
	/**
	 * With 1 it moves to the next image and with -1 to the previous one; any other value does
	 * nothing. It returns whether the selection moved. For example, with 5 images and position 4
	 * selected, a move of 1 returns false. With no images, the position is -1 (INVALID_POSITION),
	 * which equals the count of 0 minus 1, so a move of 1 also returns false.
	 */
	private boolean selectItem(int i) {
		int currentPosition = mGallery.getSelectedItemPosition();
		boolean result = false;
		if (i == 1) {
			if (currentPosition != mGallery.getAdapter().getCount() - 1) {
				mGallery.setSelection(currentPosition + 1);
				result = true;
			}
		} else if (i == -1) {
			if (currentPosition != 0) {
				mGallery.setSelection(currentPosition - 1);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	protected void changeToolbarVisibility() {
		// Visibility is read before the parent toggles it, so "not visible" here means the toolbar
		// is about to be shown.
		boolean isVisible = mBottomPanel.getVisibility() == View.VISIBLE;
		// showing the toolbar again stops the slide show
		if (!isVisible) {
			mHandler.removeCallbacks(mPlayGallery);
		}
		super.changeToolbarVisibility();
	}
}
