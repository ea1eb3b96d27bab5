package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page reader's render view showing one page at a time.
 */
public class SinglePageRenderView extends DoublePageRenderView {

    public SinglePageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isSinglePageMode() {
        // This gives one display, and each page is shown alone rather than in a spread.
        return true;
    }
}
