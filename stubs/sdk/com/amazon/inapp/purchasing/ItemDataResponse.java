// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves: the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Nothing assigns these fields, so every getter returns null in this stub; the SDK fills them from
 * the Appstore.
 */
public class ItemDataResponse {
    public enum ItemDataRequestStatus {SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED}

    private String mRequestId;
    private Set<String> mUnavailableSkus;
    private ItemDataRequestStatus mStatus;
    private Map<String, Item> mItemData;

    public String getRequestId() {
        return mRequestId;
    }

    public Set<String> getUnavailableSkus() {
        return mUnavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
