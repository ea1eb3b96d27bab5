/*
 * Lays out one or two page displays side by side at a shared scale and offset, and turns touches
 * into scrolling, zooming, paging and taps on a page. initPageDisplay must run first: it sizes
 * mDisplays (two here, one when isSinglePageMode returns true, as in SinglePageRenderView) and
 * builds the gesture detectors that onTouchEvent feeds. setCurrentPage picks the spread's pages,
 * resets the scale through recalculateScale and hands each display its page. Drawing, hit tests
 * and reading-map data then all place display i at mX plus i scaled page widths, so mX, mY and
 * mCurrentScale are the state every coordinate conversion here shares.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * The page reader's render view: shows a spread of two pages (left, right) of the current issue,
 * with paging, pinch and double-tap zoom. SinglePageRenderView shows one page at a time.
 * Coordinates: mX, mY place the spread's top-left corner in the view, mCurrentScale maps page
 * units to pixels.
 */
public class DoublePageRenderView extends BaseRenderView implements PageDisplayView {

    /**
     * Empty until initPageDisplay runs, so the loops over it do nothing and displayAt returns -1
     * before then.
     */
    private BasePageDisplay[] mDisplays = new BasePageDisplay[0];
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    public DoublePageRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initGestures() {
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isScaling()) {
                    return false;
                }
                // distanceX is the previous position minus the current one, so negating it moves
                // the spread with the finger: a drag 30 px to the right gives distanceX -30 and mX
                // grows by 30.
                mScrollX = -distanceX;
                mScrollY = -distanceY;
                scroll(mScrollX, mScrollY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling during a pinch is dropped; a false result lets onTouchEvent settle the
                // position on ACTION_UP.
                return !isScaling() && handleFling(velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps outside both pages, such as the margin beside a centered spread or an empty
                // slot, find no display and are not handled.
                int i = displayAt(e.getX());
                // Highlights are hit-tested in pixels from the page's top-left corner.
                return i >= 0 && handleSingleTap(mDisplays[i], e.getX() - pageLeft(i), e.getY() - getPaddingTop() - mY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Unlike the other gestures, the double tap is not tied to a page: it passes the
                // raw view point and no article.
                return handleDoubleTap(DoublePageRenderView.this, true, null, e.getX(), e.getY(), null);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int i = displayAt(e.getX());
                if (i >= 0 && canHandleArticleLongTap() && getListener() != null) {
                    // Offsets from the page's top-left corner are divided by the scale to get page
                    // units; at scale 2 a press 300 px right of a page's left edge is 150 units
                    // into it.
                    handleLongTap(e, mDisplays[i].mPage, (e.getX() - pageLeft(i)) / mCurrentScale, mCurrentScale,
                            (e.getY() - getPaddingTop() - mY) / mCurrentScale);
                }
            }
        });
    }

    private float pageWidth() {
        // Page width in page units, taken from the current page and used for both slots of a
        // spread; zero before a page is set, which puts every page's left edge at mX.
        return mCurrentPage == null ? 0 : mCurrentPage.getRect().width;
    }

    /** Left edge in the view of the i-th page of the spread; the right page follows the left one. */
    private float pageLeft(int i) {
        // With mX 40, page width 500 and scale 0.5, page 0 starts at 40 and page 1 at 290.
        return mX + i * pageWidth() * mCurrentScale;
    }

    /** The display under view x, or -1 where no page is shown. */
    private int displayAt(float x) {
        for (int i = 0; i < mDisplays.length; i++) {
            float left = pageLeft(i);
            // Slots with no page are skipped, and the right edge is exclusive, so a point on the
            // seam belongs to the right page.
            if (mDisplays[i].mPage != null && x >= left && x < left + pageWidth() * mCurrentScale) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mProcessOnTouchEvents || mCurrentPage == null) {
            return true;
        }
        mScaleDetector.onTouchEvent(event);
        boolean handled = mGestureDetector.onTouchEvent(event);
        // When neither a scroll nor a fling took the lift and no pinch is active, adjustPosition
        // is asked to settle the position.
        if (!handled && event.getActionMasked() == MotionEvent.ACTION_UP && !isScaling()) {
            adjustPosition(this, false, false);
        }
        return true;
    }

    @Override
    public void initPageDisplay() {
        // The count must match the pages array built in setCurrentPage, which is indexed by the
        // same i.
        mDisplays = new BasePageDisplay[isSinglePageMode() ? 1 : 2];
        for (int i = 0; i < mDisplays.length; i++) {
            mDisplays[i] = createPageDisplay();
        }
        initGestures();
    }

    @Override
    public void zoomArticle(Article article) {
        // The article's page is shown first so the zoom below starts from its spread at the
        // fitting scale, centered on the view.
        setCurrentPage(article.getPage());
        handleDoubleTap(this, true, article, getWidth() / 2, getHeight() / 2, null);
    }

    @Override
    protected PageDisplayView getPageDisplayView() {
        return this;
    }

    @Override
    public PageDisplayView getDisplayBox() {
        return this;
    }

    @Override
    public NewspaperFrame.Page[] getRenderViewReadingMapData() {
        NewspaperFrame.Page[] pages = new NewspaperFrame.Page[mDisplays.length];
        for (int i = 0; i < mDisplays.length; i++) {
            Page page = mDisplays[i].mPage;
            // Slots stay null in the returned array for an empty slot, a non-positive scale, or a
            // page with no visible area.
            if (page == null || mCurrentScale <= 0) {
                continue;
            }
            // The visible part of the page, in page units.
            float left = Math.max(0, -pageLeft(i) / mCurrentScale);
            float top = Math.max(0, -mY / mCurrentScale);
            // Width is clipped by both the page's right edge and the view's: page width 1000,
            // scale 2, pageLeft -400 and view width 1000 give left 200 and width min(1000, 700) -
            // 200 = 500.
            float width = Math.min(page.getRect().width, (getViewWidth() - pageLeft(i)) / mCurrentScale) - left;
            float height = Math.min(page.getRect().height, (getViewHeight() - mY) / mCurrentScale) - top;
            if (width <= 0 || height <= 0) {
                continue;
            }
            // The zoom relative to the fitting scale and the visible fraction of the page's area
            // follow the scale; 500 by 400 units of a 1000 by 800 page gives 0.25.
            pages[i] = new NewspaperFrame.Page(left, top, width, height, mCurrentScale, mCurrentScale / getMinScale(),
                    width * height / ((float) page.getRect().width * page.getRect().height), page.getNumber());
        }
        return pages;
    }

    @Override
    protected int getViewHeight() {
        // The superclass bottom padding is needed here because the overridden getPaddingBottom
        // calls this method, so calling it would recurse.
        return getHeight() - getPaddingTop() - super.getPaddingBottom();
    }

    @Override
    protected int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * A page shorter than the view is pinned to the top; the space below it counts as padding, so
     * that the vertical bounds are the page's.
     */
    @Override
    public int getPaddingBottom() {
        // With a 1000 px view height, an 800 px tall page and 20 px layout padding, the bottom
        // padding becomes 200.
        return Math.max(super.getPaddingBottom(), getViewHeight() - getPageViewHeight(mCurrentScale));
    }

    @Override
    public void restore() {
        // Re-selecting the same page rebuilds its spread and resets scale and position.
        setCurrentPage(mCurrentPage);
    }

    @Override
    public void scroll(float dx, float dy) {
        mX += dx;
        mY += dy;
        onScrollPositionChanged();
        invalidate();
    }

    @Override
    public boolean showNext() {
        // Starts from the rightmost page shown so the whole spread advances; the left slot is the
        // fallback when the right one is empty, as beside the last page.
        Page last = mDisplays[mDisplays.length - 1].mPage != null ? mDisplays[mDisplays.length - 1].mPage : mDisplays[0].mPage;
        Page next = last == null ? null : last.getNextPage();
        if (next == null) {
            return false;
        }
        setCurrentPage(next);
        return true;
    }

    @Override
    public boolean showPrev() {
        // The left slot is empty beside the first page, which setCurrentPage shows on the right,
        // so the right slot is the fallback.
        Page first = mDisplays[0].mPage != null ? mDisplays[0].mPage : mDisplays[mDisplays.length - 1].mPage;
        Page prev = first == null ? null : first.getPrevPage();
        if (prev == null) {
            return false;
        }
        setCurrentPage(prev);
        return true;
    }

    @Override
    public boolean isInZoomMode() {
        return isInZoomMode(mCurrentScale);
    }

    @Override
    public boolean isSinglePageMode() {
        return false;
    }

    /**
     * Shows the page, in its spread when two pages are shown, at the scale that fits the view, and
     * tells the listener.
     */
    @Override
    public void setCurrentPage(Page page) {
        // Before initPageDisplay there are no displays to fill, so the call is dropped and
        // mCurrentPage stays unchanged.
        if (page == null || mDisplays.length == 0) {
            return;
        }
        clearAnimation();
        mCurrentPage = page;
        Page[] pages;
        if (isSinglePageMode()) {
            pages = new Page[] {page};
        } else if (page.isRightPage()) {
            pages = new Page[] {page.isFirstPage() ? null : page.getPrevPage(), page};
        } else {
            pages = new Page[] {page, page.isLastPage() ? null : page.getNextPage()};
        }
        mNewPageSelected = true;
        // mCurrentPage must already be set, since getMinScale and getCenterDx read it, and the
        // scale must be fixed before the loop because each display gets the page's pixel width at
        // this scale.
        recalculateScale();
        for (int i = 0; i < mDisplays.length; i++) {
            mDisplays[i].setPage(pages[i], !isSinglePageMode(), (int) (page.getRect().width * mCurrentScale));
        }
        addHighlights();
        addCommentBubbles();
        page.setAsCurrent();
        if (getListener() != null) {
            getListener().onPageChanged(page);
        }
        invalidate();
    }

    @Override
    public void setPaddingTop(int paddingTop, int observePaddingTop) {
        // Bottom padding comes from the superclass so the extra space computed by getPaddingBottom
        // is not stored as real padding.
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), super.getPaddingBottom());
    }

    @Override
    public void setScale(ScaleParams scaleParams) {
        mX = scaleParams.x;
        mY = scaleParams.y;
        mCurrentScale = scaleParams.scale;
        invalidate();
    }

    @Override
    public float getDisplayBoxHeight() {
        return getPageViewHeight(mCurrentScale);
    }

    @Override
    public float getDisplayBoxWidth() {
        return getPageViewWidth(mCurrentScale);
    }

    @Override
    public void recycle() {
        super.recycle();
        for (BasePageDisplay display : mDisplays) {
            display.recycle();
        }
    }

    @Override
    public void addCommentBubbles() {
        for (BasePageDisplay display : mDisplays) {
            display.addCommentBubbles();
        }
    }

    @Override
    public void addHighlights() {
        for (BasePageDisplay display : mDisplays) {
            display.addHighlights();
        }
    }

    @Override
    public BasePageDisplay[] getPageDisplay() {
        return mDisplays;
    }

    @Override
    public int getPageViewWidth() {
        return getPageViewWidth(mCurrentScale);
    }

    @Override
    public int getPageViewWidth(float scale) {
        // Width of the whole spread; in two-page mode a page beside an empty slot still counts as
        // two widths.
        return (int) (pageWidth() * mDisplays.length * scale);
    }

    @Override
    public int getPageViewHeight(float scale) {
        return mCurrentPage == null ? 0 : (int) (mCurrentPage.getRect().height * scale);
    }

    @Override
    public int getCenterDx() {
        return getCenterDx(mCurrentScale);
    }

    @Override
    public int getCenterDx(float scale) {
        // Centers a spread narrower than the view and gives zero when it is wider; a 1200 px view
        // and a 1000 px spread give 100.
        return Math.max(0, (getViewWidth() - getPageViewWidth(scale)) / 2);
    }

    /** The scale at which the whole spread fits the view. */
    @Override
    public float getMinScale() {
        if (mCurrentPage == null || getViewWidth() <= 0) {
            return 1f;
        }
        // Two 500 by 800 pages in a 1200 by 1000 view give min(1.2, 1.25) = 1.2.
        return Math.min((float) getViewWidth() / (pageWidth() * mDisplays.length),
                (float) getViewHeight() / mCurrentPage.getRect().height);
    }

    /** Fit to width when showActive, else fit the whole spread. */
    @Override
    public float getDefaultScale(boolean showActive) {
        return showActive && mCurrentPage != null ? (float) getViewWidth() / (pageWidth() * mDisplays.length) : getMinScale();
    }

    @Override
    public boolean isInZoomMode(float scale) {
        // The 1% margin keeps rounding at the fitting scale from counting as zoomed; at a fitting
        // scale of 1.2, zoom starts above 1.212.
        return scale > getMinScale() * 1.01f;
    }

    @Override
    public void onDraw(Canvas canvas, float dx, float dy, float scale, boolean animation) {
        for (int i = 0; i < mDisplays.length; i++) {
            if (mDisplays[i].mPage != null) {
                // Each page is shifted by its index times the scaled page width and down by the
                // top padding; the last argument is false while an animation runs.
                mDisplays[i].draw(canvas, scale, dx + i * pageWidth() * scale, dy + getPaddingTop(), !animation);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onDraw(canvas, mX, mY, mCurrentScale, getAnimation() != null && !getAnimation().hasEnded());
        super.onDraw(canvas);
    }

    @Override
    public void recalculateScale() {
        // Fitted, centered and pinned to the top; used on each page change and resize.
        mCurrentScale = getMinScale();
        mX = getCenterDx();
        mY = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fitting scale depends on the view size, so it is recomputed after the base class has
        // handled the change.
        recalculateScale();
    }
}
