/*
 * Parses a page's word-index XML into WordHighlight entries and answers case-insensitive searches
 * over them, caching the last result. A missing file yields an empty list. Parse or I/O errors are
 * printed, and the list keeps whatever words were read before the failure.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Rect;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class WordHighlightList extends ArrayList<WordHighlight> {

	private static final long serialVersionUID = 1L;

	private List<WordHighlight> listFounded;
	
	private String foundedText;
	
	@Override
	public void clear()
	{
		// The cached search result is dropped with the words so a stale result is never returned.
		listFounded = null;
		foundedText = null;
		super.clear();
	}

	public WordHighlightList(File indexPage)
	{
		if (indexPage.exists())
        {
	        try
	        {
	            final BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(indexPage));
	            try {
	        	        	
	        	RootElement root = new RootElement("words");
	        	root.getChild("word").setStartElementListener(new StartElementListener()
				{
					@Override
					public void start(Attributes attributes)
					{
						add(new WordHighlight(attributes.getValue("text")));
					}
				});
	        	
	        	root.getChild("word").getChild("rect").setStartElementListener(new StartElementListener()
				{					
					@Override
					public void start(Attributes attributes)
					{
						// Rects attach to the most recently started word, so a rect element
						// outside a word element would have no word to attach to.
						WordHighlight w = get(size()-1);
						
						int x = Integer.parseInt(attributes.getValue("x"));
						int y = Integer.parseInt(attributes.getValue("y"));
						int w2 = Integer.parseInt(attributes.getValue("w"));
						int h = Integer.parseInt(attributes.getValue("h"));
							
						// The XML gives origin and size, while Rect takes edges: x 10, w 40 gives
						// a right edge of 50.
						w.addRectList(new Rect(x,y,x+w2,y+h));
						
					}
				});
	        		
				Xml.parse(bufferedInputStream, Xml.Encoding.UTF_8, root.getContentHandler() );			
	            } finally {
	            	bufferedInputStream.close();
	            }
			}
	        catch(Throwable e)
	        {
	        	e.printStackTrace();
	        }
        }
	}

	public List<WordHighlight> findMatched(String text)
	{
		// An empty query returns a fresh empty list and leaves the cache untouched.
		if ( TextUtils.isEmpty(text) )			
			return new ArrayList<WordHighlight>();
		
		// A repeat of the last query, ignoring case, returns the cached list itself rather than a
		// copy.
		if ( listFounded != null && foundedText != null && foundedText.equalsIgnoreCase(text)  )
			return listFounded;
		
		foundedText = text;
		listFounded = new ArrayList<WordHighlight>();		
		
		for ( WordHighlight w : this )
		{
			if ( w.matched(text) )
				listFounded.add(w);
		}
		return listFounded;
	}	
}
