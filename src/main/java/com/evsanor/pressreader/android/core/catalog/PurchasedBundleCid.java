/*
 * Records the purchase status of one title cid within a bundle, plus an optional title, a product
 * name and an issue date range kept as unparsed strings. Static helpers search lists of these
 * records, or of cid/date pairs, by id.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PurchasedBundleCid {

    private String mCid;
    private PurchasedBundleCidStatus mStatus;
    private String mTitle;
    private String mIssueStartDate;
    private String mIssueEndDate;
    private String mProductName;

    /**
     * The status string must match a constant name exactly, for example "Active". Any other value
     * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
     */
    public PurchasedBundleCid(String cid, String status) {
        mCid = cid;
        mStatus = PurchasedBundleCidStatus.valueOf(status);
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;

    }

    public PurchasedBundleCidStatus getStatus() {
        return mStatus;
    }

    /**
     * Only Active counts; Canceled, PaymentDeclined, Finished and Unknown all return false.
     */
    public boolean isActive() {
        return PurchasedBundleCidStatus.Active == mStatus;
    }

    public void setStatus(PurchasedBundleCidStatus status) {
        mStatus = status;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIssueStartDate() {
        return mIssueStartDate;
    }

    public String getIssueEndDate() {
        return mIssueEndDate;
    }


    /**
     * Both dates are set together as raw strings, with no parsing or ordering check.
     */
    public void setIssueDates(String issueStartDate, String issueEndDate) {
        mIssueStartDate = issueStartDate;
        mIssueEndDate = issueEndDate;
    }

    public void setProductName(String mProductName) {
        this.mProductName = mProductName;
    }

    public String getProductName() {
        return this.mProductName;
    }


    /**
     * Collects every record whose cid matches, across all lists in the map and in HashMap
     * iteration order, which is unspecified. A cid bought in two bundles yields two entries, and
     * no match yields an empty list.
     */
    public static ArrayList<PurchasedBundleCid> findBundles(
            HashMap<String, ArrayList<PurchasedBundleCid>> allPurchasedItems,
            String mTitleCid) {
        ArrayList<PurchasedBundleCid> purchasedBundles = new ArrayList<PurchasedBundleCid>();

        for (ArrayList<PurchasedBundleCid> bundleCids : allPurchasedItems.values()) {
            for (PurchasedBundleCid bundleCid : bundleCids) {
                if (mTitleCid.equals(bundleCid.getCid())) {
                    purchasedBundles.add(bundleCid);
                }
            }
        }

        return purchasedBundles;
    }

    /**
     * Linear scan that returns the first record with the given cid, or null.
     */
    public static PurchasedBundleCid find(List<PurchasedBundleCid> bundleStatuses, String cid) {
        for (PurchasedBundleCid bundleStatus : bundleStatuses) {
            if (bundleStatus.getCid().equals(cid)) {
                return bundleStatus;
            }
        }

        return null;
    }

    public static boolean contains(List<PurchasedBundleCid> bundleStatuses, String cid) {
        return find(bundleStatuses, cid) != null;
    }

    /**
     * The same search over pairs, matching on the first element only; the date is not compared.
     */
    public static Pair<String, Date> find(ArrayList<Pair<String, Date>> pairs, String id) {
        for (Pair<String, Date> pair : pairs) {
            if (pair.first.equals(id))
                return pair;
        }

        return null;
    }

    public static boolean contains(ArrayList<Pair<String, Date>> pairs, String id) {
        return find(pairs, id) != null;
    }


    enum PurchasedBundleCidStatus {
        Unknown,
        Active,
        Canceled,
        PaymentDeclined,
        Finished
    }

}
