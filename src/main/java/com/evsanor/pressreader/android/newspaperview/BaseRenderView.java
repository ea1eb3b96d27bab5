/*
 * Implements the shared core of a zoomable newspaper page view, driven by one offset (mX, mY) and
 * one scale (mCurrentScale) that every gesture, key and animation reads and writes. Pinch, fling,
 * double tap and D-pad input become ScrollAnimation, ZoomAnimation, FlingAnimation or
 * EdgeAnimation objects, which update that state on each frame. Afterwards adjustPosition snaps
 * the content back in bounds or switches pages. Image pages draw previews, 3x3 background parts
 * and cell bitmaps. PDF pages request 512-pixel tiles through updateTiles; a RenderTask renders
 * them under mRenderMutex and moves them into the TileState's completed set for drawing.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.analytics.readingmap.model.NewspaperFrame;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.graphics.PageCellsManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.WordHighlight;
import com.evsanor.pressreader.android.core.utils.KeyCodes;
import com.evsanor.pressreader.android.search.SearchLayout;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * Screen coordinates relate to page content as content = (screen - mX) / mCurrentScale, with mY
 * shifted by the top padding, as handleDoubleTap computes it. Subclasses supply the layout: the
 * display box, page navigation, scroll and the mode queries.
 */
public abstract class BaseRenderView extends View {
	
	/**
	 * The pinch listener writes mCurrentScale and the offset directly. The mScaling flag it
	 * toggles suppresses tile requests, word highlights and long taps until the pinch ends.
	 */
	protected class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    @Override
	    public boolean onScaleBegin(ScaleGestureDetector detector) {
	        // setIsScaling(true) also stamps lastScalingTime, so canHandleArticleLongTap keeps
	        // refusing long taps for 600 ms after the pinch starts.
	        setIsScaling(true);
	        return super.onScaleBegin(detector);
	    }
	    
