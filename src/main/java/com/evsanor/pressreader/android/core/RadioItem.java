/*
 * Holds the audio edition of one newspaper issue. Load registers SAX listeners on an
 * HttpRequestHelper response for the get-newspaper-radio request, and sendRequest fills in the
 * issue limits, a page-image URL template, pages keyed by number, and sections that hold articles.
 * The listeners must be set before sendRequest, because these fields are written only while the
 * response is parsed. After parsing, sections without articles are dropped, and the saved playback
 * position and opened-article ids are read back through RadioItemDbAdapter; saveCurrentState
 * writes them back by updating or inserting a row.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;

import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.trx.RadioItemDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class RadioItem {
    
    public static class RadioPage {
        private final String mNumber;
        private final String mTitle;
        private final int mWidth;
        private final int mHeight;

        /**
         * Width and height go through Integer.parseInt, so a missing or non-numeric attribute
         * throws NumberFormatException while the response is parsed.
         */
        public RadioPage(Attributes attr) {
            mNumber = attr.getValue("page-number");
            mTitle = attr.getValue("page-name");
            mWidth = Integer.parseInt(attr.getValue("page-width"));
            mHeight = Integer.parseInt(attr.getValue("page-height"));
        }

        public String getNumber() {
            return mNumber;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

    }

    public static class Section {
        /**
         * Filled by the article listener in Load while this section is the most recently started
         * one.
         */
        private final List<RadioArticle> mArticles = new ArrayList<RadioItem.RadioArticle>();
        private final String mTitle;

        public Section(Attributes attr) {
            mTitle = attr.getValue("name");
        }

        public String getTitle() {
            return mTitle;
        }
    }

    public static class RadioArticle {
        private final String mId;
        private final String mKey;
        private final String mTitle;
        private final LayoutRect mLayout;
        private final String mAudioUrl;
        private final String mImageUrl;
        private Rect mPictureBounds;
        private int mVoteUser;
        private int mVoteLikeCount;
        private int mVoteHateCount;
        private final int mPage;
        private final String mRegionId;
        private final String mLongId;

        public RadioArticle(Attributes attr) {
            mId = attr.getValue("article-id");
            mLongId = attr.getValue("article-id-long");
            mKey = attr.getValue("article-key");
            mTitle = attr.getValue("title");
            mLayout = new LayoutRect(attr.getValue("article-x"),
                    attr.getValue("article-y"),
                    attr.getValue("article-width"),
                    attr.getValue("article-height"));
            mAudioUrl = attr.getValue("article-audio-url");
            mImageUrl = attr.getValue("picture-url");

            // Bounds exist only when both picture width and height are present; otherwise
            // getImageBounds returns null.
            if (attr.getValue("picture-width") != null && attr.getValue("picture-height") != null)
                mPictureBounds = new Rect(0, 0, Integer.parseInt(attr.getValue("picture-width")),
                        Integer.parseInt(attr.getValue("picture-height")));

            // The vote counts and the page number are required numeric attributes; parseInt throws
            // on a missing one.
            mVoteUser = Integer.parseInt(attr.getValue("user-vote"));
            mVoteLikeCount = Integer.parseInt(attr.getValue("like-it-votes"));
            mVoteHateCount = Integer.parseInt(attr.getValue("hate-it-votes"));
            mPage = Integer.parseInt(attr.getValue("page-number"));
            // Reads the same article-id-long attribute as mLongId, so getRegionId and getLongId
            // return equal values.
            mRegionId = attr.getValue("article-id-long");
        }

        public String getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public LayoutRect getLayout() {
            return mLayout;
        }

        public String getAudioUrl() {
            return mAudioUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }
        
        public Rect getImageBounds() {
            return mPictureBounds;
        }

        public int getPage() {
            return mPage;
        }

        public int getVoteUser() {
            return mVoteUser;
        }
        
        public void updateVoteData(int voteUser, int voteLikeCount, int voteHateCount) {
            mVoteUser = voteUser;
            mVoteLikeCount = voteLikeCount;
            mVoteHateCount = voteHateCount;
        }

        public int getVoteLikeCount() {
            return mVoteLikeCount;
        }

        public int getVoteHateCount() {
            return mVoteHateCount;
        }

        public String getRegionId() {
            return mRegionId;
        }
        
        public String getLongId() {
            return mLongId;
        }
        
        public String getKey() {
            return mKey;
        }
    }

    private int mFreePlayDuration;
    private int mFreeArticles;
    private boolean mVoteDisabled;
    private String mBasePageImageUrl;
    private final List<Section> mSections = new ArrayList<Section>();
    private final SparseArray<RadioPage> mPages = new SparseArray<RadioItem.RadioPage>();
    private String mIssueId;
    /**
     * The playback position and the opened-article ids are public and mutable; Load restores them
     * from the database row for this item.
     */
    public int mCurrentArticle = 0;
    public int mCurrentSection = 0;
    public final List<String> mLicenseOpenedArticles = new ArrayList<String>();

    /**
     * Instances are created only through Load.
     */
    private RadioItem() {

    }
    
    /**
     * True when the issue sets a positive free-articles count; zero or a negative value gives
     * false.
     */
    public boolean isLimited() {
        return mFreeArticles > 0;
    }

    public int getFreePlayDuration() {
        return mFreePlayDuration;
    }

    public int getFreeArticlesCount() {
        return mFreeArticles;
    }

    public boolean isVoteDisabled() {
        return mVoteDisabled;
    }

    /**
     * Throws IndexOutOfBoundsException on a bad index, unlike getArticle, which returns null.
     */
    public Section getSection(int sectionIndex) {
        return mSections.get(sectionIndex);
    }

    public RadioArticle getArticle(int sectionIndex, int articleIndex) {
        RadioArticle el = null;
        // An out-of-range section or article index is logged and yields null instead of an
        // exception.
        try {
            el = mSections.get(sectionIndex).mArticles.get(articleIndex);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return el;
    }

    /**
     * Pages are keyed by their parsed page-number attribute; an unknown number gives null.
     */
    public RadioPage getPage(Integer pageNumber) {
        return mPages.get(pageNumber);
    }

    public int getSectionsCount() {
        // Returns the index of the last section, not the count: three sections give 2, so loops
        // over it must use <=.
        return mSections.size() - 1;
    }

    public int getArticlesCount(int sectionIndex) {
        // Follows the same convention as getSectionsCount: a section with four articles gives 3.
        return (mSections.get(sectionIndex).mArticles.size() - 1);
    }

    public String getPageImageUrl(int height, int pageNumber) {
        // The template from Load holds two %s slots, height first and then page number; for height
        // 800 and page 3 the tail becomes &height=800&page=3.
        return String.format(mBasePageImageUrl, height, pageNumber);
    }

    public String getIssueId() {
        return mIssueId;
    }

    public static RadioItem Load(final String cid, Date issueDate) {
        final RadioItem item = new RadioItem();
        
        // The issue id joins the cid and the date as yyyyMMdd in a US locale, with no separator;
        // the request body formats the date as yyyy-MM-dd instead.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String date = dateFormat.format(issueDate);
        item.mIssueId = cid + date;
        
        final HttpRequestHelper request = new HttpRequestHelper("get-newspaper-radio");
        request.setRequestBody(String.format("<cid>%s</cid><issueDate>%s</issueDate>", cid, DateFormat.format("yyyy-MM-dd", issueDate)));

        Element element = request.getResponseElement().getChild("issue");
        element.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // free-play-duration and free-articles must be numeric; vote-disabled counts as
                // true only for the exact string "1".
                item.mFreePlayDuration = Integer.parseInt(attributes.getValue("free-play-duration"));
                item.mFreeArticles = Integer.parseInt(attributes.getValue("free-articles"));
                item.mVoteDisabled = "1".equals(attributes.getValue("vote-disabled"));
            }
        });

        element = request.getResponseElement().getChild("page-image-url");
        element.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each % in the server URL is doubled before the two placeholders are appended, so
                // String.format in getPageImageUrl turns it back into a single % and fills only
                // the placeholders.
                item.mBasePageImageUrl = body.replace("%", "%%") + "&height=%s&page=%s";
            }
        });

        element = request.getResponseElement().getChild("pages").getChild("page");
        element.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                item.mPages.put(Integer.parseInt(attributes.getValue("page-number")), new RadioPage(attributes));
            };
        });

        // Holds the most recently started section, so article elements can be attached to it and
        // empty sections can be detected.
        final NDWrapper<Section> section = new NDWrapper<RadioItem.Section>();

        element = request.getResponseElement().getChild("sections").getChild("section");
        element.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // When a new section starts and the previous one got no articles, that previous
                // section is the last in the list and is removed; for example, sections A with two
                // articles, B with none, and C with one leave A and C.
                if (section.value != null && section.value.mArticles.size() == 0) {
                    item.mSections.remove(item.mSections.size() - 1);
                }

                section.value = new Section(attributes);
                item.mSections.add(section.value);
            }
        });

        element = element.getChild("articles").getChild("article");
        element.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // Article elements are nested inside a section element, so a section has already
                // started and section.value is set.
                section.value.mArticles.add(new RadioArticle(attributes));
            }
        });

        try {
            // Any exception from sendRequest makes Load return null, and the partly filled item is
            // discarded.
            request.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The section listener prunes only the previous section, so the last one is checked here
        // after parsing ends.
        if (section.value != null && section.value.mArticles.size() == 0) {
            item.mSections.remove(item.mSections.size() - 1);
        }

        // An issue with no section that holds articles yields null.
        if (item.mSections.size() == 0) {
            return null;
        } else {
            Cursor cursor = RadioItemDbAdapter.getData(Service.getActive(), item);
            
            if (cursor != null) {
                // Every row is read, so when there are several rows the last one's values win.
                while (cursor.moveToNext()) {
                    item.mCurrentArticle = cursor.getInt(cursor.getColumnIndex("current_article"));
                    item.mCurrentSection = cursor.getInt(cursor.getColumnIndex("current_section"));
                    String openedArticlesList = cursor.getString(cursor.getColumnIndex("opened_articles"));
                    // The stored list is bracketed text: "[12, 34]" loses its first and last
                    // characters to become "12, 34", then is split on commas and trimmed to 12 and
                    // 34; a value of two characters or fewer, such as "[]", adds nothing.
                    if (!TextUtils.isEmpty(openedArticlesList) && openedArticlesList.length() > 2) {
                        openedArticlesList = openedArticlesList.substring(1, openedArticlesList.length() - 1);
                        for (String articleId : openedArticlesList.split(",")) {
                            item.mLicenseOpenedArticles.add(articleId.trim());
                        }
                    }
                }
                
                cursor.close();
                // The cursor and the database are closed only when a cursor was returned.
                DatabaseHelper.closeDatabase();
            }
            
            return item;
        }

    }

    public void saveCurrentState() {
        // Looks up this item's row first, then updates it when the row exists or inserts one
        // otherwise; a null cursor skips the save.
        Cursor cursor = RadioItemDbAdapter.getData(Service.getActive(), this);
        
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                RadioItemDbAdapter.update(Service.getActive(), this);
            } else {
                RadioItemDbAdapter.insert(Service.getActive(), this);
            }
            
            cursor.close();
            DatabaseHelper.closeDatabase();
        }
    }

}
