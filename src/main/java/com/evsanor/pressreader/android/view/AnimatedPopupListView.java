/*
 * A popup list that rises from the bottom edge while fading in. The constructor sizes the window
 * from the default display and builds the animation once. show anchors the window at the bottom of
 * the parent and runs the animation on the inherited content layout.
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

public class AnimatedPopupListView extends PopupListView {
    private AnimationSet mShowAnimation;

    public AnimatedPopupListView(View parent) {
        super(parent);

        Display display = ((WindowManager)parent.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The window takes the full display width and half its height; a display 1920 tall gives
        // 960.
        setWidth(display.getWidth());
        setHeight(display.getHeight() / 2);

        mShowAnimation = createAnimation();
    }

    private AnimationSet createAnimation() {
        // Passing true makes both animations share one interpolator; they start together.
        AnimationSet set = new AnimationSet(true);

        // Translation
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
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
        showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
        // The animation runs on the content layout, so the window is placed at once and its
        // content moves up into it.
        mLayout.startAnimation(mShowAnimation);
    }
}
