/*
 * Receives purchase and item-data responses forwarded by AmazonIapObserver; it is set through
 * AmazonIapService.setIapListener.
 */
package com.evsanor.pressreader.android.core.iap;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;

public interface AmazonIapListener extends IapListener {
        public void onPurchaseResponse(PurchaseResponse purchaseResponse);

        public void onDataResponse(ItemDataResponse itemDataResponse);
}
