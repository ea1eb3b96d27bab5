/*
 * Implements IapService over IabHelper, the Google Play billing helper. init creates the helper
 * only when the app configuration enables Google Play billing, then starts its asynchronous setup;
 * later calls rely on that helper. A purchase launches the helper's flow with RC_REQUEST and the
 * listener set through setIapListener. The hosting activity must pass its activity results to
 * handleActivityResult so the helper can finish the flow and call that listener. consume and
 * consumeAsync both look up the SKU in the inventory and consume it only if it is owned, the first
 * with a blocking query and the second with an asynchronous one.
 */
package com.evsanor.pressreader.android.core.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.model.IapProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GooglePlayIapService implements IapService {

    private static final String TAG = "GooglePlayIapService :: ";

    // Helper object
    private IabHelper mHelper;
    /**
     * Purchase result callback; stays null until setIapListener receives a listener of this type.
     */
    private IabHelper.OnIabPurchaseFinishedListener mListener;

    public static final int RC_REQUEST = 10005; // arbitrary request code for the purchase flow

    @Override
    public void init() {
        Log.w(TAG, "Initing helper.");

        final AppConfigurationBase configuration = GApp.sInstance.getAppConfiguration();
        // mHelper stays null when billing is disabled; handleActivityResult checks for that, but
        // the other methods do not.
        if (configuration.isGooglePlayIapSupport()) {
            mHelper = new IabHelper(GApp.sInstance.getApplicationContext(), configuration.getGooglePlayIapPublicKey());
            mHelper.enableDebugLogging(true);

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.w(TAG, "Setup finished.");

                    // A failed setup is only logged; the helper stays assigned.
                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result);
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        Log.w(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        // Cleared after dispose so that handleActivityResult returns false instead of reaching a
        // disposed helper.
        mHelper = null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Short-circuits to false when billing is off or the helper is gone; true means the helper
        // took this result.
        return GApp.sInstance.getAppConfiguration().isGooglePlayIapSupport() && mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void purchase(final Activity activity, final String sku) {
        // flagEndAsync clears the helper's async-in-progress flag, so a launch isn't refused
        // because an earlier operation left it set.
        mHelper.flagEndAsync();
        doPurchase(activity, sku, mListener);
    }

    @Override
    public boolean checkForIapConditions(HashMap<String, String> getIssuesResponse, List<IapProduct> iapProducts) {
        return iapProducts != null && getIssuesResponse.get("result").equals("10");
    }

    @Override
    public void setIapListener(IapListener iapListener) {
        // Listeners of any other type are ignored, and the previous one stays.
        if (iapListener instanceof IabHelper.OnIabPurchaseFinishedListener) {
            mListener = (IabHelper.OnIabPurchaseFinishedListener) iapListener;
        }
    }

    @Override
    public void consume(final String sku) {
        Log.w(TAG, "Starting consume procedure");
        try {
            // Blocking inventory query for just this SKU, without SKU details; the double-brace
            // list is an anonymous ArrayList holding only sku.
            Inventory mInventory = mHelper.queryInventory(false, new ArrayList<String>() {{
                add(sku);
            }});
            if (mInventory.hasPurchase(sku)) {
                Log.w(TAG, "do consume for : " + sku);
                try {
                    // Looper.prepare throws if this thread already has a looper; that is caught
                    // and printed.
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHelper.consumeAsync(mInventory.getPurchase(sku),
                        new IabHelper.OnConsumeFinishedListener() {

                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                Log.w(TAG, "onConsumeFinished : " + result.getMessage());
                                try {
                                    Looper.loop();
                                    Looper.myLooper().quit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public String getCurrentUser() {
        return "";
    }

    @Override
    public void setCurrentUser(String user) {
    }


    /**
     * Same lookup as consume but chained through callbacks: the inventory query result triggers
     * the consume, and both outcomes are only logged.
     */
    public void consumeAsync(final String sku) {
        Log.w(TAG, "Starting consume procedure");
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.w(TAG, "onQueryInventoryFinished : " + result.getMessage());

                if (inventory.hasPurchase(sku)) {
                    Log.w(TAG, "do consume for : " + sku);
                    mHelper.consumeAsync(inventory.getPurchase(sku),
                            new IabHelper.OnConsumeFinishedListener() {

                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    Log.w(TAG, "onConsumeFinished : " + result.getMessage());
                                }
                            }
                    );
                }
            }
        });
    }

    private void doPurchase(Activity activity, String sku, IabHelper.OnIabPurchaseFinishedListener listener) {
        mHelper.flagEndAsync();
        // RC_REQUEST identifies this flow's activity result for handleActivityResult.
        mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                listener, "");
    }


    public void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
    }
}
