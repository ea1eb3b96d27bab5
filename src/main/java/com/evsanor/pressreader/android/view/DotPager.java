/*
 * Shows a centred horizontal row of dot images in which one dot marks the current page. initView
 * rebuilds the row for a given count and selection, and setCurrentItem later moves the mark by
 * swapping drawables on the same dots.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;

public class DotPager extends LinearLayout
{
    private ArrayList<ImageView> mDots;

    public DotPager(Context context)
    {
        super(context);
    }

    public DotPager(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public void initView(int dotsCount, int selected)
    {
        removeAllViews();
        mDots = new ArrayList<ImageView>();

        // With no dots the row stays empty and gravity and orientation are left as they were.
        if (dotsCount == 0) return;

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        // Margins are in pixels, and this one params object is shared by all dots.
        lp.leftMargin = 2;
        lp.rightMargin = 2;
        for (int i = 0; i < dotsCount; i++)
        {
            ImageView iv = new ImageView(getContext());
            iv.setImageResource((i == selected) ? R.drawable.dot_selected : R.drawable.dot_unselected);
            iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            mDots.add(iv);
            addView(iv);
        }

        setGravity(Gravity.CENTER);
        setOrientation(HORIZONTAL);

        requestLayout();
    }

    public void setCurrentItem(int current)
    {
        // Indexes at or beyond the dot count are ignored; a negative index leaves every dot
        // unselected.
        if (mDots != null && mDots.size() != 0 && current < mDots.size())
        {
            int dotsCount = mDots.size();
            int childCount = getChildCount();
            if (childCount == 0 || childCount < current)
            {
                return;
            }

            for (int i = 0; i < dotsCount; i++)
            {
                ImageView iv = mDots.get(i);
                iv.setImageResource((i == current) ? R.drawable.dot_selected : R.drawable.dot_unselected);
            }
        }
    }


}
