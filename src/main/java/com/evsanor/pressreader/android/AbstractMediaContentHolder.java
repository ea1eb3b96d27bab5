/*
 * An activity base that slides a bottom control panel in or out each time a touch is released.
 * Subclasses call initView after setting their content view; it finds the panel and builds the
 * show and hide animations, and their listeners set the panel's final visibility. Other touch
 * events get the default handling.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class AbstractMediaContentHolder extends Activity {

	/**
	 * Created when the activity is constructed, so its runnables run on that thread's looper;
	 * subclasses use it to post delayed work.
	 */
	protected Handler mHandler = new Handler();

	protected View mBottomPanel;

	protected Animation mHideAnimation;

	protected Animation mShowAnimation;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Only the release of a touch toggles the panel, and that event is reported as consumed;
		// down and move events go to the default handling.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			changeToolbarVisibility();
		} else {
			result = super.onTouchEvent(event);
		}

		return result;
	}

	/**
	 * Needs initView to have run first, because mBottomPanel and both animations are set there.
	 */
	protected void changeToolbarVisibility() {
		// animate the panel out if it is visible, otherwise animate it in
		mBottomPanel.clearAnimation();
		if (mBottomPanel.getVisibility() == View.VISIBLE) {
			mBottomPanel.startAnimation(mHideAnimation);
		} else {
			// The panel is made visible before the show animation starts, because a GONE view
			// draws nothing while it animates.
			mBottomPanel.setVisibility(View.VISIBLE);
			mBottomPanel.startAnimation(mShowAnimation);
		}
	}

	/**
	 * Must be called after the content view is set, since the panel is looked up by id in the
	 * current layout.
	 */
	protected void initView() {
		mBottomPanel = findViewById(R.id.playback_control_bar);

		mHideAnimation = createHideAnimation();
		mShowAnimation = createShowAnimation();

		// The hide animation changes panel visibility only when it ends, so a second tap during
		// it sees the old visibility and runs the same animation again.
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomPanel.setVisibility(View.GONE);
			}
		});

		mShowAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mBottomPanel.setVisibility(View.VISIBLE);
			}
		});
	}

	// animations for the bottom panel
	private Animation createHideAnimation() {
		return createAnimation(0, 1);
	}

	private Animation createShowAnimation() {
		return createAnimation(1, 0);
	}

	/**
	 * RELATIVE_TO_SELF treats the Y values as fractions of the panel's own height, and X stays at
	 * 0. For example, the hide animation (0 to 1) moves the panel from its place to one full
	 * height lower over 750 ms.
	 */
	private Animation createAnimation(float fromYValue, float toYValue) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				fromYValue, Animation.RELATIVE_TO_SELF, toYValue);
		animation.setDuration(750);

		return animation;
	}
}
