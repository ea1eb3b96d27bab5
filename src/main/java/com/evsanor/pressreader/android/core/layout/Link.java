/*
 * A page link with a type, a target and its hit rectangles. Loader wires SAX listeners onto a link
 * element: the start creates a link, each rect child's text is parsed and added, and the end
 * appends the link to the collected list.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Link
{
	private String mType;
	private String mTarget;
	private final List<LayoutRect> mRects = new ArrayList<LayoutRect>();

	private Link()
	{
	}

	public String getType()
	{
		return mType;
	}

	public String getTarget()
	{
		return mTarget;
	}

	public List<LayoutRect> getRects()
	{
		return mRects;
	}

	public static class Loader
	{
		/**
		 * Stays null until the first link ends, so getLinks returns null rather than an empty list
		 * when none were parsed.
		 */
		private List<Link> mLinks = null;
		/**
		 * Link under construction, shared by all three listeners and replaced at each link start.
		 */
		private Link mLink;

		public Loader(Element linkElement)
		{
			linkElement.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes atts)
				{
					mLink = new Link();
					mLink.mType = atts.getValue("type");
					mLink.mTarget = atts.getValue("target");
				}
			});
			Element rectElement = linkElement.getChild("rect");
			rectElement.setEndTextElementListener(new EndTextElementListener()
			{

				@Override
				public void end(String body)
				{
					LayoutRect rect = LayoutRect.create(body);
					// Malformed rect text is skipped without error.
					if (rect != null)
					{
						mLink.mRects.add(rect);
					}
				}
			});
			linkElement.setEndElementListener(new EndElementListener()
			{
				@Override
				public void end()
				{
					if (mLinks == null)
					{
						mLinks = new ArrayList<Link>();
					}
					mLinks.add(mLink);
				}

			});
		}
		
		public void reset()
		{
			// Dropping the reference rather than clearing leaves lists already returned to callers
			// intact.
			mLinks = null;
		}
		

		public List<Link> getLinks()
		{
			return mLinks;
		}
	}
}
