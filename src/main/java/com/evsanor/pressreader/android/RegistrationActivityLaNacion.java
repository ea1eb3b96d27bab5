/*
 * Registration flow that follows authorization with a bundle offer. Next validates and saves the
 * current page's fields before trying to register. After authorization the bundle promo list opens
 * for a result. When that list reports card details or a free bundle, the flow moves to a page
 * showing the bundle price and finishing authorization. Result 1002 finishes authorization at
 * once.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.registration.RegistrationUtils;

public class RegistrationActivityLaNacion extends RegistrationActivity {
    /**
     * Result codes the bundle promo list can return, along with EXTRA_BUNDLE_PRICE carrying the
     * price text to show.
     */
    public static final int RESULT_CC_INFO_PROVIDED = 1003;
    public static final int RESULT_FREE_BUNDLE_PURCHASED = 1004;

    public static final String EXTRA_BUNDLE_PRICE = "extra_bundle_price";

    @Override
    protected void onNextClicked() {
        // Fields are saved only after they pass validation, so an invalid page keeps the user on
        // it.
        if (mValidator.validate(mRegistrationFieldsMapping, getCurrentRootView(), mHandler)) {
            RegistrationUtils.preserveCurrentFields(mRegistrationFieldsMapping, getCurrentRootView());

            tryRegister(false);
        }
    }

    @Override
    protected void afterAuthorization() {
        // Request code 0 is passed, but onActivityResult checks only the result code.
        startActivityForResult(GApp.sInstance.getPageController().getBundlePromoList(true), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
        case 1002:
            finishAuthorization();
            break;
        case RESULT_CC_INFO_PROVIDED:
        // Both results need data carrying EXTRA_BUNDLE_PRICE, since the price text is read from
        // it.
        case RESULT_FREE_BUNDLE_PURCHASED:
            // move to the next page and show the bundle price there
            nextPage();
            ((View) mSwitcher.getCurrentView().findViewById(R.id.payment_amount).getParent()).setVisibility(View.VISIBLE);
            ((TextView) mSwitcher.getCurrentView().findViewById(R.id.payment_amount)).setText(data.getStringExtra(EXTRA_BUNDLE_PRICE));
            // Going back is hidden, and the process button is rebound so the next press finishes
            // authorization instead of registering again.
            findViewById(R.id.registration_previous_button).setVisibility(View.GONE);
            findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishAuthorization();
                }
            });
            dismissProgressDialog();

            break;
        }
    }
}
