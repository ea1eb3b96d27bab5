/*
 * Links an article to another article of the same issue by id, with an optional hit rect. The
 * target is looked up in the owning article's issue on every getArticle call, so a link can exist
 * before its target has been parsed.
 */
package com.evsanor.pressreader.android.core.layout;

import java.util.UUID;

public class CrossArticleLink
{
    private final UUID mArticleId;
    private LayoutRect mRect;
    private final Article mArticle;

    public CrossArticleLink(Article article, UUID articleUid)
    {
        mArticle = article;
        mArticleId = articleUid;
    }
    
    public void setRect(LayoutRect rect)
    {
        mRect = rect;
    }
    
    public UUID getArticleUid()
    {
        return mArticleId;
    }
    
    public LayoutRect getRect()
    {
        return mRect;
    }

    public Article getArticle()
    {
        return mArticle == null ? null : mArticle.getIssue().getArticle(mArticleId);
    }
}
