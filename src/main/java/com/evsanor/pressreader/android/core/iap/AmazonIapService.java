/*
 * Adapts the Amazon in-app purchasing SDK to IapService. The constructor registers a new
 * AmazonIapObserver with PurchasingManager, so every SDK callback lands there. A purchase only
 * starts the request; the result reaches the app through the observer's listener. The current user
 * is kept in the observer.
 */
package com.evsanor.pressreader.android.core.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evsanor.pressreader.android.model.IapProduct;

import java.util.HashMap;
import java.util.List;

public class AmazonIapService implements IapService {
    private AmazonIapObserver mIapObserver;
    private static final String TAG = "AmazonIapService ::";

    public AmazonIapService() {
        this.mIapObserver = new AmazonIapObserver();
        PurchasingManager.registerObserver(mIapObserver);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean checkForIapConditions(HashMap<String, String> getIssuesResponse, List<IapProduct> iapProducts) {
        boolean result = false;

        // A null product list gives false; a missing "result" entry makes get return null and
        // equals throw.
        if (iapProducts != null && getIssuesResponse.get("result").equals("10")) {
            result = true;
        }

        return result;
    }

    @Override
    public void init() {
        Log.v(TAG, "init");

    }

    @Override
    public void destroy() {
        Log.v(TAG, "destroy");
        // Detaching the listener stops forwarding; the observer stays registered and keeps logging
        // responses.
        this.mIapObserver.setListener(null);
    }

    @Override
    public void setIapListener(IapListener iapListener) {
        // Listeners of any other type are ignored, and the previous one stays.
        if (iapListener instanceof AmazonIapListener) {
            this.mIapObserver.setListener((AmazonIapListener) iapListener);
        }
    }


    @Override
    public void purchase(final Activity hostRes, final String productSku) {
        Log.v(TAG, "purchase : " + productSku);
        PurchasingManager.initiatePurchaseRequest(productSku);
    }

    @Override
    public void consume(final String productSku) {
        Log.v(TAG, "consume : " + productSku);
    }

    @Override
    public String getCurrentUser() {
        return this.mIapObserver.getCurrentUser();
    }

    @Override
    public void setCurrentUser(final String user) {
        mIapObserver.setCurrentUser(user);
    }
}
