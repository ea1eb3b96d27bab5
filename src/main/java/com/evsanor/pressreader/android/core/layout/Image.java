/*
 * Represents an image region of an article: its region UUID, caption, byline and rect. Instances
 * are created only by the nested Loader, which registers sax listeners on an image element and
 * builds one Image per occurrence, tying it to the article last passed to setArticle. Page and
 * issue are reached through the owning article.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

public class Image
{

    private Article mArticle;
    private UUID mRegionGuid;
    private TextBlock mCaption, mByline;
    private LayoutRect mRect;

    private Image() { }

    public UUID getRegionGuid()
    {
        return mRegionGuid;
    }

    public TextBlock getCaption()
    {
        return mCaption;
    }

    public TextBlock getByline()
    {
        return mByline;
    }

    public LayoutRect getRect()
    {
        return mRect;
    }

    public Article getArticle()
    {
        return mArticle;
    }

    public Page getPage()
    {
        return mArticle.getPage();
    }

    public Issue getIssue()
    {
        return getPage().getIssue();
    }

    /**
     * The owner must call setArticle before an article's images start, and must take getImages and
     * then reset when the article ends, as Article.Loader does.
     */
    public static class Loader
    {
        private Image mImage;
        private List<Image> mImages = null;
        private final TextBlock.Loader mSrcCaption;
        private final TextBlock.Loader mSrcByline;
        private Article mSrcArticle;

        public Loader(Element elmImage)
        {
            mSrcCaption = new TextBlock.Loader(elmImage.getChild("caption"));
            mSrcByline = new TextBlock.Loader(elmImage.getChild("byline"));
            elmImage.setStartElementListener(new StartElementListener()
            {
                public void start(Attributes attributes)
                {
                    mImage = new Image();
                    // A missing or malformed regionguid makes UUID.fromString throw.
                    mImage.mRegionGuid = UUID.fromString(attributes.getValue("regionguid"));
                    mImage.mArticle = mSrcArticle;
                }
            });

            elmImage.getChild("rect").setEndTextElementListener(new EndTextElementListener()
            {
                public void end(String body)
                {
                    // Kept even when create returns null, so an image may have no rect.
                    mImage.mRect = LayoutRect.create(body);
                }
            });

            elmImage.setEndElementListener(new EndElementListener()
            {
                public void end()
                {
                    // The caption and byline loaders are shared by all images, so resetting them
                    // here keeps the next image from inheriting text.
                    mImage.mCaption = mSrcCaption.getTextBlock();
                    mSrcCaption.reset();
                    mImage.mByline = mSrcByline.getTextBlock();
                    mSrcByline.reset();

                    // Created lazily, so getImages returns null when no image has ended since the
                    // last reset.
                    if (mImages == null)
                    {
                        mImages = new ArrayList<Image>();
                    }
                    
                    mImages.add(mImage);
                }
            });
        }

        public void reset()
        {
            mImages = null;
        }
        public List<Image> getImages()
        {
            return mImages;
        }

        /**
         * Becomes the owner of every image started after this call.
         */
        public void setArticle(Article article)
        {
            mSrcArticle = article;
        }
    }
}
