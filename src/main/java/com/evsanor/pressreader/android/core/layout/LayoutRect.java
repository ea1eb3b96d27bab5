/*
 * Integer rectangle given as x, y, width and height. It is parsed from strings or truncated from a
 * RectF, and is converted to Android Rect or scaled RectF for hit testing and drawing.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.graphics.RectF;

public class LayoutRect
{
	public int x, y, width, height;

	private LayoutRect(String in)
	{
		// Needs at least four space-separated integers; extra parts are ignored.
		String[] data = in.split(" ");
		init(data[0], data[1], data[2], data[3]);
	}

	public LayoutRect(String x, String y, String width, String height)
	{
		init(x, y, width, height);
	}
	
	public LayoutRect(RectF rect)
	{
		// Casts truncate toward zero, e.g. 2.7 becomes 2.
		this.x = (int)rect.left;
		this.y = (int)rect.top;
		this.width = (int)rect.width();
		this.height = (int)rect.height();
	}

	private void init(String x, String y, String width, String height)
	{
		this.x = Integer.parseInt(x);
		this.y = Integer.parseInt(y);
		this.width = Integer.parseInt(width);
		this.height = Integer.parseInt(height);
	}
	
	
	
	public int getSize()
	{
		return this.width * this.height;
	}

	/**
	 * Turns null, short or non-numeric input into null instead of an exception.
	 */
	public static LayoutRect create(String in)
	{
		LayoutRect rect = null;

		try
		{
			rect = new LayoutRect(in);
		}
		catch (Exception e)
		{
		}
		return rect;
	}
	
	public Rect getRect()
	{
		// Rect takes right and bottom edges, so the sizes are added to the origin.
		return new Rect(x, y, x + width, y + height);
	}
	
	public RectF getRectF(float scale)
	{		
		return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
	}
	
	public boolean contains(int x, int y)
	{
		// Edges are inclusive: x=10 with width 5 contains 10 through 15.
		return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height; 
	}

}
