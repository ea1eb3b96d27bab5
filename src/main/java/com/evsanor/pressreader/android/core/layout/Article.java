/*
 * Models one article region of a laid-out issue page: its text blocks, layout rects, images,
 * cross-article and cross-page links, vote counts and comment counts. Instances are created only
 * by the nested Loader, either from android.sax callbacks over layout XML or from a JSON object.
 * XML-loaded articles read their text lazily from the issue's layout zip, while JSON-loaded ones
 * carry their lines in memory. Continuation chains built from CrossArticleLink are resolved
 * through the Issue, so text and images can be gathered across linked articles. Previous/next
 * navigation walks the pages of the library item's layout.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Article
{
    
    /**
     * Position of this article in its page's article list. It comes from the Loader counter in XML
     * order, or from "Idx" in JSON, and getPrevArticle/getNextArticle index the page list with it.
     */
    private int mIdx;
    private Issue mIssue;
    private Page mPage;
    private String mRegionId;
    /**
     * Stays null for a JSON article that has neither id key; getArticleId calls toString on it, so
     * it must be set first.
     */
    private UUID mArticleId;
    private TextBlock mTitle, mSubtitle, mCopyright, mByline, mSubsection, mAnnotation;
    private final List<LayoutRect> mRects = new ArrayList<LayoutRect>();
    /**
     * Set only by the JSON loader; when non-null, getTextLines() returns this same list instance
     * instead of reading the zip.
     */
    private List<String> mTextLines;

    /**
     * Zip entry name of the article text, taken from the "file" attribute; null or empty means the
     * article contributes no text.
     */
    private String mTextFileName;
    private CrossArticleLink mArticleLinkFrom, mArticleLinkTo;
    private CrossPageLink mPageLinkTo;
    private List<Image> mImages = new ArrayList<Image>();
    /**
     * Stays 0 when the XML attribute is missing or unparseable; in JSON mode optDouble yields NaN
     * when "Rate" is absent.
     */
    private double mRate;

    private int mVoteLikeCount;
    private int mVoteHateCount;
    private int mVoteUser;

    private int mCommentsCount;
    private String mLongArticleId;

    /**
     * Private so that only Loader can build articles.
     */
    private Article() { }

    public int getIdx()
    {
        return mIdx;
    }

    public Issue getIssue()
    {
        return mIssue;
    }
    
    public Page getPage()
    {
        return mPage;
    }
    
    public String getArticleId()
    {
        return mArticleId.toString();
    }

    public UUID getArticleUID()
    {
        return mArticleId;
    }

    public String getRegionId()
    {
        return mRegionId;
    }

    public TextBlock getTitle()
    {
        return mTitle;
    }

    public TextBlock getSubtitle()
    {
        return mSubtitle;
    }
    
    public TextBlock getCopyright()
    {
        return mCopyright;
    }
    
    public TextBlock getByline()
    {
        return mByline;
    }

    public TextBlock getSubsection()
    {
        return mSubsection;
    }

    public TextBlock getAnnotation()
    {
        return mAnnotation;
    }

    public CrossArticleLink getArticleLinkFrom()
    {
        return mArticleLinkFrom;
    }
    
    public CrossArticleLink getArticleLinkTo()
    {
        return mArticleLinkTo;
    }
    
    public CrossPageLink getPageLinkTo()
    {
            return mPageLinkTo;
    }
    
    /**
     * Defaults to following linked articles and leaving soft hyphens out.
     */
    public List<String> getTextLines() throws IOException
    {
    	return mTextLines == null ? getTextLines(true, false) : mTextLines;
    }

    public double getRate()
    {
        return mRate;
    }

    /**
     * Opens the issue's layout file only for this call and closes it in finally even if reading
     * throws; a failure while closing is swallowed so it cannot replace the result or the original
     * exception.
     */
    public List<String> getTextLines(boolean followLinkedArticles, boolean substituteHiphens) throws IOException
    {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(mIssue.getLayoutFile());
            return getTextLines(zipFile, followLinkedArticles, substituteHiphens);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Does not close the given zip. Reads each article of the chain in reading order, skipping
     * those without a text entry. Each entry is read whole, optionally hyphen-marked, then split
     * into lines with blank ones dropped, so the lines of all chained articles end up in one flat
     * list.
     */
    public List<String> getTextLines(ZipFile zipFile, boolean followLinkedArticles, boolean substituteHiphens) throws IOException
    {

        List<String> list = new ArrayList<String>();
        List<Article> articleList = buildLinkedArticlesList(followLinkedArticles);

        for (Article article : articleList) {
            if (article.mTextFileName == null || article.mTextFileName.length() == 0) {
                continue;
            }

            String articleText;

            // get text
            ZipEntry entry = zipFile.getEntry(article.mTextFileName);
            articleText = FileUtil.readStream(zipFile.getInputStream(entry)).toString();

            if (substituteHiphens) {
                DataInputStream dis = null;
                try {

                    // The companion ".h" entry lists hyphenation points as 2-byte offsets into the
                    // text; count is size/2, so an odd trailing byte is ignored.
                    entry = zipFile.getEntry(article.mTextFileName + ".h");
                    // Without a ".h" entry the text is left unchanged.
                    if (entry != null) {
                        dis = new DataInputStream(new BufferedInputStream(zipFile.getInputStream(entry)));
                        int count = (int) (entry.getSize() / 2);
                        StringBuilder sb = new StringBuilder();
                        int nPos = 0;
                        for (int i = 0; i < count; i++) {
                            // readShort is big-endian, so reversing the bytes reads little-endian
                            // data, and the mask makes it unsigned (0..65535). For example, bytes
                            // 0x05 0x01 give 0x0501, reversed to 0x0105 = 261.
                            int pos = Short.reverseBytes(dis.readShort()) & 0xffff;
                            // Offsets below the previous one or past the text end are skipped
                            // rather than making substring throw. An offset equal to the previous
                            // one passes and adds one more soft hyphen at the same spot.
                            if (pos < nPos || pos > articleText.length()) {
                                continue;
                            }

                            // Inserts U+00AD (soft hyphen) at each offset. For example,
                            // "information" with offsets 2 and 5 becomes "in", SHY, "for", SHY,
                            // then the tail "mation".
                            sb.append(articleText.substring(nPos, pos)).append('\u00ad');
                            nPos = pos;
                        }
                        // Appends the text after the last offset; nothing is added when the last
                        // offset equals the length.
                        if (nPos < articleText.length()) {
                            sb.append(articleText.substring(nPos));
                        }
                        articleText = sb.toString();
                    }

                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e) {}
                    }
                }
            }

            BufferedReader reader = null;
            try {
                // readLine splits on \n, \r or \r\n and drops the terminators.
                reader = new BufferedReader(new StringReader(articleText));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Whitespace-only lines are dropped, but kept lines are stored untrimmed.
                    if (!TextUtils.isEmpty(line.trim())) {
                        list.add(line);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        return list;
    }

    public List<LayoutRect> getRects()
    {
        return mRects;
    }

    
    public List<Image> getImages()
    {
    	return getImages(true);
    }
    /**
     * Collects images from the whole chain in reading order. It returns null rather than an empty
     * list when no article has images, which is why getImageByRegionId checks for null.
     */
    public List<Image> getImages(boolean followLinkedArticles)
    {
        List<Image> imagesList = new ArrayList<Image>();
        List<Article> linkedArticlesList = buildLinkedArticlesList(followLinkedArticles);
        for (Article article : linkedArticlesList)
        {
            // An article whose image list is null (no image element was parsed) or empty
            // contributes nothing.
            if (article.mImages == null || article != null && article.mImages.size() == 0)
            {
                continue;
            }
            
            for (Image img : article.mImages)
            {
                imagesList.add(img);
            }
        }
        if (imagesList.size() == 0) 
        {
        	imagesList = null;
        }
        return imagesList;
    }

    /**
     * With following on, predecessors reached through from-links are prepended so the head comes
     * first, then successors reached through to-links are appended. For example, with A→B→C,
     * calling this on B gives [A], [B], then [A, B, C]. A link that does not resolve ends that
     * walk.
     */
    public List<Article> buildLinkedArticlesList(boolean followLinkedArticles)
    {
        List<Article> articleList = new ArrayList<Article>();
        articleList.add(this);
        
        if (followLinkedArticles)
        {
	        // find linked articles
	        Article article = this;
	        while (article.mArticleLinkFrom != null)
	        {
	            article = article.mArticleLinkFrom.getArticle();
	            // contains compares by identity because Article does not override equals; stopping
	            // on a revisit keeps cyclic links from looping forever.
	            if (article == null || articleList.contains(article))
	            {
	                break;
	            }
	            articleList.add(0, article);
	        }
	        article = this;
	        while (article.mArticleLinkTo != null)
	        {
	            article = article.mArticleLinkTo.getArticle();
	            if (article == null || articleList.contains(article))
	            {
	                break;
	            }
	            articleList.add(article);
	        }
        }
        return articleList;
    }

    public int getVoteUser() {
        return mVoteUser;
    }

    public int getVoteLikeCount() {
        return mVoteLikeCount;
    }

    public int getVoteHateCount() {
        return mVoteHateCount;
    }

    /**
     * Replaces all three vote values together with no checking.
     */
    public void updateVoteData(int vote, int likesCOunt, int hateCount) {
        mVoteUser = vote;
        mVoteLikeCount = likesCOunt;
        mVoteHateCount = hateCount;
    }

    /**
     * Returns the previous article on this page by index. If this is the first article on its
     * page, it scans earlier pages for the last article of the nearest page that has any. Page
     * numbers are 1-based and the pages list is 0-based, so page N sits at index N-1 and the page
     * before it at N-2. For example, idx 0 on page 3 checks index 1, then index 0. The result is
     * null if nothing is found or the layout is null.
     */
    public Article getPrevArticle()
    {
        Article prevArticle = null;
        int prevIndex = getIdx() - 1;
        if (prevIndex < 0)
        {
            int pageNumber = getPage().getNumber() - 2;
            // Pages are taken from the library item's layout, not from mIssue directly.
            Issue layout = getIssue().getMyLibraryItem().getLayout();
            if (layout != null)
            {
                while (pageNumber >= 0)
                {
                    Page page = layout.getPages().get(pageNumber);
                    if (page.getArticles() != null && page.getArticles().size() > 0)
                    {
                        prevArticle = page.getArticles().get(page.getArticles().size() - 1);
                        break;
                    }
                    --pageNumber;
                }
            }
        }
        else
        {
            prevArticle = getPage().getArticles().get(prevIndex);
        }
        return prevArticle;
    }

    /**
     * Returns the next article on this page by index; otherwise it scans forward for the first
     * article of the next page that has any. Because page numbers are 1-based, starting at index
     * getNumber() means starting at the following page. For example, the last article on page 3 of
     * 5 checks indexes 3 and 4. The scan is bounded by the library item's page count, and the
     * result is null if nothing is found or the layout is null.
     */
    public Article getNextArticle()
    {
        Article nextArticle = null;
        int nextIndex = getIdx() + 1;
        if (nextIndex >= getPage().getArticles().size())
        {
            int pageNumber = getPage().getNumber();
            MyLibraryItem myLibraryItem = getIssue().getMyLibraryItem();
            Issue layout = myLibraryItem.getLayout();
            if (layout != null)
            {
                while (pageNumber < myLibraryItem.getPagesCount())
                {
                    Page page = layout.getPages().get(pageNumber);
                    if (page.getArticles() != null && page.getArticles().size() > 0)
                    {
                        nextArticle = page.getArticles().get(0);
                        break;
                    }
                    ++pageNumber;
                }
                if (pageNumber >= myLibraryItem.getPagesCount())
                {
                    nextArticle = null;
                }
            }
        }
        else
        {
            nextArticle = getPage().getArticles().get(nextIndex);
        }
        return nextArticle;
    }

    /**
     * Region id of the chain's head article; an unlinked article returns its own id.
     */
    public String getBaseRegionId()
    {
        List<Article> articleList = buildLinkedArticlesList(true);
        return articleList.get(0).getRegionId();
    }

    public int getCommentsCount()
    {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public void setLongArticleId(String longArticleId) {
        mLongArticleId = longArticleId;
    }

    public String getLongArticleId() {
        return mLongArticleId;
    }

	/**
	 * Searches images of the whole linked chain and returns the first one whose region UUID string
	 * equals regid. UUID.toString produces lowercase canonical form, so regid must match that
	 * form. regid must not be null, because equals is called on it.
	 */
	public Image getImageByRegionId(String regid) {
		List<Image> images = getImages();
		if (images == null) {
			return null;
		}
		for (Image img : images) {
			if (regid.equals(img.getRegionGuid().toString())) {
				return img;
			}
		}
		return null;
	}

    /**
     * In XML mode the constructor registers sax listeners once, and a single Loader then serves
     * every article element, with mArticle as the one being parsed. Callers set the page through
     * setPage before that page's articles are parsed, and call reset between pages to restart
     * numbering. In JSON mode the Loader builds exactly one article at once.
     */
    public static class Loader
    {
        /**
         * The article currently being parsed; child listeners write into it, so they rely on the
         * article element's start having fired first.
         */
        private Article mArticle;
        private List<Article> mArticles = null;
        /**
         * Next index to hand out; post-increment gives the first article after reset index 0.
         */
        private int mIdx = 0;
        /**
         * Page assigned to each article as it starts; only XML mode reads it.
         */
        private Page mPage;
        
        public Loader(final Issue issue, Element elmArticle)
        {
            // Child loaders gather text while an article is parsed, and the end listener takes
            // their results and resets them so the next article starts empty.
            final TextBlock.Loader title = new TextBlock.Loader(elmArticle.getChild("title"));
            final TextBlock.Loader subtitle = new TextBlock.Loader(elmArticle.getChild("subtitle"));
            final TextBlock.Loader copyright = new TextBlock.Loader(elmArticle.getChild("copyright"));
            final TextBlock.Loader byline = new TextBlock.Loader(elmArticle.getChild("byline"));
            final TextBlock.Loader subsection = new TextBlock.Loader(elmArticle.getChild("subsection"));
            final TextBlock.Loader annotation = new TextBlock.Loader(elmArticle.getChild("annotation"));
            // The image loader is told the current article at each start so that its images point
            // back to it.
            final Image.Loader images = new Image.Loader(elmArticle.getChild("image"));

            elmArticle.setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    mArticle = new Article();
                    mArticle.mIdx = mIdx++;
                    mArticle.mIssue = issue;
                    mArticle.mPage = mPage;
                    // A missing or malformed AID makes UUID.fromString throw, and the exception
                    // propagates out of the parse.
                    mArticle.mArticleId = UUID.fromString(attributes.getValue("AID"));
                    mArticle.mRegionId = attributes.getValue("region-id");
                    mArticle.mLongArticleId = attributes.getValue("article-key");
                    String articleRateStr = attributes.getValue("article-rate");
                    if(articleRateStr != null && articleRateStr.length() > 0)
                    {
                        try {
                            // The Canadian format uses '.' for decimals and ',' for grouping, so
                            // "1,234.5" gives 1234.5. parse reads the longest valid prefix, so
                            // "3.75x" gives 3.75. A failure is printed and leaves the rate at 0.
                            mArticle.mRate = NumberFormat.getInstance(Locale.CANADA).parse(articleRateStr).doubleValue();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    // The article is registered with the issue at start. Link targets are looked
                    // up by id only when CrossArticleLink.getArticle is called, so the order of
                    // articles in the file does not matter.
                    issue.addArticle(mArticle);
                    images.setArticle(mArticle);
                }
            });

            elmArticle.getChild("text").setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    mArticle.mTextFileName = attributes.getValue("file");
                }
            });

            elmArticle.getChild("rect").setEndTextElementListener(new EndTextElementListener()
            {
                public void end(String body)
                {
                    // Rect bodies for which create returns null are dropped.
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null)
                    {
                        mArticle.mRects.add(rect);
                    }
                }
            });

            Element elmToCrossLinkArticle = elmArticle.getChild("toCrossLinkArticle");
            elmToCrossLinkArticle.setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    // Stores the owning article and the target id; the target itself is looked up
                    // later through the issue.
                    mArticle.mArticleLinkTo = new CrossArticleLink(mArticle, UUID.fromString(attributes.getValue("AID")));
                }
            });
            elmToCrossLinkArticle.getChild("rect").setEndTextElementListener(new EndTextElementListener()
            {
                public void end(String body)
                {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null)
                    {
                        // Relies on the toCrossLinkArticle start having already created
                        // mArticleLinkTo.
                        mArticle.mArticleLinkTo.setRect(rect);
                    }
                }
            });

            Element elmFromCrossLinkArticle = elmArticle.getChild("fromCrossLinkArticle");
            elmFromCrossLinkArticle.setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    mArticle.mArticleLinkFrom = new CrossArticleLink(mArticle, UUID.fromString(attributes.getValue("AID")));
                }
            });
            elmFromCrossLinkArticle.getChild("rect").setEndTextElementListener(new EndTextElementListener()
            {
                public void end(String body)
                {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null)
                    {
                        mArticle.mArticleLinkFrom.setRect(rect);
                    }
                }
            });

            Element elmToCrossLinkPage = elmArticle.getChild("toCrossLinkPage");
            elmToCrossLinkPage.setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    // PageNo must be an integer string; otherwise Integer.parseInt throws
                    // NumberFormatException.
                    mArticle.mPageLinkTo = new CrossPageLink(mArticle, Integer.parseInt(attributes.getValue("PageNo")));
                }
            });

            elmToCrossLinkPage.getChild("rect").setEndTextElementListener(new EndTextElementListener()
            {
                public void end(String body)
                {
                    LayoutRect rect = LayoutRect.create(body);
                    if (rect != null)
                    {
                        mArticle.mPageLinkTo.setRect(rect);
                    }
                }
            });

            elmArticle.setEndElementListener(new EndElementListener()
            {
                public void end()
                {
                    mArticle.mTitle = title.getTextBlock();
                    title.reset();

                    mArticle.mSubtitle = subtitle.getTextBlock();
                    subtitle.reset();

                    mArticle.mCopyright = copyright.getTextBlock();
                    copyright.reset();

                    mArticle.mByline = byline.getTextBlock();
                    byline.reset();

                    mArticle.mSubsection = subsection.getTextBlock();
                    subsection.reset();

                    mArticle.mAnnotation = annotation.getTextBlock();
                    annotation.reset();

                    mArticle.mImages = images.getImages();
                    images.reset();

                    // The list is created lazily, so getArticles returns null until an article
                    // ends after a reset.
                    if (mArticles == null)
                    {
                        mArticles = new ArrayList<Article>();
                    }
                    // Guarantees a non-null title for XML articles; JSON articles may keep a null
                    // title.
                    if (mArticle.mTitle == null)
                    {
                        mArticle.mTitle = new TextBlock();
                    }
                    mArticles.add(mArticle);
                }
            });
        }
        
        /**
         * Builds one article immediately. Its text comes from the JSON, so mTextFileName stays
         * null and the zip-reading getTextLines overloads yield nothing for it.
         */
        public Loader(final JSONObject jsonArticle, final Issue issue, final Page page)
        {
            mArticle = new Article();
            // optString returns "" when "Id" is missing.
            mArticle.mRegionId = jsonArticle.optString("Id");
            // isNull is true for a missing key or a JSON null, so such optional fields stay null.
            if (!jsonArticle.isNull("Title"))
            {
                mArticle.mTitle = new TextBlock(jsonArticle.optString("Title"));
            }
            if (!jsonArticle.isNull("Byline"))
            {
                mArticle.mByline = new TextBlock(jsonArticle.optString("Byline"));
            }
            
            // "ArticleIdUUID" is preferred over "Uid"; if both are absent the id stays null.
            if (!jsonArticle.isNull("ArticleIdUUID"))
            {
                mArticle.mArticleId = UUID.fromString(jsonArticle.optString("ArticleIdUUID"));    
            }
            else if (!jsonArticle.isNull("Uid"))
            {
                mArticle.mArticleId = UUID.fromString(jsonArticle.optString("Uid"));
            }            
            
            mArticle.mIdx = jsonArticle.optInt("Idx");
            mArticle.mPage = page;
            mArticle.mIssue = issue;
            mArticle.mTextLines = new ArrayList<String>();
            // Without "fullText" the article gets one line from "Text" ("" if that is missing
            // too). Otherwise "fullText" is split on '\n'; split drops trailing empty strings but
            // keeps inner ones, so "a\n\nb\n" gives "a", "", "b".
            if (jsonArticle.isNull("fullText"))
            {
                mArticle.mTextLines.add(jsonArticle.optString("Text"));
            }
            else
            {
                mArticle.mTextLines.addAll(Arrays.asList(jsonArticle.optString("fullText").split("\n")));
            }
            if (!jsonArticle.isNull("Subtitle")) {
                mArticle.mSubtitle = new TextBlock(jsonArticle.optString("Subtitle"));
            }
            if (!jsonArticle.isNull("copyright")) {
                mArticle.mCopyright = new TextBlock(jsonArticle.optString("copyright"));
            }
            if (!jsonArticle.isNull("annotation")) {
                mArticle.mAnnotation = new TextBlock(jsonArticle.optString("annotation"));
            }
                                    
            mArticle.mRate = jsonArticle.optDouble("Rate");
            // A new Loader has no list yet, so this always produces a one-article list.
            if (mArticles == null)
            {
                mArticles = new ArrayList<Article>();
            }
            mArticles.add(mArticle);
        }
        
        /**
         * Sets the page given to articles started after this call.
         */
        public void setPage(Page page)
        {
            mPage = page;
        }
        
        /**
         * Clears the collected list and restarts index numbering at 0; the page is kept.
         */
        public void reset()
        {
            mArticles = null;
            mIdx = 0;
        }
        
        /**
         * Returns null if no article has been collected since construction or the last reset.
         */
        public List<Article> getArticles()
        {
            return mArticles;
        }
    }
}
