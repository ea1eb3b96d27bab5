/*
 * Represents one issue: its metadata, its pages, and a UUID map of the articles registered through
 * addArticle. An issue is built in one of three ways. The first is from JSON. The second is from a
 * library item, where load parses the zipped layout.xml with android.sax, prunes articles with too
 * little text, and falls back to pages from the database when the file gave none. The third is
 * wrapped in a license-XML page loader. The right-to-left flag reverses the order of pages,
 * sections or articles in several accessors.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Issue
{
	/**
	 * Filled only by addArticle; containsArticles and getArticleCount read this map, so their
	 * counts can differ from the articles reachable through the pages.
	 */
	private final HashMap<UUID, Article> mArticlesUUIDMap = new HashMap<UUID, Article>();
	/**
	 * Built lazily and cached by getFlatArticles; it is never rebuilt, so later changes to pages
	 * or the RTL flag are not reflected.
	 */
	private List<Article> mArticles;
	private String mId;
	private String mTitle;
	private String mLanguageCode;
	private Date mDate;
	private int mVersion;
	private boolean mIsRightToLeft;
	private MyLibraryItem mMyLibraryItem;
	private List<Page> mPages;

	private static final String LAYOUT_XML_FILE_NAME = "layout.xml";
	
	private Issue()
	{
	}
	
	/**
	 * Seeds the metadata from the library item with version 0; loadFromFile may later overwrite
	 * all of these from the layout root's attributes.
	 */
	private Issue(MyLibraryItem item)
	{	
		mMyLibraryItem = item;
		mId = item.getIssueId();
		mTitle = item.getTitle();
		mLanguageCode = item.getLanguage();
		mDate = item.getIssueDate();
		mVersion = 0;
	}
	
	public static Issue create(JSONObject in)
	{
		Issue issue = new Issue();
		
		// The library item takes the whole object, while id and title come from the nested "Issue"
		// object and language and date from the top level.
		issue.mMyLibraryItem = new MyLibraryItem(in);
		JSONObject issueM = in.optJSONObject("Issue");
		
		// A missing "Id" gives an empty string.
		issue.mId = issueM.optString("Id");
		issue.mTitle = issueM.optString("Title");
		issue.mLanguageCode = in.optString("Language");
		// A missing "Date" falls back to 0 milliseconds, the epoch start.
		issue.mDate = new Date(in.optLong("Date", 0));
		
		
	    Page.Loader pageLoader  = new Page.Loader(in, issue);
		// Pages are never left null here: a loader yielding null gives an empty list.
		if (pageLoader.getPages() != null)
			issue.mPages = pageLoader.getPages();
			else issue.mPages = new ArrayList<Page>();

		
		return issue;		
		
	}
	
	public String getId()
	{
		return mId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getLanguageCode()
	{
		return mLanguageCode;
	}

	public Date getDate()
	{
		return mDate;
	}

	public int getVersion()
	{
		return mVersion;
	}

	public List<Page> getPages()
	{
		return getPages(false);
	}
	
	/**
	 * With correctOnRTL set on an RTL issue, a reversed copy is returned, e.g. [A,B,C] becomes
	 * [C,B,A]; otherwise the stored list itself is returned.
	 */
	public List<Page> getPages(boolean correctOnRTL)
	{
		if (correctOnRTL && mPages != null && !mPages.isEmpty() && isRightToLeft())
		{
			List<Page> pages = new ArrayList<Page>();
			for (int i = mPages.size() - 1; i >= 0; i--)
			    pages.add(mPages.get(i));
		
			return pages;
		}
		
		return mPages;
	}

	
	public boolean isRightToLeft()
	{
		return mIsRightToLeft;
	}
	
	public void setRightToLeft(boolean rtl)
	{
		mIsRightToLeft = rtl;
	}

	public Page getPage(int pageNum)
	{
		// Page numbers are 1-based: 1 maps to index 0, and 0, negatives or numbers past the count
		// give null.
		return pageNum <= mPages.size() && pageNum > 0
				? mPages.get(pageNum - 1)
				: null;
	}

	public File getLayoutFile()
	{
		return mMyLibraryItem.getLayoutFile();
	}

	public MyLibraryItem getMyLibraryItem()
	{
		return mMyLibraryItem;
	}

	
	public void addArticle(Article article)
	{
		mArticlesUUIDMap.put(article.getArticleUID(), article);
	}

	public Article getArticle(UUID uid)
	{
		return uid != null ? mArticlesUUIDMap.get(uid) : null;
	}

	/**
	 * Scans pages in stored order and returns the first match, skipping pages with no article
	 * list; a null or empty id returns null at once.
	 */
	public Article getArticleById(String id)
	{
		if (id == null || id.length() == 0)
			return null;
		
		for (Page page : getPages())
		{
			if (page.getArticles() != null)
				for (Article article : page.getArticles())
				{
					if (article.getArticleId().equals(id))
					{
						return article;
					}
				}
		}		
		return null;
	}
	
	/**
	 * Same scan as getArticleById, matching region ids instead.
	 */
	public Article getArticleByRegionId(String id)
	{
		if (id == null || id.length() == 0)
			return null;
		
		for (Page page : getPages())
		{
			if (page.getArticles() != null)
				for (Article article : page.getArticles())
				{
					if (article.getRegionId().equals(id))
					{
						return article;
					}
				}
		}
		
		return null;
	}
	
	public Article getArticleByLongId(String id)
	{
		if (!TextUtils.isEmpty(id))
		{
			for(Page p : getPages())
			{
				if (p.getArticles() != null)
				{
					for (Article a : p.getArticles())
					{
						// Calling equals on the argument lets articles with a null long id simply
						// not match.
						if (id.equals(a.getLongArticleId()))
							return a;
					}
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Load Issue instance from the layout file, falling back to the database.
	 *
	 * @param item The MyLibrary item which contains issue.
	 * @return An issue or null if no pages could be loaded.
	 */
	public static Issue load(MyLibraryItem item)
	{
		Issue issue = new Issue(item);

		// Only a layout that passes the consistency check is parsed, and only then are short
		// articles pruned.
		if (item.hasLayout() && item.checkLayoutFileConsistency())
		{
			issue.loadFromFile();
			issue.removeItemsWithEmptyTextLines();
		}
		
		// The database is used when no usable layout existed or parsing stopped before the root
		// end tag published the pages.
		if (issue.mPages == null)
			issue.mPages = item.loadPagesFromDb(issue);
			
		// If neither source yields pages, load returns null.
		if (issue.mPages == null)
			issue = null;
		
		return issue;
	}
	
	public static Page.LoaderFromLicenseXml getPagesLoaderFromLicenseXml(MyLibraryItem item, String cid, Element pages)
	{
		// The fresh issue is seeded from the item and handed to the loader rather than returned.
		Issue issue = new Issue(item);
		return new Page.LoaderFromLicenseXml(issue, cid, pages);
	}
	
	/**
	 * The root start listener fills the metadata. The page loader on "page" children collects the
	 * pages, and the root end listener publishes them into mPages. Any failure is printed and
	 * leaves mPages unchanged.
	 */
	private void loadFromFile()
	{
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		RootElement root = new RootElement("issue");
		final Page.Loader loader = new Page.Loader(this, root.getChild("page"));

		root.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes atts)
			{
				mId = atts.getValue("ID");
				// The id and title are written back to the library item only when it has none, so
				// its existing values are kept there.
				if (mMyLibraryItem.getIssueId() == null)
					mMyLibraryItem.setIssueId(mId);
				
				mTitle = atts.getValue("title");
				if (mMyLibraryItem.getTitle() == null)
					mMyLibraryItem.setTitle(mTitle);
				
				mLanguageCode = atts.getValue("language");
						
				try
				{
					// An unparseable date keeps the date taken from the library item.
					mDate = dateFormat.parse(atts.getValue("date"));
				}
				catch (ParseException e)
				{
				}
				// A non-numeric version throws, ending the parse in the outer catch with mPages
				// still unset.
				mVersion = Integer.parseInt(atts.getValue("version"));
			}
		});

		root.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				mPages = loader.getPages();
				loader.reset();
			}
		});

		ZipFile zf = null;
		InputStream is = null;
		try
		{
			zf = new ZipFile(mMyLibraryItem.getLayoutFile());
			is = zf.getInputStream(zf.getEntry(LAYOUT_XML_FILE_NAME));
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Stream and zip are closed separately with close errors ignored, so a failed stream
			// close still lets the zip close.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
			}

			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Keeps the first page of each run of equal section names plus every page with an empty or
	 * null section. Sections [News, News, Sport, "", Sport] keep pages 1, 3 and 4; page 5 matches
	 * the last name, which the empty page did not change. For RTL each kept page is prepended,
	 * reversing the result.
	 */
	public List<Page> getSections()
	{
		List<Page> sections = new LinkedList<Page>();
		String prevSection = "";
		for (Page page : getPages(false))
		{
			if (page.getSection() == null || page.getSection().length() == 0)
			{
				if (isRightToLeft())
				{
					sections.add(0,page);
				}
				else sections.add(page);
			}
			else if (!prevSection.equals(page.getSection()))
			{
				prevSection = page.getSection();
				if (isRightToLeft())
				{
					sections.add(0,page);
				}
				else sections.add(page);
			}
		}
		return sections;
	}

	public boolean containsArticles()
	{
		return !mArticlesUUIDMap.isEmpty();
	}

	public int getArticleCount()
	{
		return mArticlesUUIDMap.size();
	}
	
	/**
	 * For RTL each article is prepended, so the flat list comes out fully reversed.
	 */
	public List<Article> getFlatArticles()
	{
		if (mArticles == null)
		{
			mArticles = new ArrayList<Article>(getArticleCount());
			if (getPages() != null)
				for (Page p : getPages())
					if (p.getArticles() != null)
						for(Article a : p.getArticles())
						{
							if (mIsRightToLeft)
								mArticles.add(0,a);
							else
								mArticles.add(a);
						}
		}
		
		return mArticles;
	}
	/**
	 * Keeps an article only when the summed length of its non-empty text lines exceeds the
	 * configured minimum. With a minimum of 100 and lines of 60 and 50 characters, the total
	 * reaches 110 at the second line, so the article is kept. Articles with no lines or unreadable
	 * text are dropped. A page's list is replaced only if something was removed.
	 */
	public void removeItemsWithEmptyTextLines()
	{
		ZipFile zf = null;
		try
		{
			zf = new ZipFile(getLayoutFile());
	
			for (Page page : getPages())
			{
				List<Article> articles = page.getArticles();
				List<Article> newArticles = new ArrayList<Article>();
				
				if(articles == null || articles.isEmpty())
				{
					continue;
				}
				
				for (Article article : articles)
				{
					try
					{
						List<String> textLines = article.getTextLines(zf, true, false);
						int length = 0;
	
						for(String s : textLines)
						{
							if (!TextUtils.isEmpty(s))
								length += s.length();
							
							// The test is strict, so a total equal to the minimum drops the
							// article.
							if (length > GApp.sInstance.getAppConfiguration().getMinArticleLength())
							{
								newArticles.add(article);
								break;
							}
						}
						
					}
					catch (IOException e)
					{
						e.printStackTrace();						
					}
				}
				
				if (newArticles.size() != articles.size())
					page.setArticles(newArticles);
			}
		}
		catch (Throwable tr)
		{
			tr.printStackTrace();
		}
		finally
		{
			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public String getCid()
	{
		// Ids shorter than four characters throw StringIndexOutOfBoundsException.
		return mId.substring(0, 4);
	}

	/**
	 * Reads mPages directly and is true as soon as any page has a non-empty section.
	 */
	public boolean containsSmartInfo()
	{
		for (Page p : mPages)
		{
			if (!TextUtils.isEmpty(p.getSection()))
				return true;
		}
		return false;
	}

	public List<File> getIndexFileList()
	{
		List<File> result = new ArrayList<File>();
		// Gives one index file per page in stored order, ignoring RTL.
		for (Page p : getPages())
		{
			result.add(p.getIndexFile());			
		}
		
		return result;
	}

	public File getCacheDir()
	{
		return DataStorageHelper.getCacheDir("issue/" + getId());
	}
	
	public void clearWordList()
	{
		for (Page p : getPages())
			p.clearWordList();
	}
}
