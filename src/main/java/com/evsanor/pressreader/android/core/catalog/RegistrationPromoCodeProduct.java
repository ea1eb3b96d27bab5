/*
 * Holds one product offered with a registration promo code: its id, title, three price strings
 * kept as given, and a type code. The constructor turns the type text into one of three int
 * constants. The flexible-CID list starts empty and is filled by callers through the list the
 * getter returns.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;

public class RegistrationPromoCodeProduct {

    /**
     * Type codes returned by getType(); the constructor chooses one from the type text.
     */
    public static final int UNKNOWN = 0, SUBSCRIPTION = 1, BUNDLE = 2;
    private String mId;
    private String mName;
    private String mFullPrice;
    private String mDiscount;
    private String mAdjustedPrice;

    private int mType;

    private ArrayList<String> mFlexibleCids;

    public RegistrationPromoCodeProduct(final String aProductId, final String aTitle, final String aType, final String aFullPrice, final String aDiscount, final String aAdjustedPrice){
        mId = aProductId;
        mName = aTitle;
        mFullPrice = aFullPrice;
        mDiscount = aDiscount;
        mAdjustedPrice = aAdjustedPrice;

        // Matching is exact and case-sensitive: "Bundle" gives BUNDLE, "Subscription" gives
        // SUBSCRIPTION, and anything else, such as "bundle", gives UNKNOWN. aType must be
        // non-null, since equals is called on it.
        if (aType.equals("Bundle"))
            mType = BUNDLE;
        else if (aType.equals("Subscription"))
            mType = SUBSCRIPTION;
        else
            mType = UNKNOWN;

        mFlexibleCids = new ArrayList<String>();
    }

    public String getId(){
        return mId;
    }

    public String getTitle(){
        return mName;
    }

    public int getType(){
        return mType;
    }

    public String getFullPrice(){
        return mFullPrice;
    }

    public String getDiscount(){
        return mDiscount;
    }

    public String getAdjustedPrice(){
        return mAdjustedPrice;
    }

    /**
     * Returns the stored list itself, so callers add CIDs to this product directly.
     */
    public ArrayList<String> getFlexibleCids(){
        return mFlexibleCids;
    }
}
