/*
 * Checks a promo code through PRRequests on a background thread and returns the server's PromoCode
 * result.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.PromoCode;

public class PromoCodeLookupTask extends AsyncTaskPR<Void, Void, PromoCode> {
    private final String mPromoCode;

    public PromoCodeLookupTask(String promoCode) {
        super();
        mPromoCode = promoCode;
    }

    @Override
    protected PromoCode doInBackground(Void... params) {
        PromoCode promoCoreResult = PRRequests.checkPromoCode(mPromoCode);
        // A code that is neither free nor existing still returns its result, but an error built
        // from error_wrong_promo_code is set through setException.
        if (!promoCoreResult.isFree() && !promoCoreResult.isExists()) {
            setException(new RuntimeException(GApp.sInstance.getString(R.string.error_wrong_promo_code)));
        }
        return promoCoreResult;
    }

}
