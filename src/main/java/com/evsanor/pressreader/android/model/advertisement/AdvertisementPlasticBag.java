/*
 * Describes a plastic-bag advertisement read from a SAX element and decides which library items it
 * applies to. The constructor parses the date attribute with sDateFormat, and canBeApplied
 * rebuilds the issue-id prefix with sDateFormatIssue. setAdvertisementPlasticBag runs that test
 * against one item for every bag in a list and attaches each bag that matches.
 */
package com.evsanor.pressreader.android.model.advertisement;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.model.Extensions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class AdvertisementPlasticBag {
    /**
     * Both formats are static and shared by every instance. sDateFormat reads the incoming date
     * attribute, and sDateFormatIssue writes the compact form that issue ids start with.
     */
    public static DateFormat sDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    public static DateFormat sDateFormatIssue = new SimpleDateFormat("yyyyMMdd");
    /**
     * Set only when the date attribute is missing or starts with the sentinel below; mIssueDate
     * then stays null.
     */
    private boolean mApplyToAllDates;
    private String mCid;
    private Date mIssueDate;
    private String mUrl;
    private String mUnreadUrl;
    private String mAdviceUrl;

    public AdvertisementPlasticBag(Attributes attrs) {
        mCid = attrs.getValue("cid");
        try {
            String date = attrs.getValue("date");
            // A missing date, or one starting with this sentinel, makes the bag apply to every
            // issue of the cid instead of one date.
            if (date != null && !date.startsWith("1/1/0001")) {
                mIssueDate = sDateFormat.parse(date);
            } else {
                mApplyToAllDates = true;
            }
        } catch (ParseException e) {
            // An unparseable date falls back to the current time. The bag then matches only issues
            // whose id carries today's date.
            mIssueDate = new Date();
        }
        mUrl = attrs.getValue("url");
        mUnreadUrl = attrs.getValue("unreadUrl");
        mAdviceUrl = attrs.getValue("adviseUrl");
    }

    public String getCid() {
        return mCid;
    }

    public Date getIssueDate() {
        return mIssueDate;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUnreadUrl() {
        return mUnreadUrl;
    }

    public String getAdviceUrl() {
        return mAdviceUrl;
    }

    /**
     * Each isCustom*Bag test is true when its url attribute is present and not empty. The three
     * urls are independent of each other.
     */
    public boolean isCustomBag() {
        return !Extensions.isNullOrEmpty(mUrl);
    }

    public boolean isCustomAdviceBag() {
        return !Extensions.isNullOrEmpty(mAdviceUrl);
    }

    public boolean isCustomUnreadBag() {
        return !Extensions.isNullOrEmpty(mUnreadUrl);
    }

    public boolean isApplyToAllDates() {
        return mApplyToAllDates;
    }

    /**
     * Matches on the cid first. When the bag is not for all dates, the item's issue id must start
     * with the cid followed by the issue date as yyyyMMdd. The || short-circuits, so the null date
     * of an all-dates bag is never formatted.
     */
    public static boolean canBeApplied(AdvertisementPlasticBag plasticBag, MyLibraryItem item) {
        return plasticBag.getCid().equals(item.getCid()) &&
                (plasticBag.isApplyToAllDates()
                        || item.getIssueId().startsWith(plasticBag.getCid() + sDateFormatIssue.format(plasticBag.getIssueDate())));
    }

    /**
     * Every matching bag is attached in list order, so one item can receive several bags.
     */
    public static void setAdvertisementPlasticBag(List<AdvertisementPlasticBag> advertisementPlasticBags, MyLibraryItem item) {
        for (AdvertisementPlasticBag plasticBag : advertisementPlasticBags) {
            if (canBeApplied(plasticBag, item)) {
                item.attachAdvertisementPlasticBag(plasticBag);
            }
        }
    }
}
