/*
 * Represents a catalog product (bundle) that covers one or more newspapers, and loads it from
 * either of two sources. create builds a bundle from XML SAX attributes. The public static lookups
 * build bundles from database rows, and all of them go through the private cursor reader. That
 * reader also loads each bundle's newspaper id/title pairs from the newspaper-to-bundle link table
 * and expands an "all" marker into every newspaper cid of the active service. Purchase state,
 * order, the newspaper objects and per-newspaper bundle info are not filled by either builder and
 * are left to their setters.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.adapters.BundleAdapter;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

public class Bundle extends AbstractEntity {
    /**
     * Rows read from the database are decoded by ordinal, so adding or reordering constants
     * changes what existing product_type values mean. create matches the XML product-type text
     * against constant names, so renaming a constant breaks that match.
     */
    public enum BundleTypeEnum {
        Undefined,
        PrepaidIssueDates,
        PrepaidIssues,
        PrepaidIssueDateList            // Single issue purchase
    }

    private String mId;
    private String mName;
    private BundleTypeEnum mBundleType;
    private String mIssueDateFrom;
    private String mIssueDateTo;
    private boolean mIsFlexible;
    private boolean mIsRenewable;
    private boolean mIsRenewableInAppstore;
    private boolean mIsSubscription;
    private Date mBundleStartDate;
    private int mIssuesLimit;
    private String mPrepaidIssuesExpiredAfter;
    private String mItunesProductId;
    private ArrayList<Newspaper> mNewspapers;

    /**
     * Filled from the keys of mNewspaperIdTitlePair when read from the database, and grown with
     * every cid for an "all" bundle; create leaves it null.
     */
    private ArrayList<String> mNewspaperIds;
    /**
     * A LinkedHashMap, so ids and titles iterate in the order they were put in, which matches the
     * order of mNewspaperIds.
     */
    private LinkedHashMap<String, String> mNewspaperIdTitlePair;
    private ArrayList<NewspaperBundleInfo> mNewspapersBundleInfo;

    private long mOrder;
    /**
     * Stays null until setIsPurchased is called, so callers unboxing isPurchased() before that get
     * a NullPointerException.
     */
    private Boolean mIsPurchased = null;
    private ArrayList<PurchasedBundleCid> mPurchasedFlexibleCids = null;
    private String mCurrency;
    private String mBundlePrice;
    private boolean mIsDisableForPurchase;
    private boolean mIsSingleCopy;

    /**
     * Returns null, not an empty list, when the newspaper belongs to no bundle.
     */
    public static ArrayList<Bundle> getNewspaperBundles(long serviceId, String newspaperId) {
        return getBundles(NewspapersToBundlesDbAdapter.getBundles(serviceId, newspaperId));
    }

    public static ArrayList<Bundle> getBundles(long serviceId) {
        return getBundles(BundleDbAdapter.getBundles(serviceId));
    }

    /**
     * The lookup yields at most the first matching row; null when there is none.
     */
    public static Bundle getBundle(long serviceId, String bundleId) {
        ArrayList<Bundle> bundles = getBundles(BundleDbAdapter.getBundle(serviceId, bundleId));
        if (bundles == null || bundles.size() == 0) {
            return null;
        } else
            return bundles.get(0);
    }

    /**
     * Turns every cursor row into a Bundle and always closes both the cursor and the shared
     * database, so the caller must not touch the cursor afterwards. A null cursor gives null
     * without closing anything.
     */
    private static ArrayList<Bundle> getBundles(Cursor cursor) {
        if (cursor == null)
            return null;

        // The empty case returns before the try block, so it closes the cursor and database
        // itself.
        if (cursor.getCount() == 0) {
            cursor.close();
            DatabaseHelper.closeDatabase();
            return null;
        }

        ArrayList<Bundle> bundles = null;

        try {
            int serviceIdIdx = cursor.getColumnIndex("service_id");
            int idIdx = cursor.getColumnIndex("product_id");
            int nameIdx = cursor.getColumnIndex("product_name");
            int bundleTypeIdx = cursor.getColumnIndex("product_type");
            int issueDateFromIdx = cursor.getColumnIndex("issue_date_from");
            int issueDateToIdx = cursor.getColumnIndex("issue_date_to");
            int isFlexibleIdx = cursor.getColumnIndex("is_flexible");
            int isRenewableIdx = cursor.getColumnIndex("is_renewable");
            int isRenewableInAppstoreIdx = cursor.getColumnIndex("is_renewable_in_appstore");
            int isSubscriptionIdx = cursor.getColumnIndex("is_subscription");
            int bundleStartDateIdx = cursor.getColumnIndex("bundle_start_date");
            int issuesLimitIdx = cursor.getColumnIndex("issues_limit");
            int prepaidIssuesExpiredAfterIdx = cursor.getColumnIndex("prepaid_issues_expired_after");
            int itunesProductIdIdx = cursor.getColumnIndex("itunes_product_id");
            int currenyIdx = cursor.getColumnIndex("currency");
            int priceIdx = cursor.getColumnIndex("bundle_price");
            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.mServiceId = cursor.getLong(serviceIdIdx);
                bundle.setId(cursor.getString(idIdx));
                bundle.setName(cursor.getString(nameIdx));
                // The stored int is used as an index into values(). A value outside 0..3 throws
                // ArrayIndexOutOfBoundsException, and the finally block still closes the cursor.
                BundleTypeEnum type = BundleTypeEnum.values()[cursor.getInt(bundleTypeIdx)];
                bundle.setBundleTypeEnum(type);
                bundle.setIssueDateFrom(cursor.getString(issueDateFromIdx));
                bundle.setIssueDateTo(cursor.getString(issueDateToIdx));
                // Any nonzero stored int counts as true, for example 1 or -1.
                bundle.setIsFlexible(cursor.getInt(isFlexibleIdx) == 0 ? false : true);
                bundle.setIsRenewable(cursor.getInt(isRenewableIdx) == 0 ? false : true);
                bundle.setIsRenewableInAppstore(cursor.getInt(isRenewableInAppstoreIdx) == 0 ? false : true);
                bundle.setIsSubscription(cursor.getInt(isSubscriptionIdx) == 0 ? false : true);
                // The start date is kept as text and parsed with the same getDateAttrValue that
                // create uses for the XML attribute.
                bundle.setBundleStartDate(getDateAttrValue(cursor.getString(bundleStartDateIdx)));
                bundle.setIssuesLimit(cursor.getInt(issuesLimitIdx));
                bundle.setPrepaidIssuesExpiredAfter(cursor.getString(prepaidIssuesExpiredAfterIdx));
                bundle.setItunesProductId(cursor.getString(itunesProductIdIdx));
                bundle.mCurrency = cursor.getString(currenyIdx);
                bundle.mBundlePrice = cursor.getString(priceIdx);

                // Runs one extra link-table query per bundle row.
                bundle.mNewspaperIdTitlePair = NewspapersToBundlesDbAdapter.getNewspaperIdTitlePair(bundle.getId());
                // The id list is a copy of the map's keys, so later additions to one do not reach
                // the other; that is why the "all" loop below adds to both.
                bundle.setNewspaperIds(new ArrayList<String>(bundle.getNewspaperIdTitlePair().keySet()));
                
                // Created on the first row; since the cursor has at least one row here, null is
                // only returned from the empty-cursor path above.
                if(bundles == null)
                	bundles = new ArrayList<Bundle>();
                bundles.add(bundle);
                
                // ALL cid
                if(bundle.getNewspaperIdTitlePair().size() == 0){
                    // With no id/title pairs, the raw link ids are checked for the "all" marker.
                    // For example, link rows holding only "all" give an empty map but the id list
                    // ["all"], and the bundle is then expanded to every newspaper.
                    ArrayList<String> newspaperIds = NewspapersToBundlesDbAdapter.getNewspaperIds(bundle.getId());
                    if(newspaperIds != null && newspaperIds.size() > 0 && newspaperIds.contains("all")){
                        NewspaperDbAdapter adapter = GApp.sInstance.getNewspaperDbAdapter();
                        // Uses the active service's id, not this bundle's mServiceId.
                        long serviceId = Service.getActive().getId();
                        ArrayList<String> allCids = adapter.getAllNewspaperCids(serviceId);
                        ArrayList<String> titles = adapter.getNewspaperTitles(serviceId, allCids);
                        int i = 0;
                        for(String cid : allCids){
                            bundle.getNewspaperIds().add(cid);
                            // Titles are matched to cids by position. With 3 cids and 2 titles,
                            // the third cid gets "".
                            bundle.getNewspaperIdTitlePair().put(cid, (i < titles.size()) ? titles.get(i++) : "");
                        }
                    }
                }
            }
        } finally {
            cursor.close();
            DatabaseHelper.closeDatabase();
        }
        return bundles;
    }

    /**
     * Builds a bundle from one XML element's attributes without touching the database, so the
     * newspaper id list and map stay null.
     */
    public static Bundle create(long serviceId, Attributes attributes) {
        Bundle bundle = new Bundle();
        bundle.mServiceId = serviceId;

        bundle.setId(attributes.getValue("product-id"));
        bundle.setName(attributes.getValue("product-name"));
        try {
            // valueOf throws on an unknown name or a null attribute; either way the type falls
            // back to Undefined.
            bundle.setBundleTypeEnum(BundleTypeEnum.valueOf(attributes.getValue("product-type")));
        } catch (Exception ex) {
            bundle.setBundleTypeEnum(BundleTypeEnum.Undefined);
        }

        String issueDateFrom = attributes.getValue("issue-date-from");
        String issueDateFromType = attributes.getValue("issue-date-from-type");
        // The value and its type are concatenated as they are, so a missing attribute adds the
        // text "null" to the string.
        bundle.setIssueDateFrom(issueDateFrom + issueDateFromType);

        String issueDateTo = attributes.getValue("issue-date-to");
        String issueDateToType = attributes.getValue("issue-date-to-type");
        bundle.setIssueDateTo(issueDateTo + issueDateToType);

        bundle.setIsFlexible(getBoolAttrValue(attributes.getValue("is-flexible")));
        bundle.setIsRenewable(getBoolAttrValue(attributes.getValue("is-renewable")));
        bundle.setIsRenewableInAppstore(getBoolAttrValue(attributes.getValue("is-renewable-in-appstore")));
        bundle.setIsSubscription(getBoolAttrValue(attributes.getValue("is-subscription")));
        bundle.setBundleStartDate(getDateAttrValue((attributes.getValue("bundle-start-date"))));
        bundle.setIssuesLimit(getIntAttrValue(attributes.getValue("issues-limit"), 10, 0));
        bundle.setPrepaidIssuesExpiredAfter(attributes.getValue("prepaid-issues-expired-after"));
        bundle.setItunesProductId(attributes.getValue("itunes-product-id"));

        bundle.mCurrency = attributes.getValue("currency");
        bundle.mBundlePrice = attributes.getValue("bundle-price");
        return bundle;
    }

    public void setOrder(long order) {
        mOrder = order;
    }

    public long getOrder() {
        return mOrder;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public BundleTypeEnum getBundleType() {
        return mBundleType;
    }

    /**
     * Throws NullPointerException if the type was never set.
     */
    public int getBundleTypeInt() {
        return mBundleType.ordinal();
    }

    public void setBundleTypeEnum(BundleTypeEnum bundleType) {
        mBundleType = bundleType;
    }

    /**
     * Only the lower bound is checked. The result is true when the parsed mIssueDateFrom is
     * strictly earlier than ms: if it parses to 1000 ms, then ms 1000 gives false and 1001 gives
     * true. mIssueDateTo is not consulted.
     */
    public boolean isDateInBundleLimits(long ms) {
        Date dFrom = BundleAdapter.getDate(this.mIssueDateFrom);
        return (dFrom.getTime() < ms);
    }

    public String getIssueDateFrom() {
        return mIssueDateFrom;
    }

    public void setIssueDateFrom(String issueDateFrom) {
        mIssueDateFrom = issueDateFrom;
    }

    public String getIssueDateTo() {
        return mIssueDateTo;
    }

    public void setIssueDateTo(String issueDateTo) {
        mIssueDateTo = issueDateTo;
    }

    public boolean isFlexible() {
        return mIsFlexible;
    }

    public void setIsFlexible(boolean isFlexible) {
        mIsFlexible = isFlexible;
    }

    public boolean isRenewable() {
        return mIsRenewable;
    }

    public void setIsRenewable(boolean isRenewable) {
        mIsRenewable = isRenewable;
    }

    public boolean isRenewableInAppstore() {
        return mIsRenewableInAppstore;
    }

    public void setIsRenewableInAppstore(boolean isRenewableInAppstore) {
        mIsRenewableInAppstore = isRenewableInAppstore;
    }

    public boolean isSubscription() {
        return mIsSubscription;
    }

    public void setIsSubscription(boolean isSubscription) {
        mIsSubscription = isSubscription;
    }

    public Date getBundleStartDate() {
        return mBundleStartDate;
    }

    public void setBundleStartDate(Date bundleStartDate) {
        mBundleStartDate = bundleStartDate;
    }

    public int getIssuesLimit() {
        return mIssuesLimit;
    }

    public void setIssuesLimit(int issuesLimit) {
        mIssuesLimit = issuesLimit;
    }

    public String getPrepaidIssuesExpiredAfter() {
        return mPrepaidIssuesExpiredAfter;
    }

    public void setPrepaidIssuesExpiredAfter(String prepaidIssuesExpiredAfter) {
        mPrepaidIssuesExpiredAfter = prepaidIssuesExpiredAfter;
    }

    public String getItunesProductId() {
        return mItunesProductId;
    }

    public void setItunesProductId(String itunesProductId) {
        mItunesProductId = itunesProductId;
    }

    public ArrayList<Newspaper> getNewspapers() {
        return mNewspapers;
    }

    public void setNewspapers(ArrayList<Newspaper> newspapers) {
        mNewspapers = newspapers;
    }

    // Ids of newspapers involved for current bundle.
    public ArrayList<String> getNewspaperIds() {
        return mNewspaperIds;
    }

    public void setNewspaperIds(ArrayList<String> newspaperIds) {
        mNewspaperIds = newspaperIds;
    }

    public ArrayList<NewspaperBundleInfo> getNewspapersBundleInfo() {
        return mNewspapersBundleInfo;
    }

    /**
     * Returns the first info entry whose cid is "all", or null if there is none. It throws
     * NullPointerException if setNewspapersBundleInfo has not supplied a list.
     */
    public NewspaperBundleInfo getAllCidMarket() {
        for (NewspaperBundleInfo i : mNewspapersBundleInfo) {
            if (i.getCid().equals("all"))
                return i;
        }
        return null;
    }

    public void setNewspapersBundleInfo(ArrayList<NewspaperBundleInfo> newspapersBundleInfo) {
        mNewspapersBundleInfo = newspapersBundleInfo;
    }

    /**
     * Returns the live map, typed as HashMap, so callers share and can change it.
     */
    public HashMap<String, String> getNewspaperIdTitlePair() {
        return mNewspaperIdTitlePair;
    }

    public void setIsPurchased(Boolean isPurchased) {
        mIsPurchased = isPurchased;
    }

    public Boolean isPurchased() {
        return mIsPurchased;
    }

    public boolean isDisableForPurchase() {
        return mIsDisableForPurchase;
    }

    public void setIsDisableForPurchase(boolean isDisableForPurchase) {
        mIsDisableForPurchase = isDisableForPurchase;
    }

    public void setPurchasedFlexibleCids(ArrayList<PurchasedBundleCid> purchasedCids) {
        mPurchasedFlexibleCids = purchasedCids;
    }

    public ArrayList<PurchasedBundleCid> getPurchasedFlexibleCids() {
        return mPurchasedFlexibleCids;
    }

    /**
     * Derived from the bundle type and true only for PrepaidIssueDateList. It throws
     * NullPointerException if the type is unset.
     */
    public boolean isSingleCopy() {
        return this.mBundleType.equals(BundleTypeEnum.PrepaidIssueDateList );
    }

    public void setIsSingleCopy(boolean isSingleCopy) {
        this.mIsSingleCopy = isSingleCopy;
    }

    /**
     * A raw string taken from the XML or the cursor, not validated.
     */
    public String getCurrency() {
        return mCurrency;
    }

    /**
     * Kept as text, exactly as it was read, with no numeric parsing.
     */
    public String getBundlePrice() {
        return mBundlePrice;
    }
}
