/*
 * Shows a bundle purchase screen and starts the purchase from it. onCreate reads the bundle id,
 * preselected newspaper and issue date from the intent extras and loads the bundle. onResume
 * checks the network and builds the list. A flexible bundle lists its newspapers with checkboxes
 * in a BundleCidAdapter. For single-copy bundles, a click loads the newspaper's unpurchased issue
 * dates on a background task and lets the user pick one in a calendar popup. The OK button passes
 * the checked newspapers and their dates to PurchaseBundleAsyncTask, and numbered dialogs show the
 * price confirmation and the purchase result.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.adapters.BundleCidAdapter;
import com.evsanor.pressreader.android.controller.RegistrationController;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.PurchaseBundleAsyncTask;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.view.CalendarView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PurchaseBundle extends BasePurchaseBundleActivity {
    /**
     * Set when an activity result arrives so the following onResume skips the network check and
     * does not rebuild the list.
     */
    private boolean mAfterActivityResult = false;
    /**
     * Only assigned for flexible bundles; every method that reads checked items or issue dates
     * goes through it.
     */
    private BundleCidAdapter mAdapter;
    /**
     * Cache of unpurchased issue dates per newspaper id, filled by LoadIssueDatesTask so repeat
     * clicks on a newspaper skip the network request.
     */
    private HashMap<String, List<Date>> mCidsIssues;
    private RegistrationController mController;
    private CalendarView mCalendarView;
    /**
     * Only the latest date-loading task is kept, so a new click can cancel the previous one.
     */
    private LoadIssueDatesTask mLoadIssueDatesTask;
    private LoadLastIssueDateTask mLoadLastIssueDateTask;
    private String mSelectedBundleId;
    private String mSelectedNewspaperCid;
    private Long mIssueDate;
    /**
     * Newspaper ids toggled by the list callbacks: a click adds an absent id and removes a present
     * one.
     */
    private List<String> mCIDs = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCidsIssues = new HashMap<String, List<Date>>();
        mController = (RegistrationController) GApp.sInstance.getActivityController().getRegistrationController();

        Bundle extras = getIntent().getExtras();
        // Each extra falls back to null when the intent carries no extras at all.
        mSelectedBundleId = (extras != null)
                ? extras.getString("bundleId")
                : null;
        mSelectedNewspaperCid = (extras != null)
                ? extras.getString("extraSelectedNewspaperCid")
                : null;
        mIssueDate = (extras != null)
                ? extras.getLong("extraSelectedIssueDate")
                : null;
        // The bundle is looked up by id within the active service, and the title comes from it, so
        // a missing bundle id leaves nothing to show.
        mBundle = com.evsanor.pressreader.android.core.catalog.Bundle.getBundle(Service.getActive().getId(),
                mSelectedBundleId);
        setTitle(mBundle.getName());
        setContentView(R.layout.purchase_bundle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the window closes the activity, and the event is still passed on to the
        // default handling.
        if (UIUtils.isTouchOutsideDialog(getWindow(), event)) {
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from an activity result consumes the flag once, so the next ordinary resume
        // checks the network again.
        if (mAfterActivityResult) {
            mAfterActivityResult = false;
        } else {
            (new NetworkConnectionChecker(this))
                .setPositiveResult(new BaseChecker.OnPositiveResult() {
                    @Override
                    public void onPositiveResult() {
                        initView();
                    }
                })
                .setNegativeResult(new BaseChecker.OnNegativeResult() {
                    @Override
                    public void onNegativeResult() {
                        // Without a connection the screen closes as cancelled instead of showing a
                        // list it cannot fill.
                        setResult(RESULT_CANCELED);
                        finish(); // close this activity
                    }
                })
                .check();
        }
    }

    private void initView() {
        // init bundle cids list
        AdapterView<BaseAdapter> listView = (AdapterView<BaseAdapter>) findViewById(R.id.flexible_cids);
        HashMap<String, String> newspaperMap = mBundle.getNewspaperIdTitlePair();
        // The preselected newspaper's title is handed to the flexible adapter; it is null when
        // that id is not in the bundle.
        String title = newspaperMap.get(mSelectedNewspaperCid);
        ArrayList<String> cidsToPurchase = new ArrayList<String>(newspaperMap.values());

        boolean isCalendarEnabled = mBundle.isSingleCopy();
        // Flexible bundles get a checkable list that knows which newspapers are already bought and
        // whether a calendar is used; other bundles only list the titles, since all their
        // newspapers are bought together.
        BaseAdapter cidsAdapter = mBundle.isFlexible() ?
                new BundleCidAdapter(getApplicationContext(), newspaperMap, mBundle.getPurchasedFlexibleCids(), title, mIssueDate, isCalendarEnabled, mListener) :
                new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, cidsToPurchase);
        listView.setAdapter(cidsAdapter);
        if (mBundle.isFlexible()) mAdapter = (BundleCidAdapter) listView.getAdapter();
        // The list is scrolled to the preselected newspaper's position in the bundle's id list.
        int itemToSelect = mBundle.getNewspaperIds().indexOf(mSelectedNewspaperCid);
        listView.setSelection(itemToSelect);
        // For flexible bundles OK starts disabled until a newspaper is preselected or checked.
        if (mBundle.isFlexible()) {
            findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());
        }

        findViewById(R.id.purchase_bundle_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.purchase_bundle_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK starts the task with the bundle object and false; doBundlePurchase passes the
                // bundle id and true instead.
                new PurchaseBundleAsyncTask(mHandler, mBundle, getSelectedFlexibleCids(), mSelectedNewspaperCid, null)
                    .execute(false);
            }
        });
    }

    /**
     * True at once when the preselected newspaper belongs to the bundle; otherwise true only if at
     * least one row is checked. Only called for flexible bundles, where the adapter exists.
     */
    private boolean isPurchaseAvailable() {
        if (mBundle.getNewspaperIdTitlePair().containsKey(mSelectedNewspaperCid)) {
            return true;
        } else {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mAdapter.isItemChecked(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Non-flexible bundles send null, so the purchase task gets no per-newspaper selection.
     */
    private ArrayList<Pair<String, Date>> getSelectedFlexibleCids() {
        return mBundle.isFlexible() ? getCids() : null;
    }

    /**
     * Row i is paired with index i of getNewspaperIds(), so the adapter's rows must keep that
     * order. The date stays null unless the bundle is single-copy, e.g. checked rows 0 and 2 give
     * two pairs with the ids at indexes 0 and 2.
     */
    private ArrayList<Pair<String, Date>> getCids() {
        ArrayList<Pair<String, Date>> cidsDates = new ArrayList<Pair<String, Date>>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.isItemChecked(i)) {
                Date date = null;
                if (mBundle.isSingleCopy()) {
                    date = mAdapter.getIssueDate(i);
                }
                cidsDates.add(new Pair<String, Date>(mBundle.getNewspaperIds().get(i), date));
            }
        }
        return cidsDates;
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Marked before anything else so the next onResume keeps the current list instead of
        // rebuilding it.
        mAfterActivityResult = true;
        // Only result code 11 continues with the purchase; any other result only sets the flag.
        if (resultCode == 11) {
            doBundlePurchase();
        }
    }

    @Override
    protected void startRegistration() {
        mController.startRegistration(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory = LayoutInflater.from(this);
        switch (id) {
        case 1:
            View view = factory.inflate(R.layout.purchase_bundle_dialog, null);

            AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(this);
            confirmationDialogBuilder.setView(view);
            confirmationDialogBuilder.setTitle(mBundle.getName());
            confirmationDialogBuilder.setNegativeButton(R.string.btn_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            confirmationDialogBuilder.setPositiveButton(R.string.btn_purchase,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                            doBundlePurchase();
                        }
                    });
            dialog = confirmationDialogBuilder.create();
            break;
        case 2:
            view = factory.inflate(R.layout.purchase_bundle_result_dialog, null);

            AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(this);
            resultDialogBuilder.setTitle(getString(R.string.error_dialog_title));
            resultDialogBuilder.setView(view);
            resultDialogBuilder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            dialog = resultDialogBuilder.create();
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case 1:
            dialog.setTitle(mBundle.getName());
            TextView total = (TextView) dialog.findViewById(R.id.total);

            // Subtotal, discount and divider rows are only shown for flexible bundles; other
            // bundles show the total alone.
            int visibility = mBundle.isFlexible() ? View.VISIBLE : View.GONE;
            dialog.findViewById(R.id.subtotal_row).setVisibility(visibility);
            dialog.findViewById(R.id.discount_row).setVisibility(visibility);
            dialog.findViewById(R.id.divider_row).setVisibility(visibility);

            // Amounts always get two decimals and are prefixed with the currency, e.g. 12.5 in USD
            // becomes "USD 12.50".
            DecimalFormat formatter = new DecimalFormat("#0.00");
            String currency = mBundle.getCurrency();
            if (mBundle.isFlexible()) {
                ((TextView) dialog.findViewById(R.id.subtotal)).setText(currency + " "
                        + formatter.format(mBundleSubtotal));
                ((TextView) dialog.findViewById(R.id.discount)).setText(currency + " "
                        + formatter.format(mBundleDiscount));
            }
            total.setText(currency + " " + formatter.format(mBundlePrice));
            break;
        case 2:
            TextView purchaseStatus = (TextView) dialog.findViewById(R.id.purchase_status);
            // mPurchaseStatusCode is used as a string resource id, so it must name a valid string.
            purchaseStatus.setText(getString(mPurchaseStatusCode));
            break;
        }
    }

    private void doBundlePurchase() {
        new PurchaseBundleAsyncTask(mHandler, mSelectedBundleId, getSelectedFlexibleCids(), mSelectedNewspaperCid, null)
            .execute(true);
    }

    private BundleCidAdapter.OnItemClickListener mListener = new BundleCidAdapter.OnItemClickListener() {

        @Override
        public void onItemClicked(int position, String cid) {
            // Single-copy bundles need an issue date, so a click opens the date picker. Any
            // earlier load is cancelled, so the popup only shows for the latest click.
            if (mBundle.isSingleCopy()) {
                if (mLoadIssueDatesTask != null) {
                    mLoadIssueDatesTask.cancel(true);
                }
                mLoadIssueDatesTask = new LoadIssueDatesTask(position, cid);
                mLoadIssueDatesTask.execute();
            }
            
            // Recomputed after each click, since the click may have changed the checked state.
            findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());

            if (!mCIDs.contains(cid)) {
                mCIDs.add(cid);
            } else {
                mCIDs.remove(cid);
            }
        }

        @Override
        public void onSingleCopyCheckBoxClicked(int position, String cid) {
            // The stored date is cleared first, so unchecking leaves no stale date and checking
            // starts fresh.
            mAdapter.setSingleCopyIssueDate(position, null);
            // Unchecks a checked row right away; an unchecked row is only checked after
            // LoadLastIssueDateTask finds a date.
            if (mAdapter.isItemChecked(position)) {
                mAdapter.click(position);
                mAdapter.notifyDataSetChanged();

                // Posted to the UI thread so the button reads the checked state after the adapter
                // has been updated.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());
                    }
                });
            } else {
                if (mLoadLastIssueDateTask != null) {
                    mLoadLastIssueDateTask.cancel(true);
                }
                mLoadLastIssueDateTask = new LoadLastIssueDateTask(position, cid);
                mLoadLastIssueDateTask.execute();
            }

            if (!mCIDs.contains(cid)) {
                mCIDs.add(cid);
            } else {
                mCIDs.remove(cid);
            }
        }
    };

    /**
     * Loads the unpurchased issue dates of one newspaper with a progress dialog, then shows a
     * calendar popup that stores the picked date on the row and checks it. A cancelled task never
     * reaches onPostExecute.
     */
    private class LoadIssueDatesTask extends AsyncTask<Void, Void, List<Date>> {
        protected int mPosition;
        protected String mCid;

        public LoadIssueDatesTask(int position, String cid) {
            mPosition = position;
            mCid = cid;
        }

        @Override
        protected void onPreExecute() {
            initProgressDialog();
        }

        @Override
        protected List<Date> doInBackground(Void... params) {
            // A cached list is returned without a request. A failed request returns an empty list
            // that is not cached, so the next click tries again.
            List<Date> dates = mCidsIssues.get(mCid);
            if (dates == null) {
                try {
                    dates = PRRequests.getIssueDates(mCid);
                } catch (Exception e) {
                    return new ArrayList<Date>();
                }
                // Issues already bought are removed before caching, so the calendar only offers
                // dates that can still be purchased.
                dates = BundleCatalog.getNotPurchasedIssueDates(dates, mCid);
                mCidsIssues.put(mCid, dates);
            }
            return dates;
        }

        @Override
        protected void onPostExecute(List<Date> result) {
            // Nothing is touched once the activity is closing, since its views and dialogs are
            // going away.
            if (isFinishing()) {
                return;
            }
            dismissProgressDialog();
            // With no dates left to buy no popup is shown, and the row stays as it was.
            if (result.size() == 0) {
                return;
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.purchase_bundle_calendar, null, false);

            final PopupWindow popupCalendar = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (!GeneralInfo.isDialog()) {
                // Outside dialog mode the popup is the shorter screen side minus 50 pixels wide,
                // e.g. 670 on a 720 by 1280 screen.
                final int screenWidth = Math.min(UIUtils.getScreenSize().first, UIUtils.getScreenSize().second);
                popupCalendar.setWidth(screenWidth - 50);
            }
            popupCalendar.setOutsideTouchable(true);
            popupCalendar.setTouchable(true);
            popupCalendar.setFocusable(true);
            // A background drawable is set together with outside-touchable, so touches outside the
            // popup close it.
            popupCalendar.setBackgroundDrawable(new BitmapDrawable());
            
            mCalendarView = (CalendarView) layout.findViewById(R.id.calendarView);
            // The calendar opens on the first date in the list and offers only the listed dates.
            mCalendarView.setData(result.get(0), result);
            mCalendarView.updateView();

            Button buttonOk = (Button) layout.findViewById(R.id.purchase_issue_btn_ok);
            Button buttonCancel = (Button) layout.findViewById(R.id.purchase_issue_btn_cancel);

            buttonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Date date = mCalendarView.getSelectedDate();
                    popupCalendar.dismiss();

                    // The date is stored before the row is checked, so getCids reads it for this
                    // row.
                    mAdapter.setSingleCopyIssueDate(mPosition, date);

                    mAdapter.click(mPosition, true);
                    mAdapter.notifyDataSetChanged();

                    findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupCalendar.dismiss();

                    // Cancelling drops any date and unchecks the row, so no row stays checked
                    // without a date.
                    mAdapter.setSingleCopyIssueDate(mPosition, null);

                    if (mAdapter.isItemChecked(mPosition)) {
                        mAdapter.click(mPosition, false);
                        mAdapter.notifyDataSetChanged();

                    }

                    findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());
                }
            });

            // The popup is shown centred over the newspaper list, and only while the activity is
            // not closing.
            if (!popupCalendar.isShowing() && !isFinishing()) {
                popupCalendar.showAtLocation((View) findViewById(R.id.flexible_cids), Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * Reuses the cached date fetch, but instead of a calendar it stores the first date in the list
     * and checks the row. With no dates the row stays unchecked.
     */
    private class LoadLastIssueDateTask extends LoadIssueDatesTask {

        public LoadLastIssueDateTask(int position, String cid) {
            super(position, cid);
        }

        @Override
        protected void onPostExecute(List<Date> result) {
            if (isFinishing()) {
                return;
            }
            dismissProgressDialog();
            if (result.size() > 0) {
                Date date = result.get(0);
                mAdapter.setSingleCopyIssueDate(mPosition, date);
                mAdapter.click(mPosition, true);
                mAdapter.notifyDataSetChanged();

                findViewById(R.id.purchase_bundle_btn_ok).setEnabled(isPurchaseAvailable());
            }
        }
    }
}
