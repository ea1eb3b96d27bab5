/*
 * Holds a piece of text with its layout rectangles, filled by a SAX loader that starts a fresh
 * block on each element start. The loader then sets the text from a text child and appends each
 * parseable rect child.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TextBlock
{
	private String mText;
	
	private final List<LayoutRect> mRects = new ArrayList<LayoutRect>();
	
	public TextBlock() 
	{}
	
	public TextBlock( String text )
	{
		mText = text;
	}

	public String getText()
	{
		return mText;
	}

	public List<LayoutRect> getRects()
	{
		return mRects;
	}
	
	private boolean isEmpty()
	{
		// A block counts as empty only when it has neither text nor rects.
		return TextUtils.isEmpty(mText) && mRects.size() == 0;
	}
	
	public static class Loader
	{
		private TextBlock mTextBlock;
		
		public Loader(Element element)
		{
			element.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					// The text and rect listeners write into this block, so they depend on this
					// start event having fired first.
					mTextBlock = new TextBlock();
				}
			});

			element.getChild("text").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String text)
				{
					mTextBlock.mText = text;
				}
			});
			
			element.getChild("rect").setEndTextElementListener(new EndTextElementListener()
			{
				@Override
				public void end(String rect)
				{
					LayoutRect layoutRect = LayoutRect.create(rect);
					// Rect strings that LayoutRect.create cannot parse come back null and are
					// dropped.
					if (null != layoutRect)
						mTextBlock.mRects.add(layoutRect);
				}
			});
		}
		
		public void reset()
		{
			mTextBlock = null;
		}
		
		public TextBlock getTextBlock()
		{
			// Returns null both before any element starts and when the parsed block is empty.
			return null != mTextBlock && !mTextBlock.isEmpty() ? mTextBlock : null;
		}
	}
}
