/*
 * Holds one purchase record: a SKU, its purchase token, the store that issued it, and an optional
 * user id. The user id is set only by the four-argument constructor and stays null otherwise.
 */
package com.evsanor.pressreader.android.core.iap.model;

public class IapData {
    private String mSku;
    private String mToken;
    private IapType mIapType;
    private String userId;

    public IapData(String sku, String token, IapType iapType) {
        mSku = sku;
        mToken = token;
        mIapType = iapType;
    }

    public IapData(String sku, String token, String userId, IapType iapType) {
        this(sku, token, iapType);
        this.userId = userId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public IapType getIapType() {
        return mIapType;
    }

    public String getUserId() {
        return userId;
    }
}
