/*
 * Runs the change-subscription screen: it loads the available plans, lets the user pick one, and
 * submits the change. After a network check, a LoadSubscriptionPlansTask fills the list, with the
 * current plan disabled and another one preselected. Confirm may first ask about the current
 * expiration date, and then either looks up a promo code or checks the print subscriber fields
 * before starting a ChangeSubscriptionTask. When the server reports missing card details,
 * ChangeCCInfo is opened, and its RESULT_CC_INFO_CHANGED result triggers the same change again.
 * The three task fields are shared with shutdown so onDestroy can cancel whatever is running, and
 * one progress dialog is shared by the promo lookup and the change.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evsanor.pressreader.android.adapters.PromoCodeBundleAdapter;
import com.evsanor.pressreader.android.adapters.SubscriptionAdapter;
import com.evsanor.pressreader.android.core.AccountStatus;
import com.evsanor.pressreader.android.core.AsyncTaskPR;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.ChangeSubscriptionTask;
import com.evsanor.pressreader.android.core.LoadSubscriptionPlansTask;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PromoCodeLookupTask;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.PromoCode;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.exceptions.CreatePaidSubscriptionException;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.settings.SubscriptionPlan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChangeSubscription extends BaseActivity {
    
    /**
     * Built from the "expirationDate" extra. When the extra is absent, the default -1 gives a
     * moment just before the epoch, so any current time is after it and the confirmation prompt is
     * skipped.
     */
    private Date mExpirationDate;
    /**
     * Holds the current plan as passed in the intent, or the subscription id from the account
     * status. It is compared against both plan names and plan ids.
     */
    private String mSubscriptionPlan = null; 
    private Dialog mProgressDialog;
    
    /**
     * Both constants are 11. onActivityResult looks only at the result code, so the request code
     * never decides whether the change is retried.
     */
    public static final int CHANGE_CC_INFO_REQUEST_CODE = 11;
    public static final int RESULT_CC_INFO_CHANGED = 11;
    
    private EditText mPromoCode;
    private EditText mPrintSubscriberId;
    private EditText mPrintSubscriberPhone;

    private ListView mSubscriptions;
    /**
     * The running tasks are kept in fields so shutdown can cancel them when the activity is
     * destroyed.
     */
    private LoadSubscriptionPlansTask mLoadSubscriptionPlansTask;
    private ChangeSubscriptionTask mChangeSubscriptionTask;
    private PromoCodeLookupTask mPromoCodeLookupTask;
    private View mLoadProgress;
    private Button mConfirmButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_subscription);
        setTitle(R.string.but_change_subscription);
            
        // A missing extra leaves this null, and it is then filled from the account status once the
        // network check passes.
        mSubscriptionPlan = getIntent().getStringExtra("subscriptionName");
        mExpirationDate = new Date(getIntent().getLongExtra("expirationDate", -1));

        mSubscriptions = (ListView) findViewById(R.id.reg_plan_list_view);
        mConfirmButton = (Button) findViewById(R.id.btn_confirm);
        mPromoCode = (EditText) findViewById(R.id.change_sub_promocode);
        mPrintSubscriberId = (EditText) findViewById(R.id.print_subscriber_id);
        mPrintSubscriberPhone = (EditText) findViewById(R.id.print_subscriber_phone);
        mLoadProgress = findViewById(R.id.subs_plan_loading);

        // Plans are loaded only after a positive network check; a negative result closes the
        // screen without loading anything.
        new NetworkConnectionChecker(this)
            .setPositiveResult( new BaseChecker.OnPositiveResult() {

                @Override
                public void onPositiveResult() {
                    // The account status is read only when the intent gave no plan; if the status
                    // is null too, no list entry matches and nothing is disabled.
                    if (mSubscriptionPlan == null) {
                        AccountStatus accountStatus = GApp.sInstance.getAccountController().getAccountStatus();
                        if (accountStatus != null) {
                            mSubscriptionPlan = accountStatus.getSubscriptionId();
                        }
                    }

                    mLoadSubscriptionPlansTask = new LoadSubscriptionPlansTask();
                    mLoadSubscriptionPlansTask.setListener(mLoadSubPlansListener);
                    mLoadSubscriptionPlansTask.execute();
                }
                
            })
            .setNegativeResult( new BaseChecker.OnNegativeResult() {

                @Override
                public void onNegativeResult() {
                    finish();
                }
                
            })
            .check();

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Once the current period has expired the change goes ahead at once. Otherwise the
                // user must confirm in a dialog that shows the expiration date in the device
                // locale, for example "Monday, 3 March 2025".
                if (new Date().after(mExpirationDate)) {
                    handleConfirmClicked();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(ChangeSubscription.this)
                                .setTitle(R.string.attention)
                                .setMessage(getString(R.string.dlg_confirm_change_subscription, new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(mExpirationDate)))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                     dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleConfirmClicked();
                                    }
                                })
                                .show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Chooses between three paths. For a non-print plan with a non-blank promo code, the promo
     * lookup runs first and its listener decides what happens next. For a print plan, each visible
     * subscriber field that is empty gets an error, and both are checked so both errors can appear
     * at once. Any other case goes straight to changeSubscription.
     */
    private void handleConfirmClicked() {
        SubscriptionPlan selectedPlan = getSubscriptionPlan();
        boolean isPrintSubscription = selectedPlan != null && selectedPlan.isPrintSubscription();

        if (!isPrintSubscription && mPromoCode.getText().toString().trim().length() > 0) {
            mPromoCodeLookupTask = new PromoCodeLookupTask(mPromoCode.getText().toString().trim());
            mPromoCodeLookupTask.setListener(mPromoCodeLookupListener);
            mPromoCodeLookupTask.execute();
        } else {
            boolean canConfirm = true;

            if (isPrintSubscription) {
                if (mPrintSubscriberId.getVisibility() == View.VISIBLE && Extensions.isNullOrEmpty(mPrintSubscriberId.getText().toString())) {
                    canConfirm = false;
                    mPrintSubscriberId.setError(getString(R.string.error_empty_print_subscriber_id));
                }
                if (mPrintSubscriberPhone.getVisibility() == View.VISIBLE && Extensions.isNullOrEmpty(mPrintSubscriberPhone.getText().toString())) {
                    canConfirm = false;
                    mPrintSubscriberPhone.setError(getString(R.string.error_empty_print_subscriber_phone));
                }
            }

            if (canConfirm) {
                changeSubscription();
            }
        }
    }

    /**
     * When no adapter or no plan is selected, createChangeSubscriptionTask returns null and the
     * confirm does nothing.
     */
    private void changeSubscription() {
        mChangeSubscriptionTask = createChangeSubscriptionTask();
        if (mChangeSubscriptionTask != null) {
            mChangeSubscriptionTask.execute();
        }
    }
    
    private AsyncTaskPR.Listener mLoadSubPlansListener = new AsyncTaskPR.Listener() {

        @Override
        public void onPreExecute(Object sender) {
            // The list and confirm button are hidden while plans load, so a confirm cannot be made
            // against an empty or half-built list.
            mSubscriptions.setVisibility(View.GONE);
            mConfirmButton.setVisibility(View.GONE);
            mLoadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Object sender, Throwable exception, boolean canceled) {
            
            // The sender is the plan list. When it is null or empty, no adapter is set, but the
            // views are still restored below.
            List<SubscriptionPlan> subscrList = (List<SubscriptionPlan>) sender;
            if (subscrList != null && !subscrList.isEmpty()) {

                int selectedItemPos = 0;
                int disableItemPos = -1;
                // Print plans are counted from the end of the list, so entries at or past this
                // offset are print plans. Their disabled position is shifted by one, presumably
                // because the adapter has an extra row before them. Example: 5 plans with 2 print
                // plans give offset 3, and a match at index 3 disables position 4.
                int paperSubscriptionOffset = subscrList.size() - SubscriptionPlan.getsPrintSubscriptionCount();
                int subscriptionListSize = subscrList.size();

                for (int i = 0; i < subscriptionListSize ; i++) {
                    SubscriptionPlan plan = subscrList.get(i);
                    if ((plan.getName().equals(mSubscriptionPlan) || plan.getId().equals(mSubscriptionPlan))) {
                        disableItemPos = i;
                        if (i >= paperSubscriptionOffset) {
                            disableItemPos++;
                        }
                        // The preselected entry must differ from the disabled current plan. A
                        // match at index 0 selects index 1, and any other match selects index 0. A
                        // single-plan list keeps 0. Without a match, nothing is disabled and index
                        // 0 is selected.
                        if (subscriptionListSize == 1) {
                            selectedItemPos = 0;
                        } else {
                            selectedItemPos = i == 0 ? 1 : i >= 1 ? 0 : selectedItemPos;
                        }
                        break;
                    }
                }

                SubscriptionAdapter.SubscriptionChangedListener scl = new SubscriptionAdapter.SubscriptionChangedListener() {

                    @Override
                    public void onSubscriptionChanged(int position) {
                        final ListView selectionRoot = (ListView) findViewById(R.id.reg_plan_list_view);
                        final SubscriptionPlan plan = (SubscriptionPlan) selectionRoot.getAdapter().getItem(position);
                        // The field visibility update is posted with a 128 ms delay rather than
                        // applied inside the adapter callback. Print plans hide the promo code and
                        // show the subscriber id. The phone field appears only when the custom
                        // "show_print_subscription_phone" setting is true, and its hint comes from
                        // a custom label with a string-resource fallback.
                        selectionRoot.postDelayed(new Runnable() {
                            public void run() {
                                if (mPromoCode != null) {
                                    mPromoCode.setVisibility(plan.isPrintSubscription() ? View.GONE : View.VISIBLE);
                                }
                                if (mPrintSubscriberId != null) {
                                    mPrintSubscriberId.setVisibility(plan.isPrintSubscription() ? View.VISIBLE : View.GONE);
                                }
                                if(mPrintSubscriberPhone != null) {
                                    boolean showPhone = GApp.sInstance.getUserSettings().getCustom().getBoolean("show_print_subscription_phone", false);
                                    mPrintSubscriberPhone.setVisibility(showPhone && plan.isPrintSubscription() ? View.VISIBLE : View.GONE);
                                    mPrintSubscriberPhone.setHint(GApp.sInstance.getUserSettings().getCustom().getString("print_subscription_phone_label", getString(R.string.print_subscriber_phone_hint)));
                                }
                            }
                        }, 128);
                    }
                };

                SubscriptionAdapter adapter = new SubscriptionAdapter(GApp.sInstance.getApplicationContext(), subscrList, scl);
                adapter.setSelectedItemPosition(selectedItemPos);
                adapter.disableSelection(disableItemPos);

                mSubscriptions.setAdapter(adapter);
            }

            mSubscriptions.setVisibility(View.VISIBLE);
            mConfirmButton.setVisibility(View.VISIBLE);
            mLoadProgress.setVisibility(View.GONE);
        }
    };
    
    private AsyncTaskPR.Listener mChangeSubscriptionListener = new AsyncTaskPR.Listener() {

        @Override
        public void onPreExecute(Object sender) {
            // The progress dialog is not created once the activity is finishing, so a late
            // callback does not attach a dialog to a closing window.
            if (!isFinishing()) {
                initProgressDialog();
            }
        }

        @Override
        public void onPostExecute(Object sender, Throwable exception, boolean canceled) {
            dismissProgressDialog();

            // The sender carries the Boolean outcome, and null counts as failure. A failure
            // without an exception shows no message at all.
            Boolean property = sender == null ? false : (Boolean) sender;
            if (!property) {
                String errorMessage = getString(R.string.error_change_subscription);
                if (exception != null) {
                    // A CreatePaidSubscriptionException means the card details need updating. The
                    // dialog offers ChangeCCInfo for a result, and onActivityResult retries the
                    // change if the card update succeeds.
                    if (exception instanceof CreatePaidSubscriptionException) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ChangeSubscription.this)
                                    .setMessage(GApp.sInstance.getString(R.string.dlg_no_valid_cc_info))
                                    .setCancelable(true)
                                    .setPositiveButton(GApp.sInstance.getString(R.string.payment_update_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(GApp.sInstance.getPageController().getChangeCCInfo(), CHANGE_CC_INFO_REQUEST_CODE);
                                        }
                                    })
                                    .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            }
                        });
                    } else {
                        // The generic change-subscription error is used whenever the exception has
                        // no localized message.
                        String localized = exception.getLocalizedMessage();
                        if (localized != null) {
                            errorMessage = localized;
                        }
                        showAlertDialog(errorMessage);
                    }
                }
            } else {
                // On success, the cached catalog of the active service is deleted when one loads.
                // The local store page is then opened with FLAG_ACTIVITY_CLEAR_TOP and "action"
                // set to 3, and this screen closes.
                Catalog catalog = Catalog.dryLoad(Service.getActive());
                if (catalog != null) {
                    catalog.delete();
                }
                Intent actionSearch = GApp.sInstance.getPageController().getLocalStore().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                actionSearch.putExtra("action", 3);
                startActivity(actionSearch);
                finish();
            }
        }
    };
    
    private AsyncTaskPR.Listener mPromoCodeLookupListener = new AsyncTaskPR.Listener() {

        @Override
        public void onPreExecute(Object sender) {
           if (!isFinishing()) {
                initProgressDialog();
           }
        }


        @Override
        public void onPostExecute(Object sender, Throwable exception, boolean canceled) {
            dismissProgressDialog();
            // The sender is the promo code lookup result.
            final PromoCode promoCode = (PromoCode) sender;
            
            // A code that exists goes straight to the normal change with the selected plan. A code
            // that is tied to bundle products instead lists them for a single choice. Anything
            // else is reported as a wrong promo code.
            if (promoCode.isExists()) {
                changeSubscription();
                
            } else if (promoCode.getSubscriptions() != null 
                    && promoCode.getSubscriptions().size() > 0) {

                ListAdapter adapter = new PromoCodeBundleAdapter(promoCode.getSubscriptions());
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangeSubscription.this);
                builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The chosen bundle product's id replaces the selected plan, and the print
                        // flag is always false on this path. The promo code and subscriber fields
                        // are still sent as typed.
                        mChangeSubscriptionTask = new ChangeSubscriptionTask(
                                ((RegistrationPromoCodeProduct)promoCode.getSubscriptions().get(whichButton)).getId(), 
                                mPromoCode.getText().toString().trim(), 
                                false,
                                mPrintSubscriberId.getText().toString().trim(),
                                mPrintSubscriberPhone.getText().toString().trim());
                        mChangeSubscriptionTask.setListener(mChangeSubscriptionListener);
                        mChangeSubscriptionTask.execute();
                        dialog.dismiss();
                    }

                });
                builder.setTitle(getString(R.string.pref_subscriptions));
                builder.show();
                
            } else {
                showAlertDialog(getString(R.string.error_wrong_promo_code));
            }
        }
    };

    /**
     * Returns null when no plan is selected. Otherwise it sends the plan id, the trimmed promo
     * code, the plan's print flag and the trimmed subscriber id and phone, with the shared change
     * listener attached.
     */
    private ChangeSubscriptionTask createChangeSubscriptionTask() {
        ChangeSubscriptionTask task = null;
        SubscriptionPlan selectedPlan = getSubscriptionPlan();
        
        if (selectedPlan != null) {
            task = new ChangeSubscriptionTask(selectedPlan.getId(),
                    mPromoCode.getText().toString().trim(), 
                    selectedPlan.isPrintSubscription(),
                    mPrintSubscriberId.getText().toString().trim(), 
                    mPrintSubscriberPhone.getText().toString().trim());
            task.setListener(mChangeSubscriptionListener);
        }
        return task;
    }
    
    private SubscriptionPlan getSubscriptionPlan() {
        SubscriptionPlan selectedPlan = null;
        // Before the plans have loaded, or after an empty result, the list has no adapter and this
        // returns null.
        SubscriptionAdapter adapter = (SubscriptionAdapter)mSubscriptions.getAdapter();
        if (adapter != null) {
            selectedPlan = adapter.getCurrentSubscriptionPlan();
        } 
        return selectedPlan;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (UIUtils.isTouchOutsideDialog(getWindow(),ev)) {
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CC_INFO_CHANGED from the card update screen triggers a retry; every other
        // result is ignored.
        switch (resultCode) {
        case RESULT_CC_INFO_CHANGED :
            changeSubscription();
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        shutdown();
    }
    
    /**
     * Each task is cancelled and its field cleared, so no cancelled task stays referenced after
     * the activity is gone.
     */
    private void shutdown() {
        if (mLoadSubscriptionPlansTask != null) {
            mLoadSubscriptionPlansTask.cancel(true);
        }
        mLoadSubscriptionPlansTask = null;
        
        if (mChangeSubscriptionTask != null) {
            mChangeSubscriptionTask.cancel(true);
        }
        mChangeSubscriptionTask = null;
        
        if (mPromoCodeLookupTask != null) {
            mPromoCodeLookupTask.cancel(true);
        }
        mPromoCodeLookupTask = null;
    }
    
    private void dismissProgressDialog() {
        // The dialog is dismissed and the reference cleared only while it is showing and the
        // activity is not finishing; otherwise the reference is kept.
        if (mProgressDialog != null && mProgressDialog.isShowing() 
                && !isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    private void initProgressDialog() {
        // The dialog is created on the UI thread because the listeners may call this from outside
        // it.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(
                        ChangeSubscription.this, 
                        "", 
                        getString(R.string.dlg_processing), 
                        true, 
                        true, 
                        null);
                // Cancelling the progress dialog, for example with back, closes the whole screen
                // rather than only the dialog.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true for the search key consumes it while processing is shown;
                        // all other keys get default handling.
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                });
            }
        });
    }
    
    private void showAlertDialog(final String msg) {
        // The error dialog is not cancelable, so it can only be closed with its OK button.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                new AlertDialog.Builder(ChangeSubscription.this)
                    .setTitle(R.string.dlg_title_error)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                    })
                    .show();
            }
        });
    }
}
