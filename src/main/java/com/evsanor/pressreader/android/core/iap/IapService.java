/*
 * Common contract for each store's billing back end: lifecycle, purchase and consume by SKU,
 * activity-result forwarding, a check over an issues response and a product list, a result
 * listener and the store's current user.
 */
package com.evsanor.pressreader.android.core.iap;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.model.IapProduct;

import java.util.HashMap;
import java.util.List;

public interface IapService {
    void init();

    void destroy();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void purchase(final Activity activity, final String productSku);

    void consume(final String productSku);

    boolean checkForIapConditions(HashMap<String, String> getIssuesResponse, List<IapProduct> products);

    void setIapListener(IapListener listener);

    String getCurrentUser();

    void setCurrentUser(String currentUser);
}
