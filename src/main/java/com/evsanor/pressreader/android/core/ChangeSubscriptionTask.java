/*
 * Runs a subscription-plan change off the main thread by passing the plan ID, promo code and
 * print-subscriber details to PRRequests.changeSubscription and returning its Boolean result. All
 * inputs are fixed at construction.
 */
package com.evsanor.pressreader.android.core;

public class ChangeSubscriptionTask extends AsyncTaskPR<Void, Void, Boolean> {
	
    private final String mSubscriptionPlanID;
    private final String mPromoCode;
    private final boolean mIsPrintSubscription;
    private final String mPrintSubscriberId;
    private final String mPrintSubscriberPhone;

    public ChangeSubscriptionTask(String subscriptionPlanID, String promoCode, boolean isPrintSubscription,
        String printSubscriberId, String printSubscriberPhone) {
        super();

        mSubscriptionPlanID = subscriptionPlanID;
        mPromoCode = promoCode;
        mIsPrintSubscription = isPrintSubscription;
        mPrintSubscriberId = printSubscriberId;
        mPrintSubscriberPhone = printSubscriberPhone;
    }
	
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return PRRequests.changeSubscription(mSubscriptionPlanID,
                                                 mPromoCode,
                                                 mIsPrintSubscription,
                                                 mPrintSubscriberId,
                                                 mPrintSubscriberPhone);
        }
        catch (Throwable th) {
            // Any Throwable, including runtime errors, is handed to setException instead of
            // propagating, and the method then falls through to return false. A caller therefore
            // sees false both for a refused change and for a thrown error, and must check the
            // stored exception to tell the two apart.
            setException(th);
        }

        return false;
    }
}
