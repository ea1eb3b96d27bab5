/*
 * Animates a view's layout width in a straight line from a start width to a target width, setting
 * it and requesting layout on each frame. For example, 100 to 300 gives 200 at time 0.5.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class SearchFieldAnimation extends Animation {
    private final int mWidth;
    private final View mView;
    private final int mTargetWidth;

    public SearchFieldAnimation(View v, int width, int tw) {
        mView = v;
        mWidth = width;
        mTargetWidth = tw;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        // The cast drops any fraction. willChangeBounds returns true because the size of the view
        // changes during the animation.
        int w = (int) (mWidth + (mTargetWidth - mWidth) * interpolatedTime);
        p.width = w;
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
