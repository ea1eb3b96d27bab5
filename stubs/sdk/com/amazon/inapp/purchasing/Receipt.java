// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves: a purchase receipt.
package com.amazon.inapp.purchasing;

/**
 * Nothing assigns these fields, so every getter returns null in this stub, unlike the SDK's
 * receipts.
 */
public class Receipt {
    private String mSku;
    private Item.ItemType mItemType;
    private SubscriptionPeriod mSubscriptionPeriod;
    private String mPurchaseToken;

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
