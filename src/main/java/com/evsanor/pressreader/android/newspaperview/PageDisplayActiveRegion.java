package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface PageDisplayActiveRegion {
	
	public void draw(Canvas canvas, float offsetX, float offsetY, float scale, boolean isActive);
	
	// location and size in normalized coordinates
	/**
	 * This rectangle is used to determine highlight neighbor items  
	 */
	public RectF getRect();
	
	/**
	 * True when the region, scaled to pixels, overlaps the given rectangle.
	 */
	public boolean intersects(RectF currentLocation, float scale);
	
	/**
	 * This method is used for hit testing
	 */
	public boolean intersects(float x, float y, float scale);
	
	/**
	 * Returns the object behind the region, such as an Article for comment bubbles.
	 */
	public Object getActiveObject();
}
