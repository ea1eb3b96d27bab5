/*
 * Models one newspaper page: its number, name, section, size and zoom scales, plus the articles,
 * links and media regions laid out on it. Pages are built by one of three loaders: a database
 * cursor, SAX listeners on a license or layout XML, or a JSON object. Navigation and side checks
 * index the issue's page list as page number minus one and flip direction when the issue reads
 * right to left. Tap and scroll helpers work in page coordinates. A per-page word index is
 * unzipped lazily into a shared cache directory and parsed for search highlighting.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.view.View;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Page
{
    private static List<WordHighlight> mStubWordlist = new ArrayList<WordHighlight>();
	
	private Issue mIssue;
	
	private int mNumber;
	
	private String mName;
	
	private String mSection;
	
	private LayoutRect mRect;
	
	private int[] mZoomScales;
	
	private List<Article> mArticles;
	
	private List<Link> mLinks;
	
	private List<MediaContent> mMediaContent;
	
	public Issue getIssue()
	{
		return mIssue;
	}

	public int getNumber()
	{
		return mNumber;
	}

	public String getName()
	{
		return mName;
	}

	public String getSection()
	{
		return mSection;
	}

	public LayoutRect getRect()
	{
		return mRect;
	}

	public int[] getZoomScales()
	{
		return mZoomScales;
	}
	
	/**
	 * Joins the scales with commas, the same format loadFromDb and the loaders split back apart;
	 * {100,200} gives "100,200" and an empty array gives "".
	 */
	public String getZoomScalesString()
	{
		boolean firstScale = true;
		
		StringBuilder sb = new StringBuilder();
		for (int scale : mZoomScales)
		{
			if (firstScale)
				firstScale = false;
			else
				sb.append(',');

			sb.append(scale);
		}
		return sb.toString();
	}
	
	public List<Link> getLinks()
	{
		return mLinks;
	}
	
	public List<Article> getArticles()
	{
		return mArticles;
	}
	
	public List<MediaContent> getMediaContent()
	{
		return mMediaContent;
	}
	
	/**
	 * Relies on page N sitting at index N-1 of the issue's list, so get(mNumber) is the page
	 * numbered one higher. In right-to-left issues "next" walks toward lower numbers. Returns null
	 * at either end.
	 */
	public Page getNextPage()
	{
		Page page = null;
		if (mIssue.isRightToLeft())
		{
			if (mNumber > 1)
				page = mIssue.getPages().get(mNumber - 2);
		}
		else if (mNumber < mIssue.getPages().size())
			page = mIssue.getPages().get(mNumber);
		return page;
	}
	
	public Page getPrevPage()
	{
		Page page = null;
		if (mIssue.isRightToLeft())
		{
			if (mNumber < mIssue.getPages().size())
				page = mIssue.getPages().get(mNumber);
		}
		else if (mNumber > 1)
			page = mIssue.getPages().get(mNumber - 2);
		return page;
	}
	
	public boolean isFirstPage()
	{
		boolean isFirstPage = true;
		if (mIssue.isRightToLeft())
			isFirstPage = (mNumber == mIssue.getPages().size());
		else
			isFirstPage = (mNumber == 1);
		return isFirstPage;
	}
	
	/**
	 * Unlike isLastPage, with an odd page count in a left-to-right issue both of the final two
	 * numbers count; for 7 pages, pages 6 and 7 both return true.
	 */
	public boolean isLastPages()
	{	
		boolean result = true;
		if ((mIssue.getPages().size() % 2) == 0.0)
		{			
			if (mIssue.isRightToLeft())
				result = mNumber == 1;
			else
				result = mNumber == mIssue.getPages().size();
		}
		else
		{			
			if (mIssue.isRightToLeft())
				result = mNumber == 1;
			else
				result = mNumber == mIssue.getPages().size() || (mNumber + 1) == mIssue.getPages().size();			
		}
		return result;
	}
	
	public boolean isLastPage()
	{
		boolean result = true;
		if (mIssue.isRightToLeft())
			result = mNumber == 1;
		else
			result = mNumber == mIssue.getPages().size();
		return result;
	}

	public boolean isLeftPage()
	{
		return !isRightPage();
	}

	/**
	 * Left to right, page 1 and every odd page sit on the right (3 is right, 2 is left). Right to
	 * left, even pages other than 1 sit on the right.
	 */
	public boolean isRightPage()
	{
		boolean result = true;
		if (mIssue.isRightToLeft())
			result = ( mNumber != 1 ) && ((mNumber%2) == 0);
		else
			result = ( mNumber == 1 || (mNumber%2) != 0 );
		return result;
	}
	
	public void setAsCurrent()
	{
		mIssue.getMyLibraryItem().setCurrentPageNumber(mNumber);
	}
	
	/**
	 * Returns null when the issue or cursor is null, and an empty list when there are no rows. The
	 * finally block closes both the cursor and the shared database even if parsing throws.
	 */
	public static List<Page> loadFromDb(Issue issue)
	{
		List<Page> pages = null;

		if (null != issue)
		{
			Cursor cursor = PageDbAdapter.getPages(issue.getMyLibraryItem());
			if (null != cursor)
			{
				pages = new ArrayList<Page>();
				try
				{
					int idxPageNumber = cursor.getColumnIndex("page_number");
					int idxPageName = cursor.getColumnIndex("page_name");
					int idxSectionName = cursor.getColumnIndex("section_name");
					int idxWidth = cursor.getColumnIndex("width");
					int idxHeight = cursor.getColumnIndex("height");
					int idxZoomScales = cursor.getColumnIndex("zoom_scales");
					while (cursor.moveToNext())
					{
						Page page = new Page();
						page.mIssue = issue;
						page.mNumber = cursor.getInt(idxPageNumber);
						page.mName = cursor.getString(idxPageName);
						page.mSection = cursor.getString(idxSectionName);
						// LayoutRect.create takes an "x y w h" string, so the stored width and
						// height are wrapped with a zero origin.
						page.mRect = LayoutRect.create("0 0 " + cursor.getInt(idxWidth) + " " + cursor.getInt(idxHeight));
						
						// A blank or non-numeric entry makes parseInt throw, which escapes after
						// the finally block runs.
						String[] units = cursor.getString(idxZoomScales).split(",");
						page.mZoomScales = new int[units.length];
						for (int i = 0; i < units.length; i++)
							page.mZoomScales[i] = Integer.parseInt(units[i]);
						pages.add(page);
					}
				}
				finally
				{
					cursor.close();
					DatabaseHelper.closeDatabase();
				}
			}
		}		
		return pages;
	}

	/**
	 * The previous list is emptied in place before being replaced, so any caller still holding it
	 * sees it empty.
	 */
	public void setArticles(List<Article> listFiltered) {
		if (null != mArticles)
			mArticles.clear();
		mArticles = listFiltered;
	}

	public void setIssue(Issue issue) {
		this.mIssue = issue;
	}

	public void setNumber(int number) {
		this.mNumber = number;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setSection(String section) {
		this.mSection = section;
	}

	public void setRect(LayoutRect rect) {
		this.mRect = rect;
	}

	public void setZoomScales(int[] zoomScales) {
		this.mZoomScales = zoomScales;
	}

	/**
	 * Collects Page elements from the license XML and writes the whole batch to the database once
	 * the enclosing element ends. If no Page child appears, nothing is inserted and getPages stays
	 * null.
	 */
	public static class LoaderFromLicenseXml
	{
		private List<Page> mPages;
		
		public LoaderFromLicenseXml(final Issue issue, String uri, Element pages)
		{
			pages.setEndElementListener(new EndElementListener()
			{
				@Override
				public void end()
				{
					if (null != mPages)
						PageDbAdapter.insert(mPages);
				}
			});

			pages.getChild(uri, "Page").setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					if (null == mPages)
						mPages = new ArrayList<Page>();
					
					Page page = new Page();
					page.mIssue = issue;
					page.mNumber = Integer.parseInt(attributes.getValue("PageNumber"));
					page.mName = attributes.getValue("PageName");
					page.mSection = attributes.getValue("Section");
					page.mRect = LayoutRect.create("0 0 " + attributes.getValue("W") + " " + attributes.getValue("H"));
					
					String[] units = attributes.getValue("ZoomScales").split(",");
					page.mZoomScales = new int[units.length];
					for (int i = 0; i < units.length; i++)
						page.mZoomScales[i] = Integer.parseInt(units[i]);
					
					mPages.add(page);
				}
			});
		}
		
		public int getCount()
		{
			return mPages == null ? 0 : mPages.size();
		}
		
		public List<Page> getPages()
		{
			return mPages;
		}
	}

	/**
	 * Listeners for the child loaders are registered before this element's own listeners. The
	 * shared page field is valid only between a page's start and end events.
	 */
	public static class Loader
	{
		private List<Page> mPages = null;
		
		private Page page;
		
		public Loader(final Issue issue, Element element)
		{
			final Link.Loader links = new Link.Loader(element.getChild("link"));
			
			final NDWrapper<MediaContent.Loader> mediaRegions = new NDWrapper<MediaContent.Loader>();
			final NDWrapper<Boolean> mediaContentPresent = new NDWrapper<Boolean>();
			// The media-region child is optional: any exception while setting up its loader clears
			// the flag, and parsed pages then keep a null media list.
			try
			{				
				mediaRegions.value = new MediaContent.Loader(issue.getId(), issue.getLayoutFile(), element.getChild("mediaRegions").getChild("mediaRegion"));
				mediaContentPresent.value = true;
			}
			catch ( Exception e )
			{
			    mediaContentPresent.value = false;				
			}
			
			final Article.Loader articles = new Article.Loader(issue, element.getChild("article"));

			element.setStartElementListener(new StartElementListener()
			{
				@Override
				public void start(Attributes attributes)
				{
					page = new Page();
					page.mIssue = issue;
					page.mNumber = Integer.parseInt(attributes.getValue("number"));
					page.mName = attributes.getValue("name");
					page.mSection = attributes.getValue("section");
					page.mRect = LayoutRect.create(attributes.getValue("rect"));
					
					String[] units = attributes.getValue("zoom_scales").split(",");
					page.mZoomScales = new int[units.length];
					for (int i = 0; i < units.length; i++)
						page.mZoomScales[i] = Integer.parseInt(units[i]);
					
					// The article loader must know the current page before its own child events
					// fire.
					articles.setPage(page);
				}
			});

			element.setEndElementListener(new EndElementListener()
			{
				@Override
				public void end()
				{
					// Each child loader is reset after its results are taken so the next page
					// element starts with empty collections.
					page.mLinks = links.getLinks();
					links.reset();
					
					if ( mediaContentPresent.value )
					{						
						page.mMediaContent = mediaRegions.value.getContent();
						mediaRegions.value.reset();
					}
					
					page.mArticles = articles.getArticles();
					articles.reset();						
					
					if (null == mPages)
						mPages = new ArrayList<Page>();
					
					mPages.add(page);
				}
			});
		}
		
		/**
		 * Builds a single page immediately from JSON. Name, rect and zoom scales stay null, and a
		 * missing PageNumber or SectionName gives 0 or an empty string.
		 */
		public Loader(final JSONObject jpage, Issue issue)
		{
			page = new Page();
			page.mIssue = issue;
			page.mNumber = jpage.optInt("PageNumber");
			page.mSection = jpage.optString("SectionName");
			
			final Article.Loader articles = new Article.Loader(jpage, issue, page);
			
			articles.setPage(page);
			page.mArticles =  articles.getArticles();
			
			if (null == mPages)
				mPages = new ArrayList<Page>();
			mPages.add(page);
		}
		
		public void reset()
		{
			mPages = null;
		}
		
		public List<Page> getPages()
		{
			return mPages;
		}
	}
	
	/**
	 * Hit-tests in page coordinates, truncating the point to integers, and returns the first
	 * article with any rect containing it, or null.
	 */
	public Article getArticle(float x, float y)
	{
		if ( getArticles() != null )
		{
			for ( Article article : getArticles() )
			{
				List<LayoutRect> rectList = article.getRects();
				if ( rectList == null || rectList.isEmpty() )
					continue;
				
				for ( LayoutRect r : rectList )
				{
					if ( r.contains( (int)x, (int)y ) )
						return article;
				}				
			}			
		}
		
		return null;
	}	
	
	public PointF moveToArticle(PointF pointClicked)
	{
		return moveToArticle( null, pointClicked);
	}
	
	/**
	 * Returns the clicked point unchanged unless the article has at least one title rect.
	 * Otherwise it takes the top-most edge over the title and body rects, and the left-most edge
	 * (right-most when right to left), and returns a point just outside that corner.
	 */
	public PointF moveToArticle( Article article, PointF pointClicked)
	{
		PointF pt = pointClicked;
		
		if ( article == null && pointClicked != null )
			article = getArticle(pointClicked.x, pointClicked.y);
		
		if ( (article != null) && (article.getTitle() != null) &&
		     ( (article.getTitle().getRects() != null) && (!article.getTitle().getRects().isEmpty()) ) )
		{
			Rect rectTitle = article.getTitle().getRects().get(0).getRect();
			
			List<LayoutRect> rectList = new ArrayList<LayoutRect>(article.getTitle().getRects());
			if ( article.getRects() != null )
				rectList.addAll(article.getRects());
			
			for ( LayoutRect rs : rectList )
			{
				Rect r = rs.getRect();
				
				rectTitle.top = Math.min( rectTitle.top, r.top );
				
				if ( getIssue().isRightToLeft() )
					rectTitle.right = Math.max( rectTitle.right, r.right );

                else
                    rectTitle.left = Math.min( rectTitle.left, r.left );
			}
			
			pt = new PointF(pointClicked.x, pointClicked.y);
			
			if ( getIssue().isRightToLeft() )
			{
				// Right to left, the margin goes to the right of the block unless fewer than 70
				// units remain, in which case x snaps to the page width.
				if ( (getRect().width - rectTitle.right) >= 70  )
					pt.x = rectTitle.right + 10;
				else
					pt.x = getRect().width;	
			}
			else
			{
				// Keeps a 10-unit margin only when there is room for it: left 120 gives x 110,
				// left 20 snaps to 0. The vertical rule works the same way with a threshold of 30.
				if ( rectTitle.left >= 35 )
					pt.x = rectTitle.left - 10;
				else
					pt.x = 0;
			}
			
			if ( rectTitle.top >= 30 )
				pt.y = rectTitle.top - 10;
			else
				pt.y = 0;
		}
		
		return pt;
	}
	
	public LayoutRect getNearLayout(View parent, float scaleFactor, float startScrollX, float startScrollY)
	{		
		List<LayoutRect> rectList = new ArrayList<LayoutRect>();
		
		if ( getArticles() != null )
		{
			for ( Article article : getArticles() )
			{
				List<LayoutRect> list = article.getRects();
				if ( (list != null) && (!list.isEmpty()) )
					rectList.addAll(list);
			}
		}
		
		return getNearLayout(parent, rectList, scaleFactor, startScrollX, startScrollY);
	}
	
	/**
	 * The visible window in page coordinates spans startScroll plus view size divided by scale; a
	 * 1000-wide view at scale 2 scrolled to x 300 covers 300 to 800. Rects entirely outside it are
	 * skipped. Returns null if none remain.
	 */
	public LayoutRect getNearLayout(View parent, List<LayoutRect> rectList, float scaleFactor, float startScrollX, float startScrollY)
	{
		LayoutRect layoutNeared = null;
		
		for ( LayoutRect rect : rectList )
		{
			if ( ( rect.y + rect.height < startScrollY ) || 
					( rect.y > startScrollY + parent.getHeight()/scaleFactor) || 
					(rect.x + rect.width < startScrollX) || 
					(rect.x >= startScrollX + parent.getWidth()/scaleFactor) )
			   continue;
			
			if ( layoutNeared == null )
				layoutNeared = rect;
			
			else
			{			
				float cur, neared;
				
				if ( getIssue().isRightToLeft() )
				{
					// distance from the rect's right edge to the right edge of the visible area
					float endPageX = startScrollX + parent.getWidth()/scaleFactor;					
					cur = Math.abs(rect.x + rect.width - endPageX);
					neared = Math.abs(layoutNeared.x + layoutNeared.width - endPageX);					
				}
				else
				{
					// Left to right, the rect whose left edge is closest to the window's left edge
					// wins, and ties keep the earlier rect.
					cur = Math.abs(rect.x - startScrollX);
					neared = Math.abs(layoutNeared.x - startScrollX);
				}
				
				if ( cur < neared )
					layoutNeared = rect;
			}
		}
		
		return layoutNeared;
	}
	
    /**
     * True when both pages share a non-empty section name, or when they have the same number.
     */
    public boolean isSameSection(Page page)
    {
    	return (getSection() != null && getSection().length() != 0 && page.getSection().equals(getSection())) || 
               getNumber() == page.getNumber();
    }    
    
	private WordHighlightList wordList;

	public void clearWordList()
	{
		wordList = null;
	}
	
	public WordHighlightList getWordList()
	{
		return wordList;
	}
	
	/**
	 * Parses only once, until clearWordList drops the cache. If unpacking fails, the list is built
	 * from a missing file and stays empty.
	 */
	public void loadWorldList()
	{
		if ( wordList == null )
		{
			unpackIndexFile();
			wordList = new WordHighlightList(getIndexFile());
		}
	}
	
	public File getIndexFile()
	{
		// Names the per-page entry as issue id, "_p" and page number, the name looked up inside
		// the issue's index archive.
		return new File(getIndexUnpackDirectory(), String.format("%s_p%s.words.xml", getIssue().getId(), getNumber()));
	}
	
	/**
	 * Extracts only this page's entry, and only when the archive exists, is non-empty and the
	 * entry is not already on disk. Failures are printed and ignored.
	 */
	private void unpackIndexFile()
	{	
		File index = getIssue().getMyLibraryItem().getIndexFile();
		    
		if (index.exists() && index.length() != 0)
	    {
			File indexPage = getIndexFile();
			if (!indexPage.exists())
	        {
		        try
		        {
		            List<String> filesUnpack = new ArrayList<String>();
		            filesUnpack.add(indexPage.getName());
		            
		            FileUtil.unzip(getIssue().getMyLibraryItem().getIndexFile().getAbsolutePath(), indexPage.getParentFile()
		                    .getAbsolutePath(), filesUnpack);
		        }
		        catch (Throwable e)
		        {
		            e.printStackTrace();
		        }
	        }
	    }
	}
	
	
	public static File getIndexUnpackDirectory()
	{
		return DataStorageHelper.getCacheDir("temp/index_word_highlight" );
	}
	
	/**
	 * Deletes the whole shared cache directory, so extracted index files of every issue and page
	 * are removed.
	 */
	public static void clearIndex()
	{
		FileUtil.deleteDirectory(getIndexUnpackDirectory());
	}
}
