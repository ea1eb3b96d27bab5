/*
 * Shows the signed-in account's subscription plan and, when it applies, the next payment date,
 * inside a dialog-styled activity. On creation it lays out the views and wires the
 * change-subscription button, then checks the network. A positive result starts a background load
 * of the account status; a negative one closes the screen. The loaded values fill the fields that
 * the button later reads, so a click before loading finishes sends no subscription name and no
 * expiration.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.configuration.AppConfigurationBase;
import com.evsanor.pressreader.android.core.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubscriptionStatus extends BaseActivity {

    /**
     * Filled from the loaded account status; the button sends it as the subscription name to the
     * change screen.
     */
    private String mSubscriptionId;
    private String mSubscriptionPlan;
    /**
     * Expiration date from the account status; may stay null, and it is also what the next-payment
     * line shows.
     */
    private Date   mSubscriptionExpiration;

    private TextView mSubscriptionDateNextPayment;
    private TextView mSubscriptionName;
    private View     mLoadProgress;
    private View     mSubscriptionStatus;

    /**
     * Background load started only after the network check succeeds.
     */
    private LoadAccountStatus mLoadAccountStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.subscription_my_account);
        setContentView(R.layout.subscription_status);

        mLoadProgress = findViewById(R.id.subs_status_loading);
        mSubscriptionStatus = findViewById(R.id.subscription_status);
        mSubscriptionName = (TextView)findViewById(R.id.subscription_name);
        mSubscriptionDateNextPayment = (TextView)findViewById(R.id.subscription_date_next_payment);

        Button btnChangeSubscription = (Button)findViewById(R.id.btn_subscription_change);
        // With bundle support the button shows the current subscriptions text and leads to the
        // bundle list instead of the change screen.
        btnChangeSubscription.setText(getString(GApp.sInstance.getAppConfiguration().isBundlesSupport()
                                                                                    ? R.string.pref_current_subscriptions
                                                                                    : R.string.but_change_subscription));
        btnChangeSubscription.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final AppConfigurationBase appConfig = GApp.sInstance.getAppConfiguration();
                // The registration URL, which is not trimmed, replaces the update URL when web
                // registration is on; a non-empty result opens in a browser.
                String updateSubsurl = appConfig.getUpdateSubscriptionWebUrl().trim();
                if (appConfig.isWebRegistration()) {
                    updateSubsurl = appConfig.getRegistrationUrl();
                }

                if (!updateSubsurl.equals("")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(updateSubsurl));
                    startActivity(i);
                } else {
                    Intent intent;
                    if (appConfig.isBundlesSupport()) {
                        intent = GApp.sInstance.getPageController().getPurchasedBundleList();
                    } else {
                        intent = GApp.sInstance.getPageController().getChangeSubscription();
                        intent.putExtra("subscriptionName", mSubscriptionId);
                        // Expiration goes in as epoch milliseconds and is left out when unknown.
                        if (mSubscriptionExpiration != null)
                            intent.putExtra("expirationDate", mSubscriptionExpiration.getTime());
                    }
                    startActivity(intent);
                }
                // The screen closes after either path, so it is not on the back stack behind the
                // opened page.
                finish();
            }
        });

        new NetworkConnectionChecker(this)
            .setPositiveResult(new BaseChecker.OnPositiveResult() {
                @Override
                public void onPositiveResult() {
                    mLoadAccountStatus = new LoadAccountStatus();
                    mLoadAccountStatus.execute();
                }
            })
            .setNegativeResult(new BaseChecker.OnNegativeResult() {
                @Override
                public void onNegativeResult() {
                    finish();
                }
            })
            .check();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the dialog window closes the screen, and the event is still dispatched
        // normally afterwards.
        if (UIUtils.isTouchOutsideDialog(getWindow(), ev)) {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }


    private class LoadAccountStatus extends AsyncTask<Void, Void, AccountStatus> {
        /**
         * Number of back-to-back tries, with no delay between them, before giving up on the
         * account status.
         */
        private static final int MAX_LOAD_ATTEMPTS = 3;

        @Override
        protected void onPreExecute() {
            // Shows the spinner and hides the status block until the result arrives.
            mLoadProgress.setVisibility(View.VISIBLE);
            mSubscriptionStatus.setVisibility(View.GONE);
        }

        @Override
        protected AccountStatus doInBackground(Void... params) {
            AccountStatus accountStatus;

            // Returns the first non-null status; three null results in a row give null.
            for (int i = 0; i < MAX_LOAD_ATTEMPTS; i++) {
                accountStatus = GApp.sInstance.getAccountController().getAccountStatus();
                if (accountStatus != null)
                    return accountStatus;
            }
            return null;
        }

        @Override
        protected void onPostExecute(AccountStatus accountStatus) {
            mLoadProgress.setVisibility(View.GONE);
            // The status block is shown even on a null result, which leaves the layout's default
            // texts in place.
            mSubscriptionStatus.setVisibility(View.VISIBLE);

            if (accountStatus != null) {
                mSubscriptionPlan = accountStatus.getSubscriptionPlan();
                mSubscriptionId = accountStatus.getSubscriptionId();
                mSubscriptionExpiration = accountStatus.getExpirationDate();
                mSubscriptionName.setText(mSubscriptionPlan);
                // The payment date is shown only when an expiration exists, has not passed
                // (exactly now still counts), credits remain, and the plan is not free.
                if (mSubscriptionExpiration != null
                        && !new Date().after(mSubscriptionExpiration)
                        && accountStatus.getRemainigCredits() != 0
                        && !accountStatus.isFree()) {
                    // Pattern gives the full weekday, day number, full month name and four-digit
                    // year, in the device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault());
                    mSubscriptionDateNextPayment.setText(formatter.format(accountStatus.getExpirationDate()));
                } else {
                    hideNextPaymentDate();
                }
            }
        }

        /**
         * Hides the wrapper row of the next-payment line; the null check covers layouts that lack
         * that view.
         */
        private void hideNextPaymentDate() {
            View vNextPayment = findViewById(R.id.subscription_date_next_payment_view);
            if (vNextPayment != null)
                vNextPayment.setVisibility(View.GONE);
        }
    }

}
