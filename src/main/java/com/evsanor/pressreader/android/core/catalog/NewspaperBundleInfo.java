/*
 * Holds one title entry of a bundle, read from XML attributes: its cid, price, whether it applies
 * to sections, whether it is excluded, and an issue date and weekday.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

import org.xml.sax.Attributes;

public class NewspaperBundleInfo extends AbstractEntity {

    private String mCid;
    private float mPrice;

    private boolean mApplyToSections;

    private boolean mIsExclude;

    private Date mIssueDate;
    private DaysOfWeek mIssueWeekDays;

    public NewspaperBundleInfo(Attributes attributes) {

        mCid = attributes.getValue("cid");
        // A price of 0.0f is passed as the default for a missing or unreadable attribute.
        mPrice = getFloatAttrValue(attributes.getValue("price"), 0.0f);

        mApplyToSections = getBoolAttrValue(attributes.getValue("apply-to-sections"));

        mIsExclude = getBoolAttrValue(attributes.getValue("is-exclude"));

        mIssueDate = getDateAttrValue(attributes.getValue("issue-date"));

        // valueOf needs the exact constant name, for example "Monday". A missing attribute (null)
        // or any other text, such as "monday", throws and maps to Empty.
        try {
            mIssueWeekDays = DaysOfWeek.valueOf(attributes.getValue("issue-weekdays"));
        } catch (Exception e) {
            mIssueWeekDays = DaysOfWeek.Empty;
        }
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public boolean isApplyToSections() {
        return mApplyToSections;
    }

    public void setApplyToSections(boolean applyToSections) {
        mApplyToSections = applyToSections;
    }

    public boolean isExclude() {
        return mIsExclude;
    }

    public void setIsExclude(boolean isExclude) {
        mIsExclude = isExclude;
    }

    public Date getIssueDate() {
        return mIssueDate;
    }

    public void setIssueDate(Date issueDate) {
        mIssueDate = issueDate;
    }

    public DaysOfWeek getIssueWeekDays() {
        return mIssueWeekDays;
    }

    public void setIssueWeekDays(DaysOfWeek issueWeekDays) {
        mIssueWeekDays = issueWeekDays;
    }

    /**
     * Names must match the XML text exactly for valueOf; Empty is the constructor's fallback.
     */
    public enum DaysOfWeek {
        Empty,
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        AllDays
    }
}
