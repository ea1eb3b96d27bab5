package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;

public interface PageDisplayView {
	
	/**
	 * Builds the comment bubble regions for the shown pages.
	 */
	public void addCommentBubbles();

	/**
	 * Builds the highlight regions for the shown pages.
	 */
	public void addHighlights();
	
	public BasePageDisplay[] getPageDisplay();
	
	/**
	 * Returns newspaper page display view width (View in application)
	 */
	public int getPageViewWidth();
	
	/**
	 * Returns newspaper page display view width (View in application) 
	 * Aware with current scale, border size changes
	 */
	public int getPageViewWidth(float scale);
	
	/**
	 * Returns newspaper page display view height (View in application) 
	 * Aware with current scale, border size changes
	 */
	public int getPageViewHeight(float scale);

	
	/**
	 * Returns the shift to the center of horizontal scroll for 100% scale
	 */
	public int getCenterDx();
	
	/**
	 * Returns the shift to the center of horizontal scroll for provided scale
	 */
	public int getCenterDx(float scale);
	
	/**
	 * Returns minimal allowed scale
	 */
	public float getMinScale();
	
	/**
	 * Returns default scale depending if show active item
	 */
	public float getDefaultScale(boolean showActive);
	
	/**
	 * Says whether the given scale counts as zoomed in.
	 */
	public boolean isInZoomMode(float scale);
	
	/**
	 * Frees the bitmaps and resources held by the pages; the view is not drawn again after this.
	 */
	public void recycle();
	
    /**
     * This is the actual rendering routine
     *
     * @param canvas a canvas to render on
     * @param dx     horizontal requested scroll position
     * @param dy     vertical requested scroll position
     * @param scale  scale on the canvas (or zoom factor)
     */
	public void onDraw(Canvas canvas, float dx, float dy, float scale, boolean animation);
	
	/**
	 * Works out the scales again, for example after the view size changes.
	 */
	public void recalculateScale();
}
