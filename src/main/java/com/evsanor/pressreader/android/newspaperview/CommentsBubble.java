/*
 * Draws a rounded badge showing an article's comment count, with a downward tail, above the right
 * end of the article's first headline rectangle. The fill colour depends on whether dislike votes
 * exceed like votes. draw rebuilds a cached bitmap through createBitmap when the scale changes or
 * no bitmap exists, then places it so the tail tip touches the headline's top-right corner. The
 * point hit test reads the cached bitmap's size, so it can only match after a draw has produced
 * one. The three paints are static and shared by all bubbles, and createBitmap resets the white
 * paint's text size on every rebuild.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;

/**
 * Comments bubble.
 *
 */
public class CommentsBubble implements PageDisplayActiveRegion {

    /**
     * Static paints shared by every bubble: white for the count text, plus the two bubble fill
     * colours; each is set up once from app resources when the class loads.
     */
    private static final Paint mPaint = new Paint();
    private static final Paint mLikeColor = new Paint();
    private static final Paint mHateColor;

    static {
    	mLikeColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_like));
    	mLikeColor.setAntiAlias(true);
    	mHateColor = new Paint();
    	mHateColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_hate));
    	mHateColor.setAntiAlias(true);
    	mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
    }

    /**
     * Copy of the headline's first rectangle in unscaled page coordinates; mCount is read once
     * here, so later vote or comment changes need a new bubble.
     */
    private final RectF mRect;
    private final int mCount;
    private final Article mArticle;

    /**
     * Cache state: mCached starts null and mCachedScale starts 0, so the first draw with a
     * non-zero count always builds the bitmap.
     */
    private Bitmap mCached;
    private float mCachedScale;
    private int mCachedCount;    

    public CommentsBubble(Article article) {
        mArticle = article;
        mCount = article.getCommentsCount();
        // comments bubble is attached to the headline of the article
        mRect = new RectF(article.getTitle().getRects().get(0).getRect());
    }

    @Override
    public void draw(Canvas canvas, float left, float top, float scale, boolean old) {
    	// With no comments nothing is drawn and no bitmap is built, so the point hit test keeps
    	// returning false.
    	if(mCount == 0)
    		return;
    	
        if (mCachedScale != scale || mCachedCount != mCount || mCached == null) {
            createBitmap(scale);
            if (mCached == null) {
                return;
            }
        }
        
        // Centres the bitmap horizontally on mRect.right scaled and puts its bottom edge on
        // mRect.top scaled; e.g. right 100, scale 2, width 30 gives x = left + 200 - 15 = left +
        // 185.
        canvas.drawBitmap(mCached, left + mRect.right * scale - mCached.getWidth() / 2, top + mRect.top * scale - mCached.getHeight(), null);
    }

    private void createBitmap(float scale) {
        final int PADDING = 4;
        final int MIN_TEXT_SIZE = 13;
        
        // Example: scale 1 and DPI 1.5 give pad 6, corner radius 6 (capped at 10) and tail
        // half-width 3; textSize never drops below 13 * DPI, so scale 0.5 still gives 19.5.
        final float pad = PADDING * scale * GlobalConfiguration.DPI;
        final float cornerRadius = Math.min(10, pad);
        final float cathetusSize = pad / 2;
        final float textSize = Math.max(MIN_TEXT_SIZE, MIN_TEXT_SIZE * scale) * GlobalConfiguration.DPI;
        final String commentsCount = String.valueOf(mCount);

        mPaint.setTextSize(textSize);
        Rect r = new Rect();
        mPaint.getTextBounds(commentsCount, 0, commentsCount.length(), r);
        // Bitmap size is the text bounds plus pad on each side, plus cathetusSize of extra height
        // for the tail.
        RectF rf = new RectF(0, 0, pad * 2 + r.width(), pad * 2 + r.height() + cathetusSize);

        // The old bitmap is released before the new allocation, so both never exist at once.
        if (mCached != null) {
            mCached.recycle();
            mCached = null;
        }

        // On OutOfMemoryError the cache stays null and the scale is not recorded, so draw skips
        // this frame and tries again on the next one.
        try {
            mCached = Bitmap.createBitmap((int) Math.ceil(rf.width()), (int) Math.ceil(rf.height()), Config.ARGB_8888);
            mCachedScale = scale;
            mCachedCount = mCount;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }
        
        Canvas c = new Canvas(mCached);

        Path p = new Path();
        // The body fills the bitmap minus a bottom strip of cathetusSize; the triangle below it
        // has its apex at bottom centre and a base 2 * cathetusSize wide on the body's lower edge.
        RectF bubbleRect = new RectF(0, 0, rf.width(), rf.height() - cathetusSize);
        p.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Direction.CCW);
        p.moveTo(rf.width() / 2, rf.height());
        p.lineTo(rf.width() / 2 - cathetusSize, rf.height() - cathetusSize);
        p.lineTo(rf.width() / 2 + cathetusSize, rf.height() - cathetusSize);
        p.lineTo(rf.width() / 2, rf.height());
        p.close();

        // Hate colour only when dislike votes are strictly greater; a tie uses the like colour.
        c.drawPath(p, mArticle.getVoteHateCount() > mArticle.getVoteLikeCount() ? mHateColor : mLikeColor);
        c.drawText(commentsCount, rf.width() / 2 - r.width() / 2, pad + r.height(), mPaint);
        
        c.save();
    }

    @Override
    public boolean intersects(RectF rectf, float scale) {
        // Overlap is tested against the scaled headline rectangle, not the bubble area; intersect
        // changes only this temporary copy.
        RectF scaledRect = new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);
        return scaledRect.intersect(rectf);
    }

    @Override
    public boolean intersects(float x, float y, float scale) {
        // Uses the same placement as draw but without the left/top offsets, so x and y must be in
        // scaled page space; edges themselves do not count.
        return mCached != null && x > mRect.right * scale - mCached.getWidth() / 2 && x < mRect.right * scale + mCached.getWidth() / 2 && y > mRect.top * scale - mCached.getHeight() && y < mRect.top * scale;
    }

    @Override
    public Object getActiveObject() {
        return mArticle;
    }

    @Override
    public RectF getRect() {
        return mRect;
    }

    @Override
    public boolean equals(Object o) {
        // Bubbles are equal when their headline rectangles are equal.
        return o instanceof CommentsBubble ? mRect.equals(((CommentsBubble) o).mRect) : false;
    }
}
