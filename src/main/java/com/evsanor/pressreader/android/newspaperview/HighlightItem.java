/*
 * Paints one highlight over a region of a page: a rounded fill for links, a nine-patch shadow for
 * articles and search hits, or a highlight drawn by the media content object itself. Regions are
 * kept in unscaled page coordinates. The offset draw scales and shifts them into a new RectF,
 * passes that to the rect-based draw, and outlines it in gray when the item is active. The
 * rect-based draw changes the rect it receives and clamps it near the canvas edges before drawing.
 * Hit and overlap tests use the scaled rect without offsets.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.MediaContent;

public class HighlightItem implements PageDisplayActiveRegion {

	/**
	 * These constants choose the rendering path in draw; any value other than link, media or
	 * search is drawn as an article.
	 */
	public final static int TYPE_ARTICLE = 0;
	public final static int TYPE_LINK = 1;
	public final static int TYPE_SEARCH = 2;
	public final static int TYPE_MEDIA_CONTENT = 3;
	
	private static final Paint mPaintLink = new Paint();
	/**
	 * Filled from each nine-patch's own padding in the static block, then reused to grow highlight
	 * bounds.
	 */
	private static final Rect mTitleDrawablePadding = new Rect();
	private static final Rect mSearchHighlightePadding = new Rect();
	private static final NinePatchDrawable mTitleDrawable;
	private static final NinePatchDrawable mSearchHighlight;
	
	static {
		mPaintLink.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_link));
		mTitleDrawable = (NinePatchDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.shadow);
		mTitleDrawable.getPadding(mTitleDrawablePadding);
		
		mSearchHighlight = (NinePatchDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.shadow_search);
		mSearchHighlight.getPadding(mSearchHighlightePadding);
	}
	
	private RectF mRect;
	private final int mType;// 0 - title drawable, 1 - link
	private Object mActiveObject;
	
	/**
	 * activeObject must be a MediaContent for TYPE_MEDIA_CONTENT, since draw casts it.
	 */
	public HighlightItem(RectF rect, int type, Object activeObject) {
		this.mRect = rect;
		this.mType = type;
		this.mActiveObject = activeObject;
	}
	
	/**
	 * Leaves mRect and mActiveObject null; only the rect-based draw avoids reading mRect.
	 */
	public HighlightItem(int type) {
		this.mType = type;
	}
	
	@Override
	public RectF getRect() {
		return mRect;
	}

	@Override
	public void draw(Canvas canvas, float offsetX, float offsetY, float scale, boolean isActive) {
		// A fresh rect keeps the clamping in the rect-based draw from changing mRect; e.g. left
		// 50, scale 2, offsetX 10 gives 110.
		RectF rectf = new RectF(mRect.left * scale + offsetX, mRect.top * scale + offsetY, mRect.right * scale + offsetX, mRect.bottom * scale + offsetY);
		
		draw(canvas, rectf, scale);
		
		if (isActive) {
			// A 3-pixel gray stroke around the scaled region, drawn on top of the highlight.
			Paint activePaint = new Paint();
			activePaint.setColor(Color.GRAY);
			activePaint.setStyle(Style.STROKE);
			activePaint.setStrokeWidth(3.0f);
			canvas.drawRect(rectf, activePaint);
		}
	}
	
	public void draw(Canvas canvas, RectF rect, float scale) {
		if (mType == TYPE_LINK) {
			// Link edges may reach at most 3 * scale past the canvas; e.g. scale 2 gives 6, so
			// left -40 becomes -6, keeping the rounded corners just off screen.
			float stack = scale * 3;
			if (rect.left < -stack) {
				rect.left = -stack;
			}
			if (rect.top < -stack) {
				rect.top = -stack;
			}
			if (rect.right > canvas.getWidth() + stack) {
				rect.right = canvas.getWidth() + stack;
			}
			if (rect.bottom > canvas.getHeight() + stack) {
				rect.bottom = canvas.getHeight() + stack;
			}
			
			if (rect.width() <= 0 || rect.height() <= 0)
				return; // avoid worthless bounds

			canvas.drawRoundRect(rect, scale * 3, scale * 3, mPaintLink);
		} else if (mType == TYPE_MEDIA_CONTENT) {
			((MediaContent) mActiveObject).drawHighlight(canvas, null, scale, rect, mSearchHighlightePadding);
		} else {
			NinePatchDrawable drawable;
			Rect drawablePadding;
			switch (mType) {
				case TYPE_SEARCH:
					drawable = mSearchHighlight;
					drawablePadding = mSearchHighlightePadding;
					break;
				case TYPE_ARTICLE:
				default:
					drawable = mTitleDrawable;
					drawablePadding = mSearchHighlightePadding;
					break;
			}

			// Grows the rect by the drawable's padding so the nine-patch content area covers the
			// region and the shadow falls outside it.
			rect.left -= drawablePadding.left;
			rect.right += drawablePadding.right;
			rect.top -= drawablePadding.top;
			rect.bottom += drawablePadding.bottom;
			
			// Each edge may go past the canvas by at most its padding; e.g. left padding 8 turns a
			// left edge of -50 into -8.
			if (rect.left < -drawablePadding.left) {
				rect.left = -drawablePadding.left;
			}
			if (rect.top < -drawablePadding.top) {
				rect.top = -drawablePadding.top;
			}
			if (rect.right > canvas.getWidth() + drawablePadding.right) {
				rect.right = canvas.getWidth() + drawablePadding.right;
			}
			if (rect.bottom > canvas.getHeight() + drawablePadding.bottom) {
				rect.bottom = canvas.getHeight() + drawablePadding.bottom;
			}
			
			if (rect.width() <= 0 || rect.height() <= 0)
				return; // avoid worthless bounds

			// Bounds are truncated to whole pixels.
			drawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
			drawable.draw(canvas);
		}
	}
	
	@Override
	public boolean intersects(RectF rect, float scale) {
		// Overlap is tested in scaled page space without offsets; intersect only changes this
		// temporary copy.
		RectF intersectRect = new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale);
		return intersectRect.intersect(rect);
	}

	@Override
	public boolean intersects(float x, float y, float scale) {
		float x1 = mRect.left * scale;
		float y1 = mRect.top * scale; 
		float x2 = mRect.right * scale;
		float y2 = mRect.bottom * scale; 
		// Strict comparisons, so a point on an edge is not a hit.
		if (x > x1 && x < x2 && y > y1 && y < y2) return true;
		return false;
	}

	@Override
	public Object getActiveObject() {
		return mActiveObject;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both use only the region rectangle.
		if (o instanceof HighlightItem) {
			return ((HighlightItem) o).mRect.equals(mRect);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return mRect.hashCode();
	}
}
