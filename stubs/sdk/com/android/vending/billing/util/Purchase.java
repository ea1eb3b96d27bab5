// Stand-in for the Google Play In-App Billing v3 helper's Purchase (no registry serves it): one purchase's sku and token.
package com.android.vending.billing.util;

public class Purchase {
    private String mSku;
    private String mToken;

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(sku " + mSku + ")";
    }
}
