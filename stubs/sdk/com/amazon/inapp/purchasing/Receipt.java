// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves: a purchase receipt.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final Item.ItemType mItemType;
    private final SubscriptionPeriod mSubscriptionPeriod;
    private final String mPurchaseToken;

    public Receipt(String sku, Item.ItemType itemType, SubscriptionPeriod subscriptionPeriod, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mSubscriptionPeriod = subscriptionPeriod;
        mPurchaseToken = purchaseToken;
    }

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