	    @Override
	    public void onScaleEnd(ScaleGestureDetector detector) {
	        setIsScaling(false);
	        // With isScale true, adjustPosition skips its page-switch check and only animates the
	        // content back inside its bounds. Clearing mProcessOnTouchEvents for 128 ms makes
	        // onKeyDown fall through to the plain View handler in that window.
	        adjustPosition(getDisplayBox(), false, true);
	        disableOnTouchEvents(128);
	        super.onScaleEnd(detector);
	    }
	    
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // The candidate scale is the current one times this frame's factor. Out-of-range
	        // values are clamped without moving the offset, so the content stops following the
	        // focus at the limits.
	        final float newscale = mCurrentScale * detector.getScaleFactor();
	        if (newscale < getDisplayBox().getMinScale()){
	            mCurrentScale = getDisplayBox().getMinScale();
	        }
	        else if (newscale > MAX_AVAILABLE_ZOOM) {
	            mCurrentScale = MAX_AVAILABLE_ZOOM;
	        }
	        else {
	            // dx is the shift that keeps the content point under the focus fixed. Example:
	            // focus 200, mX -100, scale 1 to 2 gives dx = 200 - 300*2 + 100 = -300. mX becomes
	            // -400, and content x 300 maps back to 300*2 - 400 = 200.
	            final float dx = detector.getFocusX() - (detector.getFocusX() - mX) * newscale / mCurrentScale - mX;
	            final float dy = detector.getFocusY() - (detector.getFocusY() - mY) * newscale / mCurrentScale - mY;
	            mCurrentScale = newscale;
	            scroll(dx, dy);
	        }
	        invalidate();
	        return true;
	    }
	}
	
    /**
     * Milliseconds after the start of a pinch, or after the last scroll position change, during
     * which canHandleArticleLongTap returns false.
     */
    private static final long m_ArticleLongTapTimeout = 600;
    /**
     * Minimum milliseconds between two onScroll reports to the reading map listener, enforced in
     * onScrollPositionChanged.
     */
    protected static final int READINGMAP_SCROLL_REPORT_DURATION = 2000;
    
    /**
     * Static, so it is shared by every instance. The constructor resets it to true. When it is
     * false, page displays skip link highlights and comment bubbles, and handleSingleTap ignores
     * them.
     */
    protected static boolean sHighlightTitles;
    
    /**
     * Set only when scaling turns on, so the long-tap timeout is measured from the start of a
     * pinch or zoom, not its end.
     */
    protected long lastScalingTime;
    
    /**
     * Written by onScrollPositionChanged on every offset change, including each ZoomAnimation
     * frame, so long taps stay blocked while a zoom animates.
     */
    protected long mLastTimeScrollPositionChanged;
    
    private long mLastTimeReadingMapReported;

    /**
     * Source of the PdfDocument that PageDisplayPDF.setPage stores in its TileState. It must be
     * set before a PDF page is assigned.
     */
    protected PdfDocumentController mController;

    protected Article mCurrentArticle;

    protected Page mCurrentPage;

    /**
     * Holds two tile sets per PDF page display. The requested set is filled by updateTiles and
     * then sliced by RenderTask. The completed set is what PageDisplayPDF.draw paints. RenderTask
     * swaps the requested queue into the completed slot while holding the TileState lock, and
     * recycle takes the same lock.
     */
    public static class TileState {

        /* Current document, used to control aliveness */
        public PdfDocument mDoc;

        /**
         * Describes the render in flight. A requested scale of 0 marks "nothing requested", which
         * makes the next updateTiles call request again.
         */
        public int mRequestedPageNumber;
        public float mRequestedTileScale;
        public Rect mRequestedRenderViewport;
        /**
         * Tiles awaiting bitmaps for the current request. updateTiles clears this queue on every
         * new request, and RenderTask replaces it with a fresh empty queue after a successful
         * swap.
         */
        public ConcurrentLinkedQueue<Tile> mTiles = new ConcurrentLinkedQueue<>();

        /* Last completed render: page number, scale, viewport and its tiles */
        public int mCompletedPageNumber;
        /**
         * Scale the completed tiles were rendered at. PageDisplayPDF.draw divides the current
         * scale by it to stretch old tiles until new ones arrive.
         */
        public float mCompletedTileScale;
        public Rect mCompletedRenderViewport;
        public ConcurrentLinkedQueue<Tile> mCompletedTiles = new ConcurrentLinkedQueue<>();

        /**
         * Recycles every completed bitmap and empties the set. The caller, PageDisplayPDF.recycle,
         * holds the TileState lock so a concurrent swap in RenderTask cannot interleave.
         */
        public void recycleLastRenderViewportBitmap() {
            for (Tile cell : mCompletedTiles) {
                if (cell.mBitmap != null ) cell.mBitmap.recycle();

            }
            mCompletedTiles.clear();
        }
    }

    /**
     * Ratio of screen pixels to page layout units. Clamped between the display box minimum scale
     * and MAX_AVAILABLE_ZOOM during a pinch.
     */
    protected float mCurrentScale;

    /**
     * Horizontal screen position of the content's left edge. It becomes negative as the user
     * scrolls right. getAdjustmentX treats values above the centring offset as overscroll to the
     * left.
     */
    protected float mX;

    /**
     * Vertical screen position of the content top, inside the padded area. Values above 0 or below
     * viewHeight - pageHeight*scale are pulled back by getAdjustmentY.
     */
    protected float mY;

    /**
     * Overscroll glow thickness in pixels. EdgeAnimation sets it to +-100 and shrinks it each
     * frame, and onDraw uses half of it for the side edges.
     */
    protected float mEdgeAnimationX;

    protected float mEdgeAnimationY;

    /**
     * Each flag is set by its drawXEdge listener when the edge animation starts and cleared when
     * it ends. onDraw paints at most one side edge (left before right) and one vertical edge (top
     * before bottom).
     */
    protected boolean mDrawBottomBound;
    protected boolean mDrawLeftBound;
    protected boolean mDrawRightBound;
    protected boolean mDrawTopBound;

    protected boolean mHighlightCurrentArticle;

    protected boolean mIsPdf;
    protected boolean mIsRightToLeftOrientation;

    private Listener mListener;

    private ReadingMapListener mReadingMapListener;

    /**
     * When true and the view is not zoomed, PageDisplayPDF.draw postpones its first tile request
     * by PAGE_PREVIEW_RENDER_DELAY. The delayed runnable resets the flag.
     */
    protected boolean mNewPageSelected;

    /**
     * Read directly by drawing code and through isScaling(). Tile requests and word highlights are
     * skipped while it is true.
     */
    protected boolean mScaling;

    /**
     * Sign and size of the last scroll. drawXEdge compares the two magnitudes to decide whether a
     * horizontal or vertical edge applies, and EdgeAnimation takes its glow direction from their
     * signs.
     */
    protected float mScrollX;

    protected float mScrollY;

    /**
     * One 512x512 cell of the rendered page, positioned in rendered-page pixels (page units times
     * tile scale). Its bitmap is cut from the slice that RenderTask renders.
     */
    protected static class Tile {

        private final Rect mRect;

        public Rect getRect() {
            return mRect;
        }

        public Tile(Rect r) {
            mRect = r;
        }

        /**
         * Null until RenderTask crops it, and left null if the crop fails. Drawing skips null and
         * recycled bitmaps.
         */
        public Bitmap mBitmap;
    }

    /**
     * ZoomAnimation eases it toward VERTICAL_MAX_MARGIN when zooming out and toward 0 when zooming
     * in.
     */
    protected float mVerticalMargin;

    /**
     * Tile grid step in rendered pixels. createRenderViewPort rounds slices to it and
     * addViewPortTiles lays cells on it, so the two must stay equal in size.
     */
    private static final int PAGE_CELL_HEIGHT = 512;

    private static final int PAGE_CELL_WIDTH = 512;

    /**
     * Resolved lazily by getPdfCacheDir. It stays null, and caching is skipped, while the catalog
     * lookup throws.
     */
    private File mPDFCacheDir;

    /**
     * Pending delayed tile request for a newly selected page. Each draw removes the previous one
     * before posting, so only the latest survives.
     */
    private Runnable mUpdateTilesRunnable;

    /**
     * Time of the last tile request. The runnable posted by startAnimation compares it with its
     * earlier value to decide whether to redraw.
     */
    private long mLastTimeUpdateTiles;

    /**
     * Start of the last PDF animation. updateTiles lifts the mCanUpdateTitles block once 5 seconds
     * have passed since this time.
     */
    private long mLastTimeStartedAnimation;

    protected final Drawable mBoundLine;

    protected final Drawable mOverscrollGlow;

    /**
     * Found lazily on the first highlight draw. From then on, searchTextWatcher redraws the view
     * on each query change.
     */
    private EditText searchEditText;

    protected final Paint mPaint;

    /**
     * Invalidates only while the view is visible, so typing in the search box refreshes the word
     * highlights of the page on screen.
     */
    private final TextWatcher searchTextWatcher;

    /**
     * Target offset and scale passed to setScale. restoreRenderViewState also uses it as scratch
     * before writing the values back to the fields.
     */
    public static class ScaleParams {

        public float x;

        public float y;

        public float scale;
    }

    public interface Listener {
        
        void onArticleChangeFocus(BasePageDisplay pageDisplay, boolean onlyVisibleFocus, boolean flingEdge, boolean up, boolean down);
        
        void onArticleClicked(Article article);
        
        void onArticleLongTap(Article article, PointF tapPoint, float scale);
        
        void onCommentClicked(Article article);

        void onLinkClicked(Object activeObject);

        void onPageChanged(Page page);

        void onPageClicked(Page page);
    }
    
    public interface ReadingMapListener {
        
        void onScroll();
        
    }
    
    /**
     * Carries one key press through onKeyDown, the activity's handleOnKeyDown, selectNextArticle
     * and handleKeyEvent. Any stage that consumes the key sets handled. pageDisplay may be
     * replaced when the selection moves to the other page.
     */
    public static class KeyDownParams {
        public BaseRenderView view;
        public BasePageDisplay pageDisplay;
        public boolean handled;
        public int keyCode; 
        public int keyCodeOriginal; 
        public KeyEvent event;
        public boolean doubleTap;
        /**
         * Fling velocity, in pixels per second, used for D-pad scrolling. handleFling divides it
         * by screen density and ignores results under 200. At density 1, 240 scrolls; at density 2
         * it becomes 120 and handleFling returns false.
         */
        public int diff = 240;
    }

    protected static final int DELIMETER_WIDTH = 12;

    /**
     * Upper scale bound for pinch and for "in" double-tap steps. Example: at 6, an "in" step gives
     * min(10, 12) = 10.
     */
    protected static final float MAX_AVAILABLE_ZOOM = 10.f;

    protected static final int EDGE_ANIMATION_DURATION = 1000;

    protected static final int FLING_ANIMATION_DURATION = 1500;

    protected static final int SCROLL_ANIMATION_DURATION = 500;

    protected static final int ZOOM_ANIMATION_DURATION = 500;
    
    /**
     * Also the height in pixels of the bound line drawn at the top of the overscroll glow.
     */
    protected static final int VERTICAL_MAX_MARGIN = 10;
    
    /**
     * Overscroll in pixels needed before adjustPosition switches pages. It is capped at a quarter
     * of the view width, so a 400-pixel view needs only 100.
     */
    protected static final int SCROLL_NEXT_MIN_SHIFT = 128;
    
    /**
     * The image-page background is cut into a 3x3 grid of bitmaps after loading, on API 11 and
     * later.
     */
    private static final int ZOOM_BG_PARTS = 3;

    private static final float ZOOM_TRANSITION_THRESHOLD = 0.5f;
    

    // Render task synchronization object
    protected final Object mRenderMutex = new Object();

    /**
     * While false, onKeyDown passes keys straight to View.onKeyDown and forgets the previous key
     * event. disableOnTouchEvents and the zoom animation clear it for a while.
     */
    protected boolean mProcessOnTouchEvents = true;

    /**
     * Gates tile rendering. It is false from animation start until View.onAnimationEnd or, for
     * PDF, until the runnable posted by startAnimation runs. updateTiles overrides it once 5
     * seconds have passed.
     */
    private boolean mCanUpdateTitles = true;

    private String TAG = getClass().getSimpleName();

    /**
     * Bound to the looper of the thread that constructs the view. PageDisplayPDF posts its delayed
     * tile requests here.
     */
    protected final Handler mHandler = new Handler();

    /**
     * Last key event seen while keys are processed. It drives double-press detection and the
     * long-press check in the delayed Enter handler.
     */
    private KeyEvent mPrevEvent;
    
    /**
     * Opaque colour passed to the PDF renderer as the page background. Only setBackgroundColor
     * changes it.
     */
    private int mBackgroundColor = 0xffffffff;

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starting the clock at construction gives updateTiles a defined reference for its
        // 5-second override, even if no animation has run yet.
        mLastTimeStartedAnimation = System.currentTimeMillis();

        setFocusable(true);
        setFocusableInTouchMode(true);

        mBoundLine = getResources().getDrawable(R.drawable.overscroll_edge);
        mOverscrollGlow = getResources().getDrawable(R.drawable.overscroll_glow);

        mPaint = new Paint();

        // Reset on every construction, so creating another view turns title highlighting back on
        // for all existing views.
        sHighlightTitles = true;
        Paint wordPaint = new Paint();
        wordPaint.setColor(getContext().getResources().getColor(R.color.search_highlight));


        // Only onTextChanged does work. The other two callbacks are left empty because a redraw
        // per change is enough.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getVisibility() == View.VISIBLE) {
                    invalidate();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
    
    /**
     * Moves the single watcher from the old field to the new one, so repeated calls never register
     * it twice on the same field.
     */
    private void setSeachEdit(EditText searchEditText){
        if(this.searchEditText != null){
            this.searchEditText.removeTextChangedListener(searchTextWatcher);
        }
        this.searchEditText = searchEditText;
        this.searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Draws search-term matches on one page. xPage, yPage and scalePage map page layout units to
     * canvas pixels, the same mapping the page displays pass in.
     */
    protected void drawWordHiglight(Canvas canvas,final Page page,float xPage,float yPage,float scalePage){
        if(searchEditText == null){
            // Requires the context to be an Activity that contains a SearchLayout with id
            // search_keyword. Otherwise the cast fails.
            setSeachEdit(((SearchLayout)((Activity)getContext()).findViewById(R.id.search_keyword)).getSearchView());
        }
        if(isScaling() || page == null || searchEditText == null){
            return;
        }
        String searchText = searchEditText.getText().toString().trim();
        // Queries shorter than 3 characters after trimming draw nothing, so one or two letters do
        // not highlight most of the page.
        if(searchText.length() < 3){
            return;
        }
        // Canvas bounds used to skip match rectangles that fall entirely off screen.
        RectF vpPage = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        HighlightItem wordItem = new HighlightItem(HighlightItem.TYPE_SEARCH);

        // The word list loads on the app thread pool, and postInvalidate brings a later draw that
        // finds it. Until the load finishes, each draw returns here without painting matches.
        if(page.getWordList() == null){
            GApp.sInstance.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    page.loadWorldList();
                    postInvalidate();
                }
            });
        }else{
            for (WordHighlight wordHighlight : page.getWordList().findMatched(searchText)) {
                for (RectF codeRect : wordHighlight.getRectList(searchText)) {
                    // Maps a match from page units to canvas pixels. Example: left 10 at scale 2
                    // with xPage -50 lands at -30.
                    RectF wordEdge =  new RectF(codeRect.left * scalePage + xPage, codeRect.top * scalePage + yPage, codeRect.right * scalePage + xPage, codeRect.bottom * scalePage + yPage);
                    if(RectF.intersects(vpPage, wordEdge)){
                        wordItem.draw(canvas,wordEdge,scalePage);
                    }
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After translating to the bottom-left corner and rotating -90 degrees, the horizontal
        // edge drawable runs up the left side. x then spans the padded height, and y is the glow
        // thickness of half mEdgeAnimationX.
        if (mDrawLeftBound) {
            canvas.save();
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
            drawEdge(canvas, getPaddingTop(), 0, getHeight() - getPaddingTop() - getPaddingBottom(), (int) mEdgeAnimationX / 2);
            canvas.restore();
        } else if (mDrawRightBound) {
            canvas.save();
            // Shifting right by half the animation amount and rotating +90 degrees lays the
            // drawable down the right side, facing inward.
            canvas.translate(getWidth() + (int) mEdgeAnimationX / 2, 0);
            canvas.rotate(+90);
            drawEdge(canvas, getPaddingTop(), (int) mEdgeAnimationX / 2, getHeight() - getPaddingTop() - getPaddingBottom(), 0);
            canvas.restore();
        }

        if (mDrawTopBound) {
            // The top glow is drawn unrotated below the top padding, extending downward by
            // mEdgeAnimationY pixels.
            drawEdge(canvas, 0, getPaddingTop(), getWidth(), getPaddingTop() + (int) mEdgeAnimationY);
        } else if (mDrawBottomBound) {
            canvas.save();
            // Rotating 180 degrees about the translated bottom-right corner flips the drawable, so
            // the glow faces up from the bottom.
            canvas.translate(getWidth(), getHeight() + (int) mEdgeAnimationY);
            canvas.rotate(-180);
            drawEdge(canvas, 0, getPaddingBottom() + (int) mEdgeAnimationY, getWidth(), getPaddingBottom());
            canvas.restore();
        }
    }
    
    /**
     * Draws the glow over the whole rectangle and the bound line as a VERTICAL_MAX_MARGIN-high
     * strip at its top. Requires FrameLayout layout params, whose top margin it subtracts from
     * top.
     */
    private void drawEdge(Canvas canvas, int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        top -= layoutParams.topMargin;
        mOverscrollGlow.setBounds(left, top, right, bottom);
        mBoundLine.setBounds(left, top, right, top + VERTICAL_MAX_MARGIN);
        mOverscrollGlow.draw(canvas);
        mBoundLine.draw(canvas);
    }

    @Override
    protected void onAnimationStart() {
        // A running view animation blocks tile requests, and onAnimationEnd re-enables them.
        mCanUpdateTitles = false;
        super.onAnimationStart();
    }

    @Override
    protected void onAnimationEnd() {
        mCanUpdateTitles = true;
        super.onAnimationEnd();
    }

   

    /**
     * Blocks tile requests for the length of the animation. For PDF pages, a runnable posted
     * duration + 20 ms later re-enables them. It invalidates if no tile request happened
     * meanwhile, or if the last one is at least 500 ms newer. Example: a request 300 ms later
     * skips the redraw.
     */
    @Override
    public void startAnimation(Animation animation) {
        mCanUpdateTitles = false;
        super.startAnimation(animation);
        if (isPdf()) {
            mLastTimeStartedAnimation = System.currentTimeMillis();
            final long oldLastTimeUpdateTiles = mLastTimeUpdateTiles;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mCanUpdateTitles = true;
                    if (mLastTimeUpdateTiles == oldLastTimeUpdateTiles
                            || Math.abs(mLastTimeUpdateTiles - oldLastTimeUpdateTiles) >= 500) {
                        invalidate();
                    }
                }
            }, animation.getDuration() + 20);

        }
    }

    /**
     * Requests tiles for the part of page newPageNumber seen at scale newScale from (vpLeft,
     * vpTop). It returns early without a document, while animations block updates, or when the
     * current request already covers the new slice. Otherwise it records a new request, queues its
     * rectangle and starts a RenderTask.
     */
    protected void updateTiles(TileState tileState, int newPageNumber, float newScale, ArrayBlockingQueue<Rect> renderQueue, int vpLeft, int vpTop, Object synchObject) {
        if (tileState == null || tileState.mDoc == null) {
            return;
        }
        if (!mCanUpdateTitles) {
            long timeDiff = Math.abs(mLastTimeStartedAnimation - System.currentTimeMillis());
            // Within 5 seconds of an animation start, no tiles are requested. After that the block
            // is lifted and the clock restarts, so a lost onAnimationEnd cannot stall rendering.
            if (timeDiff < 5000) {
                return;
            } else {
                mCanUpdateTitles = true;
                mLastTimeStartedAnimation = System.currentTimeMillis();
            }
        }
        // Get the page's dimensions and compute the size of all the tiles for it on the screen.
        int renderWidth = (int) (tileState.mDoc.getPageWidth(newPageNumber) * newScale);
        int renderHeight = (int) (tileState.mDoc.getPageHeight(newPageNumber) * newScale);

        // The viewport is clipped to the rendered page. Example: page width 600 at scale 2 renders
        // 1200 wide, so a viewport from 1000 to 2080 ends at 1200.
        Rect newViewport = new Rect(vpLeft, vpTop, vpLeft + getWidth(), vpTop + getHeight());
        newViewport.right = Math.min(newViewport.right, renderWidth);
        newViewport.bottom = Math.min(newViewport.bottom, renderHeight);

        // Render a page slice that's as large as the view itself.
        Rect newRenderViewport = createRenderViewPort(newViewport);

        // If this page slice isn't already rendered in the bitmap, request a new render.

        if (!((newScale == tileState.mRequestedTileScale)
                && (newPageNumber == tileState.mRequestedPageNumber)
                && (tileState.mRequestedRenderViewport != null
                && (tileState.mRequestedRenderViewport.contains(newRenderViewport))))) {

            // Clearing the request first means that if no render is started below, because of
            // scaling or no tiles, the next call sees scale 0 and requests again.
            tileState.mRequestedRenderViewport = null;
            tileState.mRequestedTileScale = 0.0f;
            tileState.mTiles.clear();

            // During a pinch nothing is requested. The completed tiles keep being stretched by
            // PageDisplayPDF.draw until the pinch ends.
            if (!mScaling) {
                mLastTimeUpdateTiles = System.currentTimeMillis();

                addViewPortTiles(newViewport, tileState.mTiles, renderWidth, renderHeight);
                if (tileState.mTiles.size() != 0) {
                    // The document's stopRenderBitmap is called before the new request fields are
                    // recorded.
                    tileState.mDoc.stopRenderBitmap();
                    tileState.mRequestedRenderViewport = newRenderViewport;
                    tileState.mRequestedTileScale = newScale;
                    tileState.mRequestedPageNumber = newPageNumber;

                    // A copy goes in the queue. RenderTask drains the queue and keeps only the
                    // newest rectangle, so bursts of requests collapse into one render.
                    renderQueue.offer(new Rect(tileState.mRequestedRenderViewport));

                    try {
                        // The queue, the TileState and the render mutex go as the task's three
                        // parameters in that order. RenderTask casts them back by position.
                        new RenderTask().execute(renderQueue,tileState, synchObject);
                    } catch (RejectedExecutionException ex) {

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Rounds the viewport outward to the 512 grid. Example: (700, 100, 1780, 1000) becomes (512,
     * 0, 2048, 1024). The far edges are not clipped to the page here; createViewPortBitmap does
     * that.
     */
    protected Rect createRenderViewPort(Rect viewPort) {
        Rect renderViewPort = new Rect();
        renderViewPort.left = Math.max(0, (viewPort.left / PAGE_CELL_WIDTH) * PAGE_CELL_WIDTH);
        renderViewPort.right = ((viewPort.right / PAGE_CELL_WIDTH) * PAGE_CELL_WIDTH)
                + (((viewPort.right % PAGE_CELL_WIDTH) != 0) ? PAGE_CELL_WIDTH : 0);
        renderViewPort.top = Math.max(0, (viewPort.top / PAGE_CELL_HEIGHT) * PAGE_CELL_HEIGHT);
        renderViewPort.bottom = ((viewPort.bottom / PAGE_CELL_HEIGHT) * PAGE_CELL_HEIGHT)
                + (((viewPort.bottom % PAGE_CELL_HEIGHT) != 0) ? PAGE_CELL_HEIGHT : 0);

        return renderViewPort;
    }

    /**
     * Adds one tile per grid cell that overlaps the viewport, skipping cells already in tiles.
     * Cells along the page edge may reach past the page, and createTile trims them. Example:
     * render width 1200 gives 3 columns, and viewport x 1000 to 1200 adds columns 1 and 2.
     */
    protected void addViewPortTiles(Rect viewPort, ConcurrentLinkedQueue<Tile> tiles, int renderWidth, int renderHeight) {
        final int ncellsH = (int) Math.ceil((float) renderHeight / PAGE_CELL_HEIGHT);
        final int ncellsW = (int) Math.ceil((float) renderWidth / PAGE_CELL_WIDTH);

        // The row and column range reaches one cell beyond the viewport but stays inside the page
        // grid. Rect.intersects below still admits only cells that overlap the viewport.
        int columnLeft = Math.max((viewPort.left / PAGE_CELL_WIDTH) - 1, 0);
        int rowTop = Math.max((viewPort.top / PAGE_CELL_HEIGHT) - 1, 0);
        int columnRight = Math.min((viewPort.right / PAGE_CELL_WIDTH) + 1, ncellsW);
        int rowBottom = Math.min((viewPort.bottom / PAGE_CELL_HEIGHT) + 1, ncellsH);

        ArrayList<Tile> tilesSource = new ArrayList<Tile>();
        // Snapshot of existing tiles for the duplicate check. updateTiles clears the queue just
        // before calling, so there the snapshot is empty.
        tilesSource.addAll(tiles);

        for (int row = rowTop; row < ncellsH && row < rowBottom; row++) {
            for (int col = columnLeft; col < ncellsW && col < columnRight; col++) {
                Rect cellRect = new Rect();
                cellRect.left = col * PAGE_CELL_WIDTH;
                cellRect.top = row * PAGE_CELL_HEIGHT;
                cellRect.right = cellRect.left + PAGE_CELL_WIDTH;
                cellRect.bottom = cellRect.top + PAGE_CELL_HEIGHT;
                if (Rect.intersects(viewPort, cellRect)) {
                    boolean isExists = false;
                    if (!tilesSource.isEmpty()) {
                        for (Tile tile : tilesSource) {
                            if (tile.getRect().equals(cellRect)) {
                                isExists = true;
                                break;
                            }
                        }
                    }
                    if (!isExists) {

                        tiles.add(new Tile(cellRect));
                    }
                }

            }
        }

    }

    protected boolean isPdf() {
        return mIsPdf;
    }

    public void setPdf(boolean isPdf) {
        mIsPdf = isPdf;
    }

    /**
     * Finds the article under a long press, given in page units. Articles are checked in list
     * order; within each, title rects come first, then image rects, then body rects. The first hit
     * notifies the listener once with the screen point and returns. Bounds are inclusive, and
     * mListener and each article's rect list must be non-null.
     */
    protected void handleLongTap(MotionEvent e, Page page, float pageX, float scalePage, float pageY) {
        List<Article> articles = page.getArticles();
        if (articles != null && articles.size() > 0) {
            for (Article a : articles) {
                if (a.getTitle() != null && a.getTitle().getRects() != null) {
                    for (LayoutRect rect : a.getTitle().getRects()) {
                        if ((pageX < rect.x) || (pageX > rect.x + rect.width) || (pageY < rect.y)
                                || (pageY > rect.y + rect.height)) {
                            continue;
                        } else {
                            mListener.onArticleLongTap(a, new PointF(e.getX(), e.getY()), scalePage);
                            return;
                        }
                    }
                }
                if (a.getImages() != null) {
                    for (Image image : a.getImages()) {
                        if (image.getRect() != null) {
                            LayoutRect rect = image.getRect();
                            if ((pageX < rect.x) || (pageX > rect.x + rect.width) || (pageY < rect.y)
                                    || (pageY > rect.y + rect.height)) {
                                continue;
                            } else {
                                mListener.onArticleLongTap(a, new PointF(e.getX(), e.getY()), scalePage);
                                return;
                            }
                        }
                    }
                }
                for (LayoutRect rect : a.getRects()) {
                    if ((pageX < rect.x) || (pageX > rect.x + rect.width) || (pageY < rect.y)
                            || (pageY > rect.y + rect.height)) {
                        continue;
                    } else {
                        mListener.onArticleLongTap(a, new PointF(e.getX(), e.getY()), scalePage);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes the static flag, so the setting applies to every instance.
     */
    public void setHighlightTitles(boolean highlightTitles) {
        sHighlightTitles = highlightTitles;
    }

    public void setHighlightCurrentArticle(boolean highlight, Article article) {
        mHighlightCurrentArticle = highlight;
        mCurrentArticle = article;

        invalidate();
    }

    /**
     * Fills each layout rect of the current article, scaled and offset into canvas pixels, with
     * the highlight colour. It draws nothing unless highlighting is on and an article is set.
     */
    protected void drawHighlightCurrentArticle(Canvas canvas, float xPage, float yPage, float scalePage) {
        if (mHighlightCurrentArticle && mCurrentArticle != null) {
            Paint paint = new Paint();
            paint.setColor((GApp.sInstance.getResources().getColor(R.color.highlight_article)));
            Article article = mCurrentArticle;
            if (article.getRects() != null && article.getRects().size() > 0) {
                List<LayoutRect> rects = article.getRects();
                if (rects.size() > 0) {
                    for (LayoutRect rect : rects) {
                        RectF r = rect.getRectF(scalePage);
                        r.offset(xPage, yPage);
                        canvas.drawRect(r, paint);
                    }
                }
            }
        }
    }

    /**
     * Overlapping calls do not extend each other: the earliest timer to fire turns events back on.
     * Example: disabling for 1500 ms then for 128 ms re-enables after 128 ms.
     */
    public void disableOnTouchEvents(long time) {
        mProcessOnTouchEvents = false;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mProcessOnTouchEvents = true;
            }
        }, time);
    }

    public boolean isRightToLeftOrientation() {
        return mIsRightToLeftOrientation;
    }

    public void setRightToLeftOrientation(boolean isRightToLeftOrientation) {
        mIsRightToLeftOrientation = isRightToLeftOrientation;
    }

    /**
     * Only turning scaling on updates lastScalingTime, so the long-tap timeout counts from the
     * start of each pinch or zoom.
     */
    protected void setIsScaling(boolean scaling) {
        mScaling = scaling;
        if(scaling){
            lastScalingTime = System.currentTimeMillis();
        }
    }

    protected boolean isScaling() {
        return mScaling;
    }

    /**
     * Long taps are refused while scaling, within 600 ms of the last scaling start or scroll
     * change, or while a view animation is still running.
     */
    protected boolean canHandleArticleLongTap() {
        return !(isScaling() || 
                (Math.abs(lastScalingTime - System.currentTimeMillis()) <= m_ArticleLongTapTimeout) ||
                (Math.abs(mLastTimeScrollPositionChanged - System.currentTimeMillis()) <= m_ArticleLongTapTimeout)) && 
                (getAnimation() == null || getAnimation().hasEnded());
    }

    public void setController(PdfDocumentController controller) {
        mController = controller;
    }
    
    /**
     * Adds full alpha to a colour given without alpha. Example: 0x00EEEEEE becomes 0xFFEEEEEE.
     * Zero and negative values, which include every colour with the top alpha bit set, are
     * ignored. The View background itself is not changed.
     */
    @Override
    public void setBackgroundColor(int bgColor) {
        if (bgColor > 0)
            mBackgroundColor = 0xFF000000 + bgColor;
    }

    /**
     * Stamps the scroll time on every call but reports to the reading map listener at most once
     * per 2000 ms. Example: calls at 0, 1500 and 2500 ms after a report produce one more report,
     * at 2500.
     */
    public void onScrollPositionChanged() {
        mLastTimeScrollPositionChanged = System.currentTimeMillis();
        
        if ((System.currentTimeMillis() - mLastTimeReadingMapReported) > READINGMAP_SCROLL_REPORT_DURATION) {
            if (mReadingMapListener != null) {
                mReadingMapListener.onScroll();
            }
            
            // The report time advances even when no listener is set, so attaching one later still
            // waits out the current interval.
            mLastTimeReadingMapReported = System.currentTimeMillis();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setReadingMapListener(ReadingMapListener listener) {
        mReadingMapListener = listener;
    }

    protected boolean handleSingleTap(BasePageDisplay pageDisplay, float pdfX, float pdfY) {
        // Whether a plain tap on the page counts as a page click comes from the user's
        // single-tap-zoom setting.
        return handleSingleTap(pageDisplay, pdfX, pdfY, GApp.sInstance.getUserSettings().isSingleTapToggleZoom());
    }
    
    /**
     * Hit-tests in priority order: comment bubbles, then link highlights (both only when titles
     * are highlighted), then a page click. A page click fires only when toggling is allowed or the
     * view has no top padding. Returns true when a listener was notified.
     */
    protected boolean handleSingleTap(BasePageDisplay pageDisplay, float pdfX, float pdfY, boolean allowSingleTagToogleZoom) {
        if (sHighlightTitles && mListener != null && pageDisplay.mCommentsBubbles != null) {
            for (CommentsBubble cb : pageDisplay.mCommentsBubbles) {
                if (cb.intersects(pdfX, pdfY, mCurrentScale)) {
                    mListener.onCommentClicked((Article) cb.getActiveObject());
                    return true;
                }
            }
        }
        if (sHighlightTitles && mListener != null && pageDisplay.mHighlightItems != null) {
            for (HighlightItem hi : pageDisplay.mHighlightItems) {
                if (hi.intersects(pdfX, pdfY, mCurrentScale)) {
                    mListener.onLinkClicked(hi.getActiveObject());
                    return true;
                }
            }
        }
        if (mListener != null && (allowSingleTagToogleZoom || getPaddingTop() == 0)) {
            mListener.onPageClicked(pageDisplay.mPage);
            return true;
        }

        return false;
    }

    /**
     * The key combines the concrete view class name with the issue cid, so each view type
     * remembers its own zoom per issue. commit writes synchronously.
     */
    public void saveZoom(float zoom) {
        if (mCurrentPage != null) {
            SharedPreferences sp = GApp.sInstance.getUserSettings().getCustom();
            sp.edit().putFloat("Zoom" + getClass().getName() + mCurrentPage.getIssue().getCid(), zoom).commit();
        }
    }

    /**
     * Falls back to defaultValue when there is no current page or nothing has been saved under the
     * same key.
     */
    public float getSavedZoom(float defaultValue) {
        if (mCurrentPage != null) {
            SharedPreferences sp = GApp.sInstance.getUserSettings().getCustom();
            defaultValue = sp.getFloat("Zoom" + getClass().getName() + mCurrentPage.getIssue().getCid(), defaultValue);
        }

        return defaultValue;
    }

    /**
     * Picks the page the user is mainly looking at. When not zoomed it is the current page. In
     * single-page zoom it is the first display's page. In double-page zoom the horizontal offset
     * decides between the left and right displays. At least one display must exist.
     */
    protected Page getVisiblePage(PageDisplayView displayBox) {
        int dx = 0;
        Page visiblePage = null;
        if (mCurrentPage != null) {
            if (isInZoomMode()) {
                dx = (int) (mX - displayBox.getCenterDx());
                BasePageDisplay [] pageDisplays = displayBox.getPageDisplay();
                BasePageDisplay leftPage = pageDisplays[0];
                BasePageDisplay rightPage = null;
                if(pageDisplays.length > 1){
                    rightPage = pageDisplays[1];
                }
                if (isSinglePageMode()) {
                    visiblePage = leftPage.mPage;
                } else {
                    final boolean switchToRight;
                    // The left page counts as visible while the scroll distance is within its
                    // scaled width. It switches to the right page once the distance plus the
                    // larger of 100 pixels and 40% of the view width reaches that width. Example:
                    // width 800, scale 1, view 1000 at dx -500 gives 900 >= 800, so the right page
                    // wins.
                    final boolean leftVisible =
                            (leftPage.mPage != null) && (Math.abs(dx) <= leftPage.mPage.getRect().width * mCurrentScale);

                    final boolean change =
                            (leftPage.mPage != null) && leftVisible &&
                            (Math.abs(dx) + Math.max(100, getWidth() * 0.4f) >=
                            leftPage.mPage.getRect().width * mCurrentScale);

                    if (leftPage.mPage == null || !leftVisible || change) {
                        switchToRight = true;
                    } else {
                        switchToRight = false;
                        
                    }
                    // When switchToRight is false the left page is always non-null and visible, so
                    // the left page is chosen; otherwise the right display's page is returned.
                    if (leftPage.mPage != null && !switchToRight
                            && (leftVisible || 
                                    
                                Math.abs(Math.abs(mX) - ((leftPage.mPage != null ? leftPage.mPage.getRect().width : rightPage.mPage.getRect().width) * mCurrentScale)) 
                                < 75 * mCurrentScale)
                                
                    ) {
                        visiblePage = leftPage.mPage;
                    } else {
                        visiblePage = rightPage.mPage;
                    }
                }
            } else {
                visiblePage = mCurrentPage;
            }
        }

        return visiblePage;
    }

    /**
     * Runs after a drag, fling or pinch. Unless scaling, enough overscroll switches to the
     * previous or next page. Otherwise it computes vertical and horizontal corrections, with smart
     * zoom snapping to a nearby layout after flings in zoom mode. It animates them, or just
     * redraws when both are below one pixel. Returns true only when a page switch or animation
     * started.
     */
    protected boolean adjustPosition(PageDisplayView displayBox, boolean inertion, boolean isScale) {
        Page page = null;
        LayoutRect nearLayout = null;
        int dx = (int) (mX - displayBox.getCenterDx());

        if (!isScale) {
            final int switchShift = Math.min(SCROLL_NEXT_MIN_SHIFT, getViewWidth() / 4);
            if (dx > 0 && dx > switchShift) {
                if (showPrev()) {
                    return true;
                }
            } else if (dx < 0 && getViewWidth() - (displayBox.getPageViewWidth() + dx + displayBox.getCenterDx() * 2) > switchShift) {
                if (showNext()) {
                    return true;
                }
            }
        }

        if (mCurrentPage != null && inertion && GApp.sInstance.getUserSettings().isSmartZoomEnabled() && isInZoomMode()) {
            page = getVisiblePage(displayBox);
            PointF point = getPageLocation(page);
            // The nearest layout block to the visible corner becomes the horizontal snap target
            // for getAdjustmentX.
            nearLayout = (page != null ? page.getNearLayout(this, mCurrentScale, point.x, point.y) : null);
        }

        float dy = getAdjustmentY();
        float xAdjustment = getAdjustmentX(displayBox, page, nearLayout);

        final boolean needAnimation = ((int) xAdjustment != 0 || ((int) dy != 0));
        boolean result = false;
        if (needAnimation) {

            clearAnimation();

            Animation animation = new ScrollAnimation(xAdjustment, dy);
            result = true;

            // Snapping to a layout block takes 650 ms instead of 500, giving the longer jump more
            // time.
            int duration = (nearLayout != null) ? SCROLL_ANIMATION_DURATION * 30 / 100 : 0;
            duration += SCROLL_ANIMATION_DURATION;

            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            startAnimation(animation);
        } else {
            invalidate();
        }

        return result;
    }

    /**
     * Returns the top-left visible point in page units of the given page. For the right page of a
     * spread, the current page's scaled width is added back before dividing. Example: mX -900,
     * width 800 at scale 1 gives x 100 on the right page. A non-negative mX maps to x 0.
     */
    protected PointF getPageLocation(Page page) {
        PointF point;
        BasePageDisplay [] pageDisplays = getDisplayBox().getPageDisplay();
        if (mX >= 0) {
            point = new PointF(0, (Math.abs(mY / mCurrentScale)));
        } else {
            BasePageDisplay rightPage = null;
            if(pageDisplays.length > 1){
                rightPage = pageDisplays[1];
            }
            if ((page != null) && (rightPage != null) && (rightPage.mPage == page)) {
                point = new PointF((Math.abs((mX + mCurrentPage.getRect().width * mCurrentScale)/
                        mCurrentScale)),
                        (Math.abs(mY / mCurrentScale)));
            } else {
                point = new PointF((Math.abs(mX / mCurrentScale)), (Math.abs(mY / mCurrentScale)));
            }
        }
        return point;
    }
    
    /**
     * Returns how far to move the content horizontally. First it tries aligning nearLayout's left
     * edge, less half a 10-unit margin, to the view's left edge, accepting that only when the view
     * stays inside the content. Otherwise it clamps: overscroll on the left snaps back, a short
     * right edge snaps to the view edge, and unzoomed content recentres.
     */
    protected float getAdjustmentX(PageDisplayView displayBox, Page page, LayoutRect nearLayout) {
        float xAdjustment = 0f;
        
        if (mCurrentPage != null) {
            int w = getViewWidth();
            float dx = mX - displayBox.getCenterDx();
            
            // Layout snapping is skipped when already centred or when the offset's magnitude
            // already equals the content's overhang beyond the view.
            if (page != null && nearLayout != null && dx != 0 && 
                    Math.abs(dx) != Math.abs(displayBox.getPageViewWidth(mCurrentScale) - getWidth())) {
                float x = nearLayout.x;
                float right2LeftExtraX = 0.0f;
                float adjustment = 10f;
                if (page.getIssue().isRightToLeft()) {
                    // Right-to-left issues aim for the block's right side: the target shifts by
                    // the view width in page units minus the block width and a 15-unit margin.
                    right2LeftExtraX = getWidth() / mCurrentScale - nearLayout.width - adjustment * 1.5f;
                }

                if (page.isLeftPage() || isSinglePageMode()) {
                    // Left or single page: content x - 5 moves to the left edge. Example: x 200,
                    // scale 2, dx -100 gives -(195*2 - 100) = -290. The new offset is -390, which
                    // puts unit 195 at the edge.
                    xAdjustment = (x - adjustment * 0.5f) * mCurrentScale + dx;
                    xAdjustment *= -1;
                    xAdjustment += right2LeftExtraX * mCurrentScale;
                } else {
                    // On a right page the layout sits after the current page's width in content
                    // units. The 10-unit margin is subtracted before scaling and added back in
                    // pixels.
                    xAdjustment = (mCurrentPage.getRect().width + x - adjustment) * mCurrentScale + dx + adjustment;
                    xAdjustment *= -1;
                    xAdjustment += right2LeftExtraX * mCurrentScale;
                }

                // The snap is accepted only if the moved view, plus a scaled margin, still fits
                // inside the content width and the offset does not go positive.
                boolean insidePage = (Math.abs(xAdjustment + dx)
                        + getWidth() + adjustment * mCurrentScale <= displayBox.getPageViewWidth(mCurrentScale));
                if (xAdjustment != 0 && (xAdjustment + dx <= 0) && insidePage) {
                    return xAdjustment;
                }
            }
            
            if (dx > 0) {
                xAdjustment = -dx;
            } else if (isInZoomMode()) {
                // Example: view 1000, content 1800, dx -900. Since -900 < -800, the adjustment is
                // 1000 - 1800 + 900 = 100, which aligns the right edges.
                if (dx < w - displayBox.getPageViewWidth()) {
                    xAdjustment = w - displayBox.getPageViewWidth() - dx;
                } else {
                    xAdjustment = displayBox.getCenterDx();
                }
            } else {
                xAdjustment = -dx;
            }             
        }                       
        
        return xAdjustment;
    }
    
    /**
     * Pulls the content back vertically: a positive mY returns to the top, and a bottom edge above
     * the padded view bottom returns to it. Example: view height 800, page 1000 at scale 1 and mY
     * -300 give 100. Content that fits is not centred.
     */
    protected float getAdjustmentY() {
        float dy = 0.0f;
        
        if (mCurrentPage != null) {
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            if (mY > 0) {
                dy = -mY;
            } else if (mY < h - mCurrentPage.getRect().height * mCurrentScale) {
                dy = h - mCurrentPage.getRect().height * mCurrentScale - mY;
            }
        }
        
        return dy;
    }

    /**
     * Shows the tip only while the activity is alive. The NDWrapper flag makes the OK handler
     * dismiss the dialog at most once.
     */
    protected void showNoZoomsTip() {
        final Activity activity = (Activity) getContext();
        if (!activity.isFinishing()) {
            final NDWrapper<Boolean> dismissed = new NDWrapper<>(false);
            new AlertDialog.Builder(activity).setTitle(R.string.dlg_title_tip).setMessage(R.string.dlg_no_zooms_available_yet)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!dismissed.value) {
                                dismissed.value = true;
                                if (!activity.isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }).show();
        }
    }

    protected BasePageDisplay createPageDisplay() {

        // The choice follows mIsPdf at call time, so setPdf must be called before displays are
        // created.
        return isPdf() ? new PageDisplayPDF() : new PageDisplayImage();

    }

    public void recycle() {
        mCurrentArticle = null;
    }

    /**
     * Builds the cache path under the current issue layout's cache directory. Any exception leaves
     * the field null, so the next call retries.
     */
    private File getPdfCacheDir() {
        if (mPDFCacheDir == null) {
            try {
                mPDFCacheDir = new File(GApp.sInstance.getMyLibraryCatalog().getCurrent().getLayout().getCacheDir(),
                        "/pdfcache/");
            } catch (Throwable e) {
            }
        }

        return mPDFCacheDir;
    }

    /**
     * Captures offset, scale, modes, widths and the current page so restoreRenderViewState can
     * rebuild the position later. It returns null when there is no display box, and restoring null
     * is a no-op.
     */
    public RenderViewState getRenderViewState() {
        RenderViewState renderViewState = new RenderViewState();
        renderViewState.mX = mX;
        renderViewState.mY = mY;
        renderViewState.mCurrentScale = mCurrentScale;
        renderViewState.isInZoomMode = isInZoomMode();
        renderViewState.isSinglePageMode = isSinglePageMode();
        renderViewState.displayBoxWidth = getDisplayBoxWidth();
        renderViewState.displayBox = getDisplayBox();
        // View width without horizontal padding. restoreRenderViewState compares it with the new
        // width to correct right-to-left offsets.
        renderViewState.viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if(renderViewState.displayBox == null){
            renderViewState = null;
        }else{
            renderViewState.mPage = getCurrentPage(renderViewState);
        }
        
        return renderViewState;
    }

    /**
     * Chooses which displayed page a snapshot belongs to. Single-page mode uses the first display.
     * An empty left slot falls to the right. Unzoomed spreads pick by reading direction. Zoomed
     * spreads pick by how far mX has scrolled across the left page, and may write a snapped mX
     * into the snapshot.
     */
    private Page getCurrentPage(RenderViewState renderViewState) {
        BasePageDisplay [] pageDisplays = renderViewState.displayBox.getPageDisplay();
        BasePageDisplay leftDisplay = pageDisplays[0];
        BasePageDisplay rightDisplay = null;
        if(pageDisplays.length > 1){
            rightDisplay = pageDisplays[1];
        }
        Page curPage = null;
        if (isSinglePageMode()) {
            curPage = leftDisplay.mPage;
        } else if (leftDisplay.mPage == null && rightDisplay != null) {
            curPage = rightDisplay.mPage;
        } else if (rightDisplay == null || rightDisplay.mPage != null) {
            boolean isRightToLeft = leftDisplay.mPage.getIssue().isRightToLeft();
            if (isInZoomMode()) {
                if (Math.abs(mX) >= leftDisplay.mPage.getRect().width * mCurrentScale) {
                    curPage = rightDisplay.mPage;
                } else {
                    // Example: left width 800, scale 1, view 600 wide. |mX| 720 passes 700, so the
                    // snapshot snaps to -800 and the right page is chosen. 660 passes 650 and
                    // chooses right without snapping. 600 stays on the left page.
                    if (Math.abs(mX) >= leftDisplay.mPage.getRect().width * mCurrentScale - getMeasuredWidth() /4.0f) {
                        if (Math.abs(mX) >= leftDisplay.mPage.getRect().width * mCurrentScale - getMeasuredWidth() /6.0f) {
                            renderViewState.mX = leftDisplay.mPage.getRect().width * -1 * mCurrentScale;
                        }
                        curPage = rightDisplay.mPage;
                    } else {
                        curPage = leftDisplay.mPage;
                    }
                }
            } else {
                // Unzoomed, a right-to-left issue takes the right display's page as current, and
                // others take the left.
                curPage = isRightToLeft ? rightDisplay.mPage : leftDisplay.mPage;
            }
        } else {
            curPage = leftDisplay.mPage;
        }

        return curPage;
    }

    /**
     * Switches to the snapshot's page only if no display already shows a page with that number. In
     * zoom mode it then rebuilds the offset: right-to-left width changes are corrected, right
     * pages are converted between single and double layouts, and the right edge is clamped to the
     * display box.
     */
    public void restoreRenderViewState(RenderViewState renderViewState) {
        if (renderViewState == null || renderViewState.mPage == null) {
            return;
        }
        boolean foundPage = false;
        for (BasePageDisplay display : getDisplayBox().getPageDisplay()) {
            if (display.mPage != null && renderViewState.mPage.getNumber() == display.mPage.getNumber()) {
                foundPage = true;
                break;
            }
        }
        if (!foundPage) {
            setCurrentPage(renderViewState.mPage);
        }
        if (renderViewState.isInZoomMode && renderViewState.mPage != null && renderViewState.displayBox != null) {
            ScaleParams scaleParams = new ScaleParams();
            scaleParams.x = renderViewState.mX;
            scaleParams.y = renderViewState.mY;
            scaleParams.scale = renderViewState.mCurrentScale;
            if (renderViewState.mPage.getIssue().isRightToLeft()) {
                // For right-to-left issues the offset moves by the change in view width, so the
                // same right-hand content stays at the view's right edge.
                scaleParams.x -= renderViewState.viewWidth - getViewWidth();
                if (Math.abs(mX) + getViewWidth() > getDisplayBoxWidth()) {
                    mX = (getDisplayBoxWidth() - getViewWidth()) * -1;
                }
            }
            // Converts a right page's offset between layouts. Example: saved in double mode at
            // -900 with left width 800 gives -|-900 + 800| = -100 in single mode. Saved in single
            // mode at -100 with box width 800 gives -900 in double mode.
            if (renderViewState.mPage.isRightPage() && isSinglePageMode() != renderViewState.isSinglePageMode) {
                if (renderViewState.isSinglePageMode) {
                    scaleParams.x = Math.abs(renderViewState.mX - renderViewState.displayBoxWidth) * -1;
                } else {
                    BasePageDisplay[] pageDisplays = renderViewState.displayBox.getPageDisplay();
                    if (pageDisplays[0] != null && pageDisplays[0].mPage != null) {
                        scaleParams.x = Math.abs(renderViewState.mX
                                + pageDisplays[0].mPage.getRect().width * renderViewState.mCurrentScale) * -1;
                    } else {
                        scaleParams.x = Math.abs(renderViewState.mX + renderViewState.displayBoxWidth / 2) * -1;
                    }
                }
            }
            mX = scaleParams.x;
            mY = scaleParams.y;
            mCurrentScale = scaleParams.scale;
            // Keeps the view from extending past the display box's right edge after the
            // conversion.
            if (Math.abs(mX) + getViewWidth() > getDisplayBoxWidth()) {
                mX = (getDisplayBoxWidth() - getViewWidth()) * -1;
            }
            invalidate();
        }
    }

    /**
     * @param type in - for zoom in, out - for zoom out, empty or null - for change zoom mode
     */
    public boolean handleDoubleTap(PageDisplayView displayBox, boolean mIsFitWidth, Article article, float x, float y, final String type) {
        // Without a current page the tap is reported handled and nothing changes.
        if (mCurrentPage == null) {
            return true;
        }
        // Converts the tap to content units. Example: x 500, mX -100, scale 2 gives 300. The
        // vertical value also removes the top padding.
        final float pdfX = (x - mX) / mCurrentScale;
        final float pdfY = (y - mY - getPaddingTop()) / mCurrentScale;

        float newScale = 0;

        // A zoom more than 1.7 times the default scale is remembered before leaving it, so a later
        // toggle returns there.
        if (isInZoomMode()) {
            final float defaultScale = displayBox.getDefaultScale(mIsFitWidth);
            if (mCurrentScale / defaultScale > 1.7f) {
                saveZoom(mCurrentScale);
            }
        }

        // No type toggles: from overview it goes to the saved zoom, whose default is the first
        // zoom scale percent / 100; from zoom it goes back to the default scale. "in" first
        // reaches fit-width, then doubles up to 10. "out" halves down to fit-width, then drops to
        // the minimum scale. Example: "out" at 3 with fit-width 1.2 gives 1.5.
        if (TextUtils.isEmpty(type)) {
            if (!isInZoomMode()) {
                newScale = getSavedZoom(mCurrentPage.getZoomScales()[0] / 100.0f);
            } else {
                newScale = displayBox.getDefaultScale(mIsFitWidth);
            }
        } else if ("in".equals(type)) {
            if (mCurrentScale < displayBox.getDefaultScale(true)) {
                newScale = displayBox.getDefaultScale(true);
            } else {
                newScale = Math.min(MAX_AVAILABLE_ZOOM, mCurrentScale * 2f);
            }
        } else if ("out".equals(type)) {
            if (mCurrentScale < displayBox.getDefaultScale(true) + 0.001f) {
                newScale = displayBox.getMinScale();
            } else {
                newScale = Math.max(displayBox.getDefaultScale(true), mCurrentScale / 2f);
            }
        }

        // Any other type leaves the scale at 0, and nothing is animated.
        if (newScale == 0) {
            return false;
        }

        // By default the tapped content point ends up at the view centre at the new scale.
        float newMx = getViewWidth() / 2 - pdfX * newScale;
        float newMy = getViewHeight() / 2 - pdfY * newScale;

        boolean correctX = true;
        boolean correctY = true;
        // With an article, or smart zoom entering zoom mode, the page under the tap decides the
        // target. That is the article's page, else the single page, else whichever spread page
        // contains pdfX.
        if (article != null || (!isInZoomMode() && GApp.sInstance.getUserSettings().isSmartZoomEnabled())) {
            BasePageDisplay [] pageDisplays = displayBox.getPageDisplay();
            BasePageDisplay leftPage = pageDisplays[0];
            BasePageDisplay rightPage = null;
            if(pageDisplays.length > 1){
                rightPage = pageDisplays[1];
            }
            Page page = null;

            if (article != null) {
                page = article.getPage();
            } else if (isSinglePageMode()) {
                page = leftPage.mPage;
            } else if (leftPage.mPage == null || pdfX > leftPage.mPage.getRect().width) {
                page = rightPage.mPage;
            } else {
                page = leftPage.mPage;
            }

            if (page != null) {

                float leftDiff = 0;
                // On a right page of a spread, the left page's width is removed so moveToArticle
                // works in that page's own coordinates.
                if (!isSinglePageMode() && page.isRightPage()) {
                    leftDiff = (leftPage.mPage != null ? leftPage.mPage.getRect().width : mCurrentPage.getRect().width);
                }

                PointF point = page.moveToArticle(article, new PointF(pdfX - leftDiff, pdfY));

                // If moveToArticle moved the point, it becomes the new left or top edge, and the
                // edge clamping below is skipped for that axis.
                if (Math.abs(pdfX - leftDiff - point.x) > 0.0000001) {
                    if (!isSinglePageMode() && page.isRightPage()) {
                        point.x += leftDiff;
                    }

                    if (page.getIssue().isRightToLeft()) {
                        // Right-to-left issues subtract the view width in page units, so the point
                        // lands at the right edge instead.
                        point.x -= getWidth() / newScale;
                    }

                    newMx = -point.x * newScale;
                    correctX = false;
                }

                if (Math.abs(pdfY - point.y) > 0.0000001) {
                    newMy = -point.y * newScale;
                    correctY = false;
                }

            }
        }

        final int newBitmapWidth = displayBox.getPageViewWidth(newScale);
        final int newBitmapHeight = displayBox.getPageViewHeight(newScale);

        // Content taller than the view is kept within top and bottom; a positive top is zeroed
        // only when not set by the article. Shorter content is pinned to the top.
        if (getViewHeight() < newBitmapHeight) {
            if (newMy > 0) {
                if (correctY) {
                    newMy = 0;
                }
            } else if (getViewHeight() - newMy > newBitmapHeight) {
                newMy = -(newBitmapHeight - getViewHeight());
            }
        } else {
            newMy = 0;
        }

        // Wider content is clamped so no gap shows on the right, or is centred when entering zoom
        // from a position left of centre. In a spread, the first page's offset is held at or below
        // minus half the spread width, and the last page keeps its right edge at half the spread
        // width. Example: spread 1600 forces -300 to -800.
        if (getViewWidth() < newBitmapWidth) {
            final int w = getViewWidth();
            final int onePageWidth = displayBox.getPageViewWidth(newScale) / 2;

            if (newMx >= displayBox.getCenterDx(mCurrentScale) && !isInZoomMode()) {
                newMx = displayBox.getCenterDx(newScale);
            } else {
                if (w - newMx > newBitmapWidth) {
                    newMx = -(newBitmapWidth - w);
                }
            }

            if (!isSinglePageMode()) {
                if (mCurrentPage.isFirstPage() && newMx > -onePageWidth) {
                    newMx = -onePageWidth;
                } else if (mCurrentPage.isLastPage() && w - newMx > onePageWidth) {
                    newMx = w - onePageWidth;
                }
            }
        } else if (correctX) {
            // Content narrower than the view is centred unless moveToArticle chose the x position.
            newMx = displayBox.getCenterDx(newScale);
        }

        // Scaling stays on and key processing stays off until the zoom animation ends, which also
        // reinitialises gestures.
        setIsScaling(true);
        mProcessOnTouchEvents = false;

        clearAnimation();

        Animation animation = new ZoomAnimation(newMx, newMy, newScale);
        animation.setDuration(ZOOM_ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setIsScaling(false);
                mProcessOnTouchEvents = true;
                initGestures();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(animation);

        return true;
    }

    protected void drawTopEdge() {
        // The top edge glow starts only when the last scroll was mostly vertical.
        if (Math.abs(mScrollY) > Math.abs(mScrollX)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawTopBound = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawTopBound = true;

                }
            });
        }
    }

    protected void drawBottomEdge() {
        // The bottom edge glow needs a mostly vertical last scroll.
        if (Math.abs(mScrollY) > Math.abs(mScrollX)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawBottomBound = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawBottomBound = true;
                }
            });
        }
    }

    protected void drawLeftEdge() {
        // The left edge glow needs a mostly horizontal last scroll.
        if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawLeftBound = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawLeftBound = true;

                }
            });
        }
    }

    protected void drawRightEdge() {
        // The right edge glow needs a mostly horizontal last scroll.
        if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawRightBound = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawRightBound = true;
                }
            });
        }
    }

    /**
     * Runs the edge animation on the parent view, replacing any animation the parent was running.
     * The EdgeAnimation constructor sets the glow amplitudes on this view. The parent must be a
     * View.
     */
    private void drawEdge(Animation.AnimationListener animationListener) {
        final View parent = (View) getParent();
        parent.clearAnimation();
        Animation animation = new EdgeAnimation(mScrollX, mScrollY);
        animation.setDuration(EDGE_ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(animationListener);
        parent.startAnimation(animation);
    }

    protected abstract void initGestures();

    public abstract void initPageDisplay();

    public abstract void zoomArticle(Article article);

    protected abstract PageDisplayView getPageDisplayView();

    public abstract PageDisplayView getDisplayBox();

    public abstract NewspaperFrame.Page[] getRenderViewReadingMapData();

    protected abstract int getViewHeight();

    protected abstract int getViewWidth();

    public abstract void restore();

    public abstract void scroll(float dx, float dy);
    
    public abstract boolean showNext();

    public abstract boolean showPrev();

    public abstract boolean isInZoomMode();

    public abstract boolean isSinglePageMode();

    public abstract void setCurrentPage(Page page);
    
    public abstract void setPaddingTop(int paddingTop, int observePaddingTop);

    public abstract void setScale(ScaleParams scaleParams);

    public abstract float getDisplayBoxHeight();

    public abstract float getDisplayBoxWidth();

    /**
     * Clears the selection and the article highlight only when the display had a selected region,
     * so redundant calls do not redraw.
     */
    public void resetHighlight(BasePageDisplay pageDisplay) {
        PageDisplayActiveRegion oldRegion = pageDisplay.getSelectedActiveRegion();
        if (oldRegion != null) {
            pageDisplay.setSelectedActiveRegion(null);
            mHighlightCurrentArticle = false;
            mCurrentArticle = null;
            invalidate();
        }
    }

    /**
     * Moves the D-pad selection within the focused page display. At the top or bottom of the page
     * it hands focus out through onArticleChangeFocus. When the page has nothing further, it moves
     * the selection to another display. A new article selection is highlighted and scrolled into
     * view, and Enter on an existing selection clicks its link. Returns false only when nothing
     * ends up selected.
     */
    public boolean selectNextArticle(KeyDownParams params) {
        PageDisplayActiveRegion oldRegion = params.pageDisplay.getSelectedActiveRegion();
        boolean selectedRegion = params.pageDisplay.selectNextActiveRegion(this, params.event,
                getPageLocation(params.pageDisplay.mPage), mCurrentScale);
        boolean boundsVertical = false;
        if (!selectedRegion && mListener != null) {
            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up counts as leaving the page only when the content top is exactly at the
                    // view top.
                    boundsVertical = mY == 0;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down counts as leaving when the page bottom is within 10 pixels of the view
                    // bottom.
                    boundsVertical = params.pageDisplay.mPage.getRect().height * mCurrentScale
                            <= Math.abs(mY) + getViewHeight() + 10;
                    break;
            }
        }
        if (boundsVertical) {
            resetHighlight(params.pageDisplay);
            mListener.onArticleChangeFocus(params.pageDisplay, false, false,
                    KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_UP,
                    KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_DOWN);
            return true;
        }

        if (!selectedRegion && oldRegion != null) {
            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Move the selection to the other page
                    for (BasePageDisplay p : getDisplayBox().getPageDisplay()) {
                        // Picks the first other display that has a page and selects its first
                        // highlight item, or clears the selection if that display has none.
                        if (params.pageDisplay != p && p.mPage != null) {
                            params.pageDisplay = p;
                            params.pageDisplay.setSelectedActiveRegion(params.pageDisplay.mHighlightItems != null
                                    && !params.pageDisplay.mHighlightItems.isEmpty()
                                    ? params.pageDisplay.mHighlightItems.get(0) : null);
                            selectedRegion = params.pageDisplay.getSelectedActiveRegion() != null;
                            break;
                        }
                    }
                    // Any other display that still holds a selection is cleared, so at most one
                    // display keeps a selected region.
                    for (BasePageDisplay p : getDisplayBox().getPageDisplay()) {
                        if (params.pageDisplay != p && p.getSelectedActiveRegion() != null) {
                            p.setSelectedActiveRegion(null);
                            mHighlightCurrentArticle = false;
                            mCurrentArticle = null;
                            invalidate();
                        }
                    }
                    break;
            }
        }

        if (!selectedRegion) {
            return false;
        }

        // The article highlight is reset first and set again only when the new region's object is
        // an Article.
        mHighlightCurrentArticle = false;
        mCurrentArticle = null;
        PageDisplayActiveRegion region = params.pageDisplay.getSelectedActiveRegion();
        if (region != null && region.getRect() != null) {
            if (region.getActiveObject() instanceof Article) {
                mHighlightCurrentArticle = true;
                sHighlightTitles = true;
                mCurrentArticle = (Article) region.getActiveObject();
            }
            if (oldRegion == null || !region.getRect().equals(oldRegion.getRect())) {
                LayoutRect layoutRect = new LayoutRect(region.getRect());
                // Scrolls so the region's left edge is snapped horizontally and its top, less 10
                // units, reaches the view top. Example: top 300, scale 2, mY -100 gives dy -480,
                // which leaves mY at -580.
                float dx = getAdjustmentX(getDisplayBox(), params.pageDisplay.mPage, layoutRect);
                float dy = -1.0f * (Math.max(0, layoutRect.getRect().top - 10) * mCurrentScale + mY);
                if ((int) dx != 0 || (int) dy != 0) {
                    clearAnimation();
                    // Clears every edge flag on each frame, so no overscroll glow is painted while
                    // the selection scrolls into view.
                    Animation animation = new ScrollAnimation(dx, dy) {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            super.applyTransformation(interpolatedTime, t);
                            mDrawBottomBound = false;
                            mDrawTopBound = false;
                            mDrawRightBound = false;
                            mDrawLeftBound = false;
                        }
                    };
                    // layoutRect is never null here, so the duration is always 650 ms.
                    int duration = (layoutRect != null) ? SCROLL_ANIMATION_DURATION * 30 / 100 : 0;
                    duration += SCROLL_ANIMATION_DURATION;
                    animation.setDuration(duration);
                    animation.setInterpolator(new DecelerateInterpolator());
                    startAnimation(animation);
                }
            }
        }
        // Enter pressed on a region that was already selected opens its link after 300 ms. The
        // check uses mPrevEvent at that time, so a press that has since become a long press is
        // skipped and long-press handling takes over.
        if (mListener != null
                && (KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_ENTER
                || KeyCodes.getKeyCode(params.event) == KeyEvent.KEYCODE_DPAD_CENTER)
                && oldRegion != null) {
            final Object activeObject = oldRegion.getActiveObject();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyEvent keyEvent = mPrevEvent;
                    if (keyEvent == null || !keyEvent.isLongPress()) {
                        mListener.onLinkClicked(activeObject);
                    }
                }
            }, 300);
        }
        invalidate();
        return true;
    }

    /**
     * Lets outside code reach the plain View key handling without re-entering this class's
     * onKeyDown.
     */
    public final boolean onKeyDownSuper(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps keys to scrolling and zoom. Arrows fling by params.diff, and a double up or down press
     * zooms in or out at the view centre. Page and zoom keys step the zoom, and Enter is
     * swallowed. With a region selected, double presses and page or zoom keys are left unhandled
     * so selection code keeps them.
     */
    public boolean handleKeyEvent(BaseRenderView.KeyDownParams params) {
        if (params.pageDisplay.getSelectedActiveRegion() != null) {
            if (params.doubleTap) {
                return false;
            }
            switch (KeyCodes.getKeyCode(params.event)) {
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    return false;
            }
        }
        switch (KeyCodes.getKeyCode(params.event)) {
            case KeyEvent.KEYCODE_DPAD_UP:
                params.handled = true;
                return params.doubleTap
                        ? handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in")
                        : handleFling(0, params.diff, false);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                params.handled = true;
                return params.doubleTap
                        ? handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out")
                        : handleFling(0, -params.diff, false);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                params.handled = true;
                return handleFling(params.diff, 0, false);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                params.handled = true;
                return handleFling(-params.diff, 0, false);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                params.handled = true;
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_ZOOM_IN:
                params.handled = true;
                return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "in");
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                params.handled = true;
                return handleDoubleTap(getDisplayBox(), true, null, getWidth() / 2, getHeight() / 2, "out");
            default:
                return false;
        }
    }

    /**
     * Drops every selection and highlight, blocks key processing for 1500 ms, and reports a page
     * click. Passing -1, -1 with toggling allowed makes handleSingleTap fall through to
     * onPageClicked unless a bubble or highlight covers that point.
     */
    public void fullScreenChangeMode(BaseRenderView.KeyDownParams params) {
        for (BasePageDisplay p : getDisplayBox().getPageDisplay()) {
            if (p.getSelectedActiveRegion() != null) {
                p.setSelectedActiveRegion(null);
                mHighlightCurrentArticle = false;
                mCurrentArticle = null;
                invalidate();
            }
        }
        disableOnTouchEvents(1500);
        handleSingleTap(params.pageDisplay, -1, -1, true);
        setHighlightTitles(true);
    }

    public boolean handleFling(float velocityX, float velocityY) {
        // Touch flings always run position adjustment with smart zoom snapping at the end.
        return handleFling(velocityX, velocityY, true);
    }

    public boolean handleFling(float velocityX, float velocityY, final boolean adjustPositionFling) {
        // Velocities are converted to density-independent units. Flings below 200 on both axes are
        // ignored, and each axis is capped at +-2000. Example: 3000 px/s at density 2 becomes 1500
        // and proceeds, while 300 becomes 150 and returns false.
        float density = getContext().getResources().getDisplayMetrics().density;
        float vx = velocityX / density;
        float vy = velocityY / density;
        if (Math.max(Math.abs(vx), Math.abs(vy)) < 200) {
            return false;
        }
        clearAnimation();
        if (vx > 2000) {
            vx = 2000;
        } else if (vx < -2000) {
            vx = -2000;
        }
        if (vy > 2000) {
            vy = 2000;
        } else if (vy < -2000) {
            vy = -2000;
        }
        // In zoom mode a mostly horizontal fling turns the page only if that content edge is
        // already inside the view. Otherwise it scrolls.
        if (isInZoomMode() && Math.abs(vx) >= Math.abs(vy)) {
            if (vx > 0 && mX > 0 && showPrev()) {
                return true;
            }
            if (vx < 0 && mX + getDisplayBox().getPageViewWidth() < getViewWidth() && showNext()) {
                return true;
            }
        }
        // Unzoomed, a mostly horizontal fling turns the page when showPrev or showNext allows it.
        if (!isInZoomMode() && Math.abs(vx) >= Math.abs(vy)) {
            if (vx > 0 && showPrev()) {
                return true;
            }
            if (vx < 0 && showNext()) {
                return true;
            }
        }
        // A spread no wider than the view cannot scroll horizontally, so it is just snapped into
        // place.
        if (!isSinglePageMode()) {
            int w = getWidth();
            float bmw = getDisplayBoxWidth();
            if (bmw <= w) {
                adjustPosition(getDisplayBox(), true, false);
                return true;
            }
        }
        Animation animation = new FlingAnimation(vx, vy);
        animation.setDuration(FLING_ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fling, the position is snapped, with layout snapping only for flings
                // that asked for it.
                adjustPosition(getDisplayBox(), adjustPositionFling, false);
            }
        });
        startAnimation(animation);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // While processing is off, keys go straight to View.onKeyDown and the stored event is
        // dropped, so no double press spans the pause.
        if (mProcessOnTouchEvents) {
            final KeyDownParams params = new KeyDownParams();
            params.view = this;
            params.event = event;
            params.keyCode = KeyCodes.getKeyCode(event);
            params.keyCodeOriginal = keyCode;
            // Any navigation or zoom key turns title highlighting back on.
            switch (params.keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_PAGE_UP:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    setHighlightTitles(true);
                    break;
            }
            if (mPrevEvent != null) {
                // A double press is the same up or down key within 250 ms, with neither event a
                // repeat.
                if (Math.abs(mPrevEvent.getEventTime() - event.getEventTime()) <= 250) {
                    switch (KeyCodes.getKeyCode(event)) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            params.doubleTap = (event.getKeyCode() == mPrevEvent.getKeyCode() && event.getRepeatCount() == 0 && mPrevEvent.getRepeatCount() == event.getRepeatCount());
                            break;
                    }
                }
            }
            mPrevEvent = event;

            BasePageDisplay pageDisplay = null;
            // The target display is the one holding a selection, else the visible right page of a
            // spread, else the first display. Selections on other displays are then cleared.
            for (BasePageDisplay p : getDisplayBox().getPageDisplay()) {
                if (p.getSelectedActiveRegion() != null) {
                    pageDisplay = p;
                    break;
                }
            }
            if (pageDisplay == null) {
                pageDisplay = getDisplayBox().getPageDisplay()[0];
                BasePageDisplay rightDisplay = null;
                if (getDisplayBox().getPageDisplay().length > 1) {
                    rightDisplay = getDisplayBox().getPageDisplay()[1];
                }
                if (rightDisplay != null && rightDisplay.mPage != null && rightDisplay.mPage == getVisiblePage(getDisplayBox())) {
                    pageDisplay = rightDisplay;
                }
            }
            for (BasePageDisplay p : getDisplayBox().getPageDisplay()) {
                if (pageDisplay != p && p.getSelectedActiveRegion() != null) {
                    p.setSelectedActiveRegion(null);
                    mHighlightCurrentArticle = false;
                    mCurrentArticle = null;
                    invalidate();
                }
            }

            // The context must be a NewspaperView. Its handleOnKeyDown gets the first chance at
            // every key, and processing stops if it returns true or marks the key handled.
            final NewspaperView activity = (NewspaperView) getContext();
            params.pageDisplay = pageDisplay;
            
            boolean result = activity.handleOnKeyDown(params);
            if (params.handled || result) {
                return result;
            }
            
            // A long press on Enter or the centre key toggles full screen instead of selecting.
            if (params.event.isLongPress()) {
                switch (KeyCodes.getKeyCode(params.event)) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        fullScreenChangeMode(params);
                        return true;
                }
            }

            // Double presses skip article selection and go straight to zoom handling in
            // handleKeyEvent.
            if (!params.doubleTap) {
                if (selectNextArticle(params)) {
                    return true;
                }                  
            }
    
            result = handleKeyEvent(params);
            // Keys handleKeyEvent did not claim fall through to the plain View handler.
            if (!params.handled) {
                result = onKeyDownSuper(params.keyCode, params.event);
            }
            
            return result;
        } else {
            mPrevEvent = null;
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Draws an image page from three sources. A preview is used when zoomed out or animating. A
     * background bitmap is loaded once on a worker thread and split into parts. Cell bitmaps come
     * from a PageCellsManager, which redraws the view when a cell loads.
     */
    protected class PageDisplayImage extends BasePageDisplay {
        private PageCellsManager mPageCells;

        /**
         * Written by the worker thread and read by draw, hence volatile. The whole background is
         * recycled and nulled once it has been split into parts.
         */
        private volatile Bitmap mZoomBg;
        private volatile Bitmap[][] mZoomBgParts;
        private volatile int mZoomBgPartsWidth;
        private volatile int mZoomBgPartsHeight;
        private Thread mZoomBgThread;
        /**
         * Scale at which the zoom images were produced: the page's first zoom scale percent
         * divided by 100. Example: 150 gives 1.5.
         */
        private float mZoomScale;

        final PageCellsManager.OnBitmapLoadedListener mBitmapLoadedListener = new PageCellsManager.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded() {
                invalidate();
            }

        };

        @Override
        public boolean setPage(Page page, boolean isDoublePageView, int pageMaxWidth) {
            if (super.setPage(page, isDoublePageView, pageMaxWidth)) {
                mZoomScale = ((float) mPage.getZoomScales()[0]) / 100;
                return true;
            }

            return false;
        }

        @Override
        protected void postInvalidate() {
            BaseRenderView.this.postInvalidate();
        }

        /**
         * Created on first detailed draw, so pages only seen as previews never allocate a cell
         * manager.
         */
        private void initCellManager() {
            if (mPageCells == null) {
                mPageCells = new PageCellsManager(mPage);
                mPageCells.setOnBitmapLoadedListener(mBitmapLoadedListener);
            }
        }

        /**
         * Stops the worker and recycles every bitmap this display owns. The background is recycled
         * under its own lock, the same one the worker holds while splitting it.
         */
        @Override
        public void recycle() {
            super.recycle();

            if (mPageCells != null) {
                mPageCells.recycle();
                mPageCells = null;
            }

            if (mZoomBgThread != null) {
                mZoomBgThread.interrupt();
                mZoomBgThread = null;
            }

            if (mZoomBg != null) {
                synchronized (mZoomBg) {
                    if (mZoomBg != null) {
                        mZoomBg.recycle();
                        mZoomBg = null;
                    }
                }
            }

            if (mZoomBgParts != null) {
                for (Bitmap[] row : mZoomBgParts) {
                    for (Bitmap part : row) {
                        if (part != null) {
                            part.recycle();
                        }
                    }
                }
                mZoomBgParts = null;
            }
        }

        @Override
        public void draw(Canvas canvas, float scale, final float offsetX, final float offsetY, final boolean useScreenTitles) {
            if (mPage != null) {
                // Only previews are drawn below half the zoom image scale, when screen tiles are
                // not wanted, or during an animated zoom. Example: zoom scale 1.5 means previews
                // below 0.75.
                boolean drawSmallImages = (scale < 0.5f * mZoomScale) || !useScreenTitles
                        || (isScaling() && getAnimation() != null && !getAnimation().hasEnded());

                Paint p;
                // Animation frames draw with a null paint; settled frames use mPaint.
                if (getAnimation() != null && !getAnimation().hasEnded()) {
                    p = null;
                } else {
                    p = mPaint;
                }

                // A white page rectangle is painted first, so gaps between bitmaps show white; -1
                // is opaque white.
                Paint paint = new Paint();
                paint.setColor(-1);
                RectF rect = mPage.getRect().getRectF(scale);
                rect.offset(offsetX, offsetY);
                canvas.drawRect(rect, paint);

                // The overlays below are drawn only once some page imagery exists, so links and
                // bubbles do not float over a blank page.
                boolean visible = (mPreviewBg != null || mPreviewFg != null || mZoomBgParts != null || mZoomBg != null);
                if (drawSmallImages) {

                    Matrix mtxPreviewLeft = new Matrix();
                    // Preview pixels times mPreviewScale give page units, and the current scale
                    // then gives screen pixels.
                    mtxPreviewLeft.postScale(mPreviewScale * scale, mPreviewScale * scale);
                    mtxPreviewLeft.postTranslate(offsetX, offsetY);

                    if (mPreviewBg != null) {
                        canvas.drawBitmap(mPreviewBg, mtxPreviewLeft, p);
                    }
                    if (mPreviewFg != null) {
                        canvas.drawBitmap(mPreviewFg, mtxPreviewLeft, p);
                    }
                } else {
                    drawBackground(canvas, scale, offsetX, offsetY, p);

                    initCellManager();
                    if (mPageCells != null) {
                        // Cell bitmaps are at the zoom image scale, so they are drawn at scale /
                        // mZoomScale. Example: scale 3 and zoom 1.5 draw them at 2x.
                        final float ds = scale / mZoomScale;
                        // The view rectangle in page-relative pixels selects which cells to draw.
                        for (PageCellsManager.PageCell cell : mPageCells.getVisiblePageCells(new RectF(-offsetX, -offsetY, BaseRenderView.this.getWidth() - offsetX, BaseRenderView.this.getHeight() - offsetY), scale)) {
                            Bitmap bm = cell.getBitmap();
                            if (bm != null) {
                                Matrix mtxPage = new Matrix();
                                mtxPage.postScale(ds, ds);
                                mtxPage.postTranslate(cell.getRect().left * scale + offsetX, cell.getRect().top * scale + offsetY);

                                canvas.drawBitmap(bm, mtxPage, p);
                                visible = true;
                            } else if (mPreviewFg != null) {
                                // A cell without a bitmap is filled from the matching region of
                                // the preview. Page units divided by mPreviewScale give preview
                                // pixels, and the destination is clipped to the page edge.
                                final Rect srcRect = new Rect();
                                srcRect.left = (int) (cell.getRect().left / mPreviewScale);
                                srcRect.right = (int) (cell.getRect().right / mPreviewScale);
                                srcRect.top = (int) (cell.getRect().top / mPreviewScale);
                                srcRect.bottom = (int) (cell.getRect().bottom / mPreviewScale);
                                final RectF dstRect = new RectF();
                                dstRect.left = cell.getRect().left * scale + offsetX;
                                dstRect.right = cell.getRect().right * scale + offsetX;
                                if (dstRect.right > mPage.getRect().width * scale + offsetX) {
                                    dstRect.right = mPage.getRect().width * scale + offsetX;
                                }
                                dstRect.top = cell.getRect().top * scale + offsetY;
                                dstRect.bottom = cell.getRect().bottom * scale + offsetY;
                                if (dstRect.bottom > mPage.getRect().height * scale + offsetY) {
                                    dstRect.bottom = mPage.getRect().height * scale + offsetY;
                                }
                                canvas.drawBitmap(mPreviewFg, srcRect, dstRect, p);
                            }
                        }
                    }
                }
                
                if (visible) {
                    if (sHighlightTitles) {
                        drawHighlights(canvas, offsetX, offsetY, scale, mScaling);
                        if (!isScaling()) {
                            drawCommentBubbles(canvas, offsetX, offsetY, scale, mScaling);
                        }
                    }
                    drawWordHiglight(canvas, mPage, offsetX, offsetY, scale);
                }
            }
        }

        /**
         * On first use, starts a worker that loads this page's background. On API 11 and later it
         * splits the background into a 3x3 grid and recycles the whole bitmap. Until parts exist,
         * the preview background is drawn instead.
         */
        private void drawBackground(Canvas canvas, float scale, final float offsetX, final float offsetY, Paint p) {
            final float ds = scale / mZoomScale;

            if (mZoomBgThread == null) {
                mZoomBgThread = new Thread() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        mZoomBg = PageBitmapLoader.loadBitmap(GApp.sInstance.getMyLibraryCatalog().getCurrent().getZoomsFile(), "p" + mPage.getNumber() + "_bg.jpg");

                        // On API levels below 11 the whole background is kept and drawn as one
                        // bitmap.
                        if (android.os.Build.VERSION.SDK_INT < 11) {
                            if (mZoomBg != null && !isInterrupted()) {
                                postInvalidate();
                            }
                        } else {
                            if (mZoomBg != null && !isInterrupted()) {
                                synchronized (mZoomBg) {
                                    if (mZoomBg != null && !isInterrupted()) {
                                        Bitmap[][] parts = new Bitmap[ZOOM_BG_PARTS][ZOOM_BG_PARTS];

                                        // Integer division drops leftover pixels. Example: height
                                        // 1000 gives three 333-pixel rows covering 999.
                                        int partHeight = mZoomBg.getHeight() / ZOOM_BG_PARTS;
                                        int partWidth = mZoomBg.getWidth() / ZOOM_BG_PARTS;
                                        Rect rect = new Rect(0, 0, partWidth, partHeight);

                                        for (int i = 0; i < ZOOM_BG_PARTS; i++) {
                                            for (int j = 0; j < ZOOM_BG_PARTS; j++) {
                                                if (isInterrupted()) {
                                                    return;
                                                }

                                                try {
                                                    // A failed crop leaves that part null, and the draw
                                                    // fills it from the preview.
                                                    parts[i][j] = Bitmap.createBitmap(mZoomBg, rect.left, rect.top, rect.width(), rect.height());
                                                    rect.left += partWidth;
                                                    rect.right += partWidth;
                                                } catch (OutOfMemoryError e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            rect.left = 0;
                                            rect.right = partWidth;
                                            rect.top += partHeight;
                                            rect.bottom += partHeight;
                                        }

                                        if (mZoomBg != null) {
                                            mZoomBg.recycle();
                                            mZoomBg = null;
                                        }

                                        // Parts are published only if the display was not recycled
                                        // meanwhile. Part sizes are set after the array.
                                        if (!isInterrupted()) {
                                            mZoomBgParts = parts;
                                            mZoomBgPartsHeight = partHeight;
                                            mZoomBgPartsWidth = partWidth;
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                mZoomBgThread.start();
            }

            if (android.os.Build.VERSION.SDK_INT < 11) {
                if (mZoomBg == null && mPreviewBg != null) {
                    final Matrix zoomBgMatrix = new Matrix();
                    final float dsaux = scale * mPreviewScale;
                    zoomBgMatrix.postScale(dsaux, dsaux);
                    zoomBgMatrix.postTranslate(offsetX, offsetY);
                    canvas.drawBitmap(mPreviewBg, zoomBgMatrix, p);
                } else if (mZoomBg != null) {
                    final Matrix zoomBgMatrix = new Matrix();
                    zoomBgMatrix.postScale(ds, ds);
                    zoomBgMatrix.postTranslate(offsetX, offsetY);

                    canvas.drawBitmap(mZoomBg, zoomBgMatrix, p);
                }
            } else {
                // The preview background covers the page until the parts are ready.
                if (mZoomBgParts == null && mPreviewBg != null) {
                    final Matrix zoomBgMatrix = new Matrix();
                    final float dsaux = scale * mPreviewScale;
                    zoomBgMatrix.postScale(dsaux, dsaux);
                    zoomBgMatrix.postTranslate(offsetX, offsetY);
                    canvas.drawBitmap(mPreviewBg, zoomBgMatrix, p);
                }

                if (mZoomBgParts != null) {
                    final Matrix zoomBgMatrix = new Matrix();
                    zoomBgMatrix.postScale(ds, ds);
                    zoomBgMatrix.postTranslate(offsetX, offsetY);

                    // One matrix walks the grid: each column shifts it right by a scaled part
                    // width, and each row moves it back to the left and down one part.
                    for (int i = 0; i < ZOOM_BG_PARTS; i++) {
                        for (int j = 0; j < ZOOM_BG_PARTS; j++) {
                            if (mZoomBgParts[i][j] != null) {
                                canvas.drawBitmap(mZoomBgParts[i][j], zoomBgMatrix, p);
                            } else if (mPreviewBg != null) {
                                final Rect srcRect = new Rect();
                                srcRect.left = 0;
                                srcRect.right = mPreviewBg.getWidth();
                                // A missing part is patched with a full-width preview strip for
                                // its row. Example: part height 400, zoom 1.5 and preview 2 give
                                // 133-pixel source strips.
                                srcRect.top = Math.round(((float) mZoomBgPartsHeight * i) / (mZoomScale * mPreviewScale));
                                srcRect.bottom = Math.round(((float) mZoomBgPartsHeight * (i + 1)) / (mZoomScale * mPreviewScale));
                                final RectF dstRect = new RectF();
                                dstRect.left = offsetX;
                                dstRect.right = mPage.getRect().width * scale + offsetX;
                                dstRect.top = mZoomBgPartsHeight * i * ds + offsetY;
                                dstRect.bottom = mZoomBgPartsHeight * (i + 1) * ds + offsetY;
                                if (dstRect.bottom > mPage.getRect().height * scale + offsetY) {
                                    dstRect.bottom = mPage.getRect().height * scale + offsetY;
                                }
                                canvas.drawBitmap(mPreviewBg, srcRect, dstRect, null);
                            }

                            zoomBgMatrix.postTranslate(mZoomBgPartsWidth * ds, 0);
                        }
                        zoomBgMatrix.postTranslate(-(float) mZoomBgPartsWidth * ZOOM_BG_PARTS * ds, mZoomBgPartsHeight * ds);
                    }
                }
            }
        }
    }

    /**
     * Scrolls by the share of (dx, dy) that matches each frame's interpolation step. The steps add
     * up to the full distance when the animation runs to completion. Example: a frame from 0.3 to
     * 0.5 scrolls 0.2 of each.
     */
    protected class ScrollAnimation extends Animation {
        private final float dx;

        private final float dy;

        private float lastInterpolatedTime;

        public ScrollAnimation(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
            lastInterpolatedTime = 0f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float dt = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;
            scroll(dx * dt, dy * dt);
        }
    }

    /**
     * Eases offset, scale and margin from the values present at construction to the targets. It
     * must be created just before being started, or it begins from stale values.
     */
    protected class ZoomAnimation extends Animation {
        private final float mNewMx;

        private final float mNewMy;

        private final float mNewScale;

        private final float mOldMy;

        private final float mOldMx;

        private final float mOldScale;

        private float mOldVerticalMargin;

        private final float mNewVerticalMargin;

        public ZoomAnimation(float newMx, float newMy, float newScale) {
            mNewMx = newMx;
            mNewMy = newMy;
            mNewScale = newScale;
            mOldMx = mX;
            mOldMy = mY;
            mOldScale = mCurrentScale;
            // Zooming out heads for the full vertical margin, and zooming in heads for none.
            mNewVerticalMargin = (newScale < mCurrentScale ? VERTICAL_MAX_MARGIN : 0);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The last frame writes the exact targets, avoiding float drift from interpolation.
            if (interpolatedTime == 1.0) {
                mX = mNewMx;
                mY = mNewMy;
                mCurrentScale = mNewScale;
                mVerticalMargin = mNewVerticalMargin; 
            } else {
                mX = mOldMx + (mNewMx - mOldMx) * interpolatedTime;
                mY = mOldMy + (mNewMy - mOldMy) * interpolatedTime;
                mCurrentScale = mOldScale + (mNewScale - mOldScale) * interpolatedTime;
                mVerticalMargin = mOldVerticalMargin + (mNewVerticalMargin - mOldVerticalMargin) * interpolatedTime;
            }
            // Each frame counts as a scroll change, which keeps long taps blocked and feeds the
            // throttled reading map report.
            onScrollPositionChanged();
            invalidate();
        }
    }

    /**
     * The constructor writes the outer glow amplitudes, and each frame multiplies them by 1 -
     * interpolatedTime, so the decay compounds instead of being linear. Example: frames at 0.5 and
     * 0.8 take 100 to 50, then to 10.
     */
    protected class EdgeAnimation extends Animation {
        private static final int MAX_OFFSET = 100;
        
        public EdgeAnimation(float scrollX, float scrollY) {
            // A zero scroll counts as negative, giving -100.
            mEdgeAnimationX = scrollX > 0 ? MAX_OFFSET : -MAX_OFFSET;
            mEdgeAnimationY = scrollY > 0 ? MAX_OFFSET : -MAX_OFFSET;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float reverseInterpolate = 1.0f - interpolatedTime;
            mEdgeAnimationX *= reverseInterpolate;
            mEdgeAnimationY *= reverseInterpolate;
            invalidate();
        }
    }

    /**
     * Scrolls by velocity times each frame's time step, clamped so the content never passes its
     * edges. In smart zoom, a fling three times faster on one axis is locked to that axis.
     * Example: vx 1500 with vy 400 has ratio 3.75, so vy becomes 0.
     */
    protected class FlingAnimation extends Animation {
        private final float vx;

        private final float vy;

        private float lastInterpolatedTime;

        public FlingAnimation(float vx, float vy) {
            if ((vy != 0) && (vx != 0) && (GApp.sInstance.getUserSettings().isSmartZoomEnabled() && BaseRenderView.this.isInZoomMode())) {
                // Lock the fling to one axis when one direction clearly dominates
                int MULTIPLIER = 3;
                if (Math.abs(vx / vy) >= MULTIPLIER) {
                    vy = 0;
                } else if (Math.abs(vy / vx) >= MULTIPLIER) {
                    vx = 0;
                }
            }
            this.vx = vx;
            this.vy = vy;
            lastInterpolatedTime = 0f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (mCurrentPage == null) {
                return;
            }

            float dt = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;
            int w = getWidth();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();

            float bmw = BaseRenderView.this.getDisplayBoxWidth();
            float bmh = mCurrentPage.getRect().height * mCurrentScale;

            float dx = vx * dt;
            // Content no wider than the view never moves sideways. Otherwise the step is cut so mX
            // stays between w - width and 0.
            if (bmw <= w) {
                dx = 0;
            } else if (mX + dx > 0) {
                dx = -mX;
            } else if (mX + dx < w - bmw) {
                dx = w - bmw - mX;
            }

            float dy = vy * dt;
            if (mY + dy > 0) {
                dy = -mY;
            } else if (mY + dy < h - bmh) {
                dy = h - bmh - mY;
            }

            // Steps under one pixel on both axes are skipped, and that distance is not carried to
            // later frames.
            if ((int) dx != 0 || (int) dy != 0) {
                scroll(dx, dy);
            }
        }
    }

    /**
     * Draws a PDF page as its preview plus the completed tiles, stretched when their scale
     * differs. From each draw it requests fresh tiles, delaying the first request of a newly
     * selected page by PAGE_PREVIEW_RENDER_DELAY ms.
     */
    protected class PageDisplayPDF extends BasePageDisplay {
        public static final int PAGE_PREVIEW_RENDER_DELAY = 1000;
        /**
         * Bounded at 256 pending rectangles. offer drops a request when the queue is full.
         */
        private final ArrayBlockingQueue<Rect> mRenderQueue = new ArrayBlockingQueue<Rect>(256);
        private final TileState mTileState = new TileState();
        
        @Override
        public boolean setPage(Page page, boolean isDoublePageView, int pageMaxWidth) {
            if (!super.setPage(page, isDoublePageView, pageMaxWidth)) {
                return false;
            }
            // The document comes from mController, so setController must run before any PDF page
            // is set.
            mTileState.mDoc = mController.getDocument();
            return true;
        }

        @Override
        protected void postInvalidate() {
            BaseRenderView.this.postInvalidate();
        }

        public TileState getTileState() {
            return mTileState;
        }

        @Override
        public void recycle() {
            super.recycle();

            // Locks the TileState so recycling cannot interleave with RenderTask's tile swap.
            synchronized (mTileState) {
                mTileState.recycleLastRenderViewportBitmap();
            }
        }

        @Override
        public void draw(Canvas canvas, float scale, final float offsetX, final float offsetY, boolean useScreenTitles) {
            if (mPage != null) {
                Paint paint = new Paint();
                paint.setColor(-1);
                RectF rect = mPage.getRect().getRectF(scale);
                rect.offset(offsetX, offsetY);
                canvas.drawRect(rect, paint);

                Matrix mtxPreviewLeft = new Matrix();
                final float dsaux = scale * mPreviewScale;
                mtxPreviewLeft.postScale(dsaux, dsaux);
                mtxPreviewLeft.postTranslate(offsetX, offsetY);

                if (mPreviewBg != null) {
                    canvas.drawBitmap(mPreviewBg, mtxPreviewLeft, mPaint);
                }
                if (mPreviewFg != null) {
                    canvas.drawBitmap(mPreviewFg, mtxPreviewLeft, mPaint);
                }

                boolean visible = (mPreviewFg != null || mPreviewBg != null);

                // Completed tiles are drawn only for this page. When tiles were rendered at
                // another scale, they are stretched by scale / completed scale until a fresh
                // render arrives.
                if (mTileState.mCompletedPageNumber == mPage.getNumber()) {
                    /* Tiles rendered at a different scale are scaled to the current one. */
                    float snapshotScale = scale / mTileState.mCompletedTileScale;
                    if (mTileState.mCompletedPageNumber == mPage.getNumber()) {
                        for(Tile cell : mTileState.mCompletedTiles){
                            Bitmap bm = null;
                            Matrix m = new Matrix();
                            m.postScale(snapshotScale, snapshotScale);
                            // Tiles are positioned and scaled together by the ratio of scales.
                            // Example: tiles made at 2 drawn at 3 use 1.5, so a tile at 512 lands
                            // at 768 plus the offset.
                            m.postTranslate(
                                    cell.getRect().left * snapshotScale + offsetX,
                                    cell.getRect().top * snapshotScale + offsetY);
                            try{
                                bm = cell.mBitmap;
                                if (bm != null && !bm.isRecycled()) {
                                    
                                    canvas.drawBitmap(bm, m, mPaint);
                                    visible =true;
                                }
                            }catch (Exception ex){
                            }
                        }
                    }
                }

                // Tiles are requested only when not pinching, when screen tiles are wanted, and
                // when animations allow it.
                if (!mScaling) {
                    if (useScreenTitles && mCanUpdateTitles) {
                        // Each draw of a new page reposts the delayed request, so rendering starts
                        // 1000 ms after the last such draw.
                        if (mNewPageSelected && !isInZoomMode()) {
                            if (mUpdateTilesRunnable != null) {
                                mHandler.removeCallbacks(mUpdateTilesRunnable);
                            }
                            mUpdateTilesRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    if(mPage != null){
                                        mNewPageSelected = false;
                                        // The viewport origin is the negated draw offset, so it
                                        // names the part of the page the view shows.
                                        updateTiles(mTileState, mPage.getNumber(), scale, mRenderQueue, (int) -offsetX, (int) -offsetY, mRenderMutex);
                                        invalidate();                                
                                    }
                                }
                            };

                            mHandler.postDelayed(mUpdateTilesRunnable, PAGE_PREVIEW_RENDER_DELAY);
                        } else {

                            updateTiles(mTileState, mPage.getNumber(), scale, mRenderQueue, (int) -offsetX, (int) -offsetY, mRenderMutex);
                        }
                    }
                }
                
                if (visible) {
                    if (sHighlightTitles) {
                        drawHighlights(canvas, offsetX, offsetY, scale, mScaling);
                        drawCommentBubbles(canvas, offsetX, offsetY, scale, mScaling);
                    }
                    drawWordHiglight(canvas, mPage, offsetX, offsetY, scale);
                }
            }
        }
    }

    /**
     * Plain snapshot filled by getRenderViewState and read by restoreRenderViewState. It keeps a
     * reference to the display box and page, not copies of them.
     */
    public static class RenderViewState {

        public float mX;

        public float mY;
        public float mCurrentScale;
        public boolean isInZoomMode;
        public float displayBoxWidth;
        public boolean isSinglePageMode;
        public PageDisplayView displayBox;
        public float viewWidth;
        public Page mPage;
    }

    /**
     * Renders the newest queued slice off the UI thread and slices it into the requested tiles.
     * Parameters are the queue, the TileState and the lock, in that order.
     */
    protected class RenderTask extends AsyncTask<Object, Void, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            ArrayBlockingQueue<Rect> renderQueue = (ArrayBlockingQueue<Rect>) params[0];
            TileState tileState = (TileState) params[1];
            Object synchObject = params[2];

            // The shared mutex runs one render at a time.
            synchronized (synchObject) {
                Rect requestedRenderViewport = null;
                Rect tmp = renderQueue.poll();

                // get the last item in the list
                while (tmp != null) {
                    requestedRenderViewport = tmp;
                    tmp = renderQueue.poll();
                }

                if (requestedRenderViewport == null) {
                    return 0;
                }
                int numTilesRendered = 0;

                // Scale and page come from the TileState at run time, not from the queued
                // rectangle.
                float requestedTileScale = tileState.mRequestedTileScale;
                int requestedPageNumber = tileState.mRequestedPageNumber;

                // Get the page's dimensions and compute the size of all the tiles for it on the screen.
                int renderWidth = (int) (tileState.mDoc.getPageWidth(requestedPageNumber) * requestedTileScale);
                int renderHeight = (int) (tileState.mDoc.getPageHeight(requestedPageNumber) * requestedTileScale);

                // Render the entire bitmap that includes all the tiles.
                Bitmap renderBmp = createViewPortBitmap(requestedRenderViewport, renderWidth, renderHeight);

                // If the renderBitmap wasn't allocated properly then we can't operate, so quit early.
                if (renderBmp == null) {
                    // Without a bitmap nothing can be sliced, so the pending tiles are dropped.
                    tileState.mTiles.clear();
                    return 0;
                }
                if (renderViewPortBitmap(tileState, renderBmp, requestedRenderViewport, requestedTileScale, requestedPageNumber)) {
                    /* Split the rendered bitmap into tiles if the request is still current. */
                    synchronized (tileState) {
                        // Results are kept only if no newer request replaced this one while
                        // rendering. The requested tiles then become the completed set, and a new
                        // queue takes their place.
                        if ((tileState.mRequestedPageNumber == requestedPageNumber)
                                && (tileState.mRequestedTileScale == requestedTileScale) 
                                && requestedRenderViewport.contains(tileState.mRequestedRenderViewport)
                                ) {
                            if (tileState.mTiles.size() > 0) {
                                
                                for (Tile cell : tileState.mTiles) {
                                    if (cell.getRect() == null || tileState.mRequestedRenderViewport == null
                                            || !Rect.intersects(tileState.mRequestedRenderViewport, cell.getRect())) {
                                        continue;
                                    } else {
                                        cell.mBitmap = createTile(cell, renderBmp, tileState.mRequestedRenderViewport,
                                                renderWidth, renderHeight);
                                        if (cell.mBitmap != null) {
                                            ++numTilesRendered;
                                        }
                                    }
                                }
                                tileState.mCompletedTileScale = requestedTileScale;
                                tileState.mCompletedPageNumber = requestedPageNumber;
                                tileState.mCompletedRenderViewport = new Rect(requestedRenderViewport);
                                tileState.mCompletedTiles = tileState.mTiles;
                                tileState.mTiles = new ConcurrentLinkedQueue<Tile>();
                            }
                        }
                    }

                } else {
                    /* Rendering failed: clear mRequestedTileScale so the slice gets requested again. */
                    synchronized (tileState) {
                        // Zeroing the scale makes the next updateTiles call request this slice
                        // again. The counter is raised so onPostExecute treats the attempt like
                        // rendered output.
                        tileState.mRequestedTileScale = 0.0f;
                        ++numTilesRendered;
                    }
                }

                // Tiles hold their own crops, so the full slice is released here.
                renderBmp.recycle();

                return numTilesRendered;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // While a scroll or fling animation is mid-run, a successful render does not force a
            // redraw; other cases invalidate.
            Animation animation = getAnimation();
            if (result > 0 && animation != null &&
                    (animation instanceof ScrollAnimation || animation instanceof FlingAnimation)
                    && animation.hasStarted() && !animation.hasEnded()) {
                return;
            }
            invalidate();
        }

        /**
         * Allocates a slice bitmap from the viewport's left and top to its right and bottom,
         * clipped to the page. Example: viewport x 512 to 2048 on a 1200-wide page is 688 wide.
         * RGB_565 has no alpha and uses two bytes per pixel. Returns null for empty sizes or a
         * failed allocation.
         */
        private Bitmap createViewPortBitmap(Rect renderViewPort, int pageWidth, int pageHeigth) {

            Bitmap bitmap = null;

            int width = (renderViewPort.right <= pageWidth ? renderViewPort.right : pageWidth);
            int height = (renderViewPort.bottom <= pageHeigth ? renderViewPort.bottom : pageHeigth);

            if ((width - renderViewPort.left > 0) && (height - renderViewPort.top > 0)) {

                try {
                    bitmap = Bitmap.createBitmap(width - renderViewPort.left, height - renderViewPort.top,
                            Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return bitmap;
        }

        /**
         * Fills the slice white and has the document render it with the background colour. If the
         * slice starts at the origin and covers the page within 100 units, it also saves a PNG
         * named by pixel width in a per-page cache folder, never overwriting an existing file.
         * Returns the render result.
         */
        private boolean renderViewPortBitmap(TileState tileState, Bitmap renderBmp, Rect renderViewPort,
                float renderScale, int pageNumber) {
            boolean result;
            
            if (tileState.mDoc == null || tileState.mDoc.isReleased()) {
                return false;
            }

            File outFile = getPdfCacheDir();

            try {
                final Canvas canvas = new Canvas(renderBmp);
                canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
                

                result = tileState.mDoc.renderPageSliceToBitmapWithBackground(renderBmp, 
                        pageNumber, 
                        renderViewPort.left, 
                        renderViewPort.top, 
                        renderBmp.getWidth(), 
                        renderBmp.getHeight(), 
                        renderScale, 
                        renderScale,
                        mBackgroundColor);
                
                if (outFile == null || !result) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                renderBmp.recycle();
                return false;
            }

            try {
                // Only slices starting at the page origin can hold the whole page. Example: a
                // 1200x1600 render at scale 2 is 600x800 units, which matches a 600x800 page.
                if (renderViewPort.left == 0 && renderViewPort.top == 0) {
                    final int renderScaledHeight =(int) (renderBmp.getHeight() / renderScale);
                    final int renderScaledWidth = (int) (renderBmp.getWidth() / renderScale);

                    // Cache the bitmap only when it covers the whole page
                    if (Math.abs(tileState.mDoc.getPageHeight(pageNumber) - renderScaledHeight) <= 100 && 
                            Math.abs(tileState.mDoc.getPageWidth(pageNumber) - renderScaledWidth) <= 100) {
                        File pageFolder = new File(outFile, pageNumber + File.separator);
                        pageFolder.mkdirs();
                        
                        File bitmapFile = new File(pageFolder, "w" + renderBmp.getWidth() + ".png");
                        
                        
                        if (!bitmapFile.exists()) {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(bitmapFile);
                                renderBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            
            return result;
        }

        /**
         * Crops one cell out of the slice. Cells past the page edge are trimmed, for example a
         * cell at 1024 on a 1200-wide page becomes 176 wide. The crop offset is relative to the
         * slice origin, and null is returned when the cell is not fully inside the slice or the
         * crop fails.
         */
        private Bitmap createTile(Tile cell, Bitmap renderBmp, Rect renderViewPort, int renderWidth, int renderHeight) {
            Bitmap bitmap = null;
            if (renderViewPort == null || cell.getRect() == null) {
                return null;
            }
            int width = (cell.getRect().right < renderWidth ? cell.getRect().width() : renderWidth
                    - cell.getRect().left);
            int height = (cell.getRect().bottom < renderHeight ? cell.getRect().height() : renderHeight
                    - cell.getRect().top);
            if (((cell.getRect().left - renderViewPort.left) + width) <= renderBmp.getWidth()
                    && ((cell.getRect().top - renderViewPort.top) + height) <= renderBmp.getHeight()
                    && cell.getRect().left >= renderViewPort.left
                    && cell.getRect().top >= renderViewPort.top) {

                try {
                    bitmap = Bitmap.createBitmap(renderBmp, cell.getRect().left - renderViewPort.left, cell.getRect().top
                            - renderViewPort.top, width, height);
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return bitmap;
        }
    }
}
