/*
 * One word from the page index, with the rectangles where it appears, used for search
 * highlighting. It measures text with a shared default Paint and scales the measured offsets by
 * the ratio between the first rect's width and the word's measured width, so query matches map to
 * sub-rectangles in page pixels.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class WordHighlight {
    
    private static final Paint paint = new Paint();
    
    private final List<Rect> rectList = new ArrayList<Rect>();
        
    private String text;

    private float originalScale;
        
    private List<RectF> rectCalculated;
    
    private String textCalculated;
    
    public WordHighlight(String _text)
    {
        // A null word becomes "", and the first letter is upper-cased.
        this.text = _text == null ? "" : _text;
        if ( this.text.length() > 0)
        {
	        if ( this.text.length() > 1 )
	        	this.text = this.text.substring(0, 1).toUpperCase() + this.text.substring(1);
	        else
	        	this.text = this.text.toUpperCase();
        }            
    }
    
    public void addRectList(Rect rect)
    {
        rectList.add(rect);
        
        if ( rectList.size() == 1 )
         prepare();           
    }
    
    private void prepare()
    {
        float originalWidth = paint.measureText(text);
        
        // Set once, from the first rect: a rect 60 wide for text measuring 30 gives a scale of 2
        // page pixels per paint unit.
        originalScale = rectList.get(0).width()/originalWidth;        
    }
    
    /**
     * True when any space-separated term of the query occurs case-insensitively inside the word.
     * Words without text or rects never match.
     */
    public boolean matched(String _text)
    {
        if ( text == null || text.length()==0 || rectList.isEmpty() )
            return false;
        
        String[] splitText = _text.toLowerCase().split(" ");
        for ( String t : splitText )
        {
            if ( text.toLowerCase().contains(t) )
                return true;
        }
        
        return false;
    }
    
    public List<RectF> getRectList(String _text)
    {
    	// Caches the rectangles for the last exact query string.
    	if ( this.rectCalculated != null && _text.equals(this.textCalculated) )
    		return this.rectCalculated;
    	
    	this.textCalculated = _text;
    	this.rectCalculated = new ArrayList<RectF>(); 
    	
		for ( String t : _text.split(" ") )
		{
			if ( t.length() == 0 )
				continue;
			float textWidth = paint.measureText(t);
			
			int index = 0;
			while ( true )
			{		
				// Advancing from index + 1 also finds overlapping hits; "an" in "Banana" matches
				// at 1 and 3.
				index = text.toLowerCase().indexOf(t.toLowerCase(), index);
				if ( index == -1 )
					break;
				
				// The width of the prefix before the hit, scaled, gives the left offset inside
				// each stored rect, and one RectF is produced per stored rect for every hit.
				float fLeft = paint.measureText( text, 0, index);
				
				for ( Rect r : rectList )
				{
					RectF rf = new RectF();				
					rf.left = r.left + originalScale * fLeft;
					rf.top = r.top;
					rf.bottom = r.bottom;
					rf.right = rf.left + originalScale * textWidth;
					
					this.rectCalculated.add(rf);
				}
				index++;
			}
		}
		
		return this.rectCalculated;
    }
}
