/*
 * Links an article to a page of its issue by 1-based page number, with an optional hit rect.
 * getPage converts that number to an index into the issue's 0-based page list, so page 1 maps to
 * index 0.
 */
package com.evsanor.pressreader.android.core.layout;

public class CrossPageLink
{
    private final int mPageNumber;
    private LayoutRect mRect;
    private final Article mArticle;
    
    public CrossPageLink(Article article, int pageNumber)
    {
        mArticle = article;
        mPageNumber = pageNumber;
    }
    
    public void setRect(LayoutRect rect)
    {
        mRect = rect;
    }
    
    public int getPageNumber()
    {
        return mPageNumber;
    }
    
    public LayoutRect getRect()
    {
        return mRect;
    }
    
    public Page getPage()
    {
        return mArticle == null ? null : mArticle.getIssue().getPages().get(mPageNumber - 1);
    }
}
