// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves: a product's data.
package com.amazon.inapp.purchasing;

/**
 * Nothing assigns these fields, so every getter returns null in this stub; the SDK's items carry
 * the Appstore's product data.
 */
public class Item {
    public enum ItemType {CONSUMABLE, ENTITLED, SUBSCRIPTION}

    private String mSku;
    private ItemType mItemType;
    private String mPrice;
    private String mTitle;
    private String mDescription;

    public String getSku() {
        return mSku;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
