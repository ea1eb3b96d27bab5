// Stand-in for the Google Play In-App Billing v3 helper (IabHelper), which apps copy into their tree and no registry
// serves. There is no billing service here, so it answers unpaid: setup and purchases report "Billing Unavailable",
// the inventory is always empty and nothing is ever owned or consumed.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsanor.pressreader.android.core.iap.IapListener;

import java.util.List;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener extends IapListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(unavailable());
    }

    public void dispose() {
    }

    /**
     * Always false in this stub; the real helper returns true for a result carrying its own
     * purchase request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    /**
     * The real helper throws IllegalStateException when setup has not succeeded; this stub reports
     * Billing Unavailable to the listener instead.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        if (mDebugLog) Log.d(TAG, "purchase of " + sku + " not available");
        if (listener != null) listener.onIabPurchaseFinished(unavailable(), null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        return new Inventory();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(unavailable(), new Inventory());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned (response: 8:Item not owned)"));
    }

    private static IabResult unavailable() {
        return new IabResult(3, "Billing service unavailable on device. (response: 3:Billing Unavailable)");
    }
}
