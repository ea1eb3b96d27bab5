/*
 * Lets the user replace stored credit card details from a dialog-styled payment screen built on
 * RegistrationActivity. onCreate starts the allowed-card load, and when it finishes,
 * afterCreditCardsLoaded fills the date, country and card spinners. Confirm validates the
 * inherited field mapping against the current root view, stores the entered values and starts
 * UpdateCCInfoTask. That task serializes the fields and posts them through
 * PRRequests.updateCreditCard on a worker thread. It then shows a toast, and on success returns
 * RESULT_CC_INFO_CHANGED, which ChangeSubscription uses to retry its pending change.
 */
package com.evsanor.pressreader.android;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.evsanor.pressreader.android.core.LocalizationHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.exceptions.ChangeCCException;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.settings.RegistrationFieldData;

public class ChangeCCInfo extends RegistrationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.payment_update_cc_info);
        setContentView(R.layout.payment);

        // A load still held in the inherited field is cancelled before a new one is created, so
        // two allowed-card loads never run side by side from this screen.
        if (mAllowedCardsTask != null) {
            mAllowedCardsTask.cancel(true);
        }
        mAllowedCardsTask = new LoadAllowedCreditCardsTask();
        mAllowedCardsTask.execute();

        findViewById(R.id.payment_btn_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        findViewById(R.id.payment_btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // Width is applied here and again on every configuration change, because a rotation
        // switches which scale factor applies.
        adjustSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustSize();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the dialog window closes the screen, but the event is still handed to
        // the superclass so normal dispatch continues.
        if (UIUtils.isTouchOutsideDialog(getWindow(),ev)) {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Only when GlobalConfiguration.SCREEN_SIZE is above 3, the window width becomes a fraction of
     * the display width: 60% in landscape, 80% otherwise. For example, a 1280 px wide landscape
     * display gives 768 px. Height is left as it is.
     */
    private void adjustSize() {
        if (GlobalConfiguration.SCREEN_SIZE > 3) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Display display = getWindowManager().getDefaultDisplay();
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            float scale = isLandscape ? 0.6f :0.8f;
            lp.width = (int) (display.getWidth() * scale);
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void afterCreditCardsLoaded() {
        initDateSpinners();
        // The country spinner is initialised with null rather than a preselected value.
        initCountrySpinner(null);
        initCreditCardsSpinner();
    }
    
    @Override
    protected ViewGroup getCurrentRootView() {
         // Prefers the view with id R.id.content and falls back to the platform content frame, so
         // validation and field preservation always get a root view to search.
         View cRootView = findViewById(R.id.content);
         cRootView = cRootView != null ? (ViewGroup)cRootView : (ViewGroup) findViewById(android.R.id.content);
         return (ViewGroup) cRootView;
    }
    
    private void cancel() {
        finish();
    }
    
    private void confirm() {
        // Validation and preservation use the same root view; when validation fails nothing is
        // stored or sent.
        boolean validationResult = mValidator.validate(mRegistrationFieldsMapping, getCurrentRootView(), mHandler);
        
        if(validationResult) {
            RegistrationUtils.preserveCurrentFields(mRegistrationFieldsMapping, getCurrentRootView());
            // The province selection is written into the state field after preserveCurrentFields,
            // so when the spinner is shown its selected item is the value the state entry carries
            // into serialization.
            if (mProvinciesSpinner != null && mProvinciesSpinner.getVisibility() == View.VISIBLE) {
                RegistrationFieldData regField = mRegistrationFieldsMapping.get(R.id.payment_credit_card_state);
                regField.setXmlEntryValue((String)mProvinciesSpinner.getSelectedItem());
            }
            new UpdateCCInfoTask().execute();
        }
    }
    
    private class UpdateCCInfoTask extends AsyncTask<Void, Void, Exception> {
        
        @Override
        protected void onPreExecute() {
            initProgressDialog();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            // The fields are serialized on the worker thread into a single string for the request.
            // Every exception is caught and returned rather than thrown, so onPostExecute on the
            // UI thread can report it.
            StringBuilder data = new StringBuilder();
            serializeRegistrationFields(data);
            Exception ex = null;
            try {
                PRRequests.updateCreditCard(data.toString());

            } catch (ChangeCCException e) {
                e.printStackTrace();
                ex = e;
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex = e;
            } catch (Exception e) {
                e.printStackTrace();
                ex = e;
            }
            return ex;
        }
        
        @Override
        protected void onPostExecute(Exception ex) {
            dismissProgressDialog();
            // Success shows a fixed message; on failure the exception's message is run through
            // LocalizationHelper before display.
            Toast.makeText(GApp.sInstance, ex == null ? getString(R.string.payment_cc_info_updated) :
                LocalizationHelper.sHelper.localize(getResources(),ex.getMessage()), Toast.LENGTH_LONG).show();
            // Only success sets the result and closes the screen; after a failure the form stays
            // open for another attempt.
            if (ex == null) {
                setResult(ChangeSubscription.RESULT_CC_INFO_CHANGED);
                finish();
            }
        }
    }
}
