/*
 * Fetches the subscription plan list on an AsyncTask, retrying while it comes back empty, and
 * reports progress to the caller's Handler. loadSubscriptions cancels any task still held before
 * starting a fresh one. The task sends message 0 before loading and message 1 after, then message
 * 9 with the loaded flag set when plans were found, or message 10 when none were. Callers read the
 * outcome through isSubscriptionsLoaded and getSubscriptionPlans once those messages arrive.
 */
package com.evsanor.pressreader.android.registration;

import android.os.AsyncTask;
import android.os.Handler;

import com.evsanor.pressreader.android.settings.SubscriptionPlan;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RegistrationSubscriptions {

    private AtomicBoolean mIsSubscriptionsLoaded = new AtomicBoolean( false );
    private Handler mHandler;
    private List<SubscriptionPlan> mSubscriptionPlans;
    private LoadSubscriptionPlans mLoadSubscriptionPlans;

    public RegistrationSubscriptions( Handler handler ) {
        mHandler = handler;
    }

    public void loadSubscriptions() {
        if ( mLoadSubscriptionPlans != null ) {
            mLoadSubscriptionPlans.cancel( true );
        }

        mLoadSubscriptionPlans = new LoadSubscriptionPlans();
        mLoadSubscriptionPlans.execute();
    }

    public boolean isSubscriptionsLoaded() {
        return mIsSubscriptionsLoaded.get();
    }

    public List<SubscriptionPlan> getSubscriptionPlans() {
        return mSubscriptionPlans;
    }

    // class LoadSubscriptionPlans-----------------------------------------------------------------
    private class LoadSubscriptionPlans extends AsyncTask<Void, Void, Void> {

        private static final int LOAD_SUBSCRIPTION_ATTEMPTS = 3;
        private int mLoadAttempt;

        @Override
        protected void onPreExecute() {
            mHandler.sendEmptyMessage( 0 );
            mLoadAttempt = 0;
        }

        @Override
        protected Void doInBackground( Void... voids ) {
            // At most three calls are made. If all three return an empty list, the loop exits with
            // mLoadAttempt at 3 and the empty list kept.
            do {
                mSubscriptionPlans = SubscriptionPlan.getList();
                mLoadAttempt++;
            } while ( mSubscriptionPlans.size() == 0 && mLoadAttempt < LOAD_SUBSCRIPTION_ATTEMPTS );

            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) {
            mHandler.sendEmptyMessage( 1 );

            if ( mSubscriptionPlans.size() > 0 ) {
                mIsSubscriptionsLoaded.set( true );
                mHandler.sendEmptyMessage( 9 );
            }
            else {
                mHandler.sendEmptyMessage( 10 );
            }
        }
    }
}
