/*
 * A popup list that slides in from the left edge while fading in. The constructor sizes the window
 * from the display and the parent view, then builds the animation once. show places the window at
 * the parent's left and runs that animation on the inherited content layout.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class AnimatedLeftPopupListView extends PopupListView {

    private AnimationSet mShowAnimation;

    public AnimatedLeftPopupListView(View parent) {
        super(parent);

        Display display = ((WindowManager)parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Width is capped at 450 px: a display 1080 wide gives 450, one 320 wide gives 320.
        setWidth(Math.min(display.getWidth(), 450));
        // Height follows the parent view's height at construction time.
        setHeight(parent.getHeight());

        mShowAnimation = createAnimation();
    }

    private AnimationSet createAnimation() {
        // Passing true makes both animations share one interpolator; they start together.
        AnimationSet set = new AnimationSet(true);

        // Translation
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        // Alpha
        animation = new AlphaAnimation(0f, 1f);
        // The fade ends at 200 ms while the slide goes on until 500 ms.
        animation.setDuration(200);
        set.addAnimation(animation);

        return set;
    }

    public void show(){
        showAtLocation(mParent, Gravity.LEFT, 0, 0);
        // The animation runs on the content layout, not the window, so the window appears at once
        // and its content moves in.
        mLayout.startAnimation(mShowAnimation);
    }
}
