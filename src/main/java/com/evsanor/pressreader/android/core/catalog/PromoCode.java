/*
 * Result of a promo code check: whether the code exists, whether it is free, and a list of
 * registration promo-code products.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;

public class PromoCode {

    private boolean mExists;

    private boolean mFree;

    protected ArrayList<RegistrationPromoCodeProduct> mPromocodeSubscriptions;

    public boolean isExists() {
        return mExists;
    }

    public void setExists(boolean exists) {
        mExists = exists;
    }

    public boolean isFree() {
        return mFree;
    }

    public void setFree(boolean free) {
        mFree = free;
    }

    /**
     * Created on the first call, so callers get a non-null list and each call adds to the same
     * instance.
     */
    public ArrayList<RegistrationPromoCodeProduct> getSubscriptions() {
        if (mPromocodeSubscriptions == null) {
            mPromocodeSubscriptions = new ArrayList<>();
        }
        return mPromocodeSubscriptions;
    }
}
