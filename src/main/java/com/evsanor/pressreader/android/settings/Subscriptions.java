/*
 * Shows the user's subscriptions with an auto-delivery toggle and lets the user unsubscribe from
 * one. The list adapter first loads subscriptions from the local database. Once a network check
 * passes, it loads them from the server and replaces the rows. A progress dialog covers the
 * loading, and cancelling that dialog finishes the activity. Row 0 is the toggle, or a
 * no-subscriptions notice, and rows 1 to n map to list index position - 1. After an unsubscribe
 * the adapter is recreated, which reruns the whole load. The download-service helper is bound in
 * onResume and unbound in onStop.
 */
package com.evsanor.pressreader.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.BaseListActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Subscriptions extends BaseListActivity {
    /**
     * CHOICE_TYPE is both the position of the first row (the toggle or the empty notice) and its
     * view type. Subscription rows use ITEM_TYPE.
     */
    private static final int CHOICE_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    private DownloadServiceHelper mHelper;
    /**
     * Holds whichever progress dialog is current, either the adapter's loading dialog or the
     * unsubscribe dialog. Building a new adapter or starting a new unsubscribe replaces the
     * reference.
     */
    public Dialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscriptions);
        setTitle(R.string.pref_autodelivery);
        setListAdapter(new SubscriptionsListAdapter());
        // The extra padding is applied only when both the screen-size value and the API level meet
        // their thresholds.
        if (GlobalConfiguration.SCREEN_SIZE >= 3 && Build.VERSION.SDK_INT >= 11) {
            getListView().setPadding(40, 40, 40, 40);
        }
        mHelper = new DownloadServiceHelper(this);
    }

    @Override
    protected void onResume() {
        mHelper.bindService();
        super.onResume();
    }

    @Override
    protected void onStop() {

        // If the adapter's loading dialog is the one showing, cancelling it also fires its cancel
        // listener, which sets the adapter's flag and finishes the activity.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }

        mHelper.unbindService();
        super.onStop();
    }

    /**
     * A press that lands outside the window's decor view bounds finishes the activity, the way a
     * dialog closes on an outside tap. The event is still passed on to the superclass afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) // outside
                                                                      // of
                                                                      // dialog
                                                                      // window
                                                                      // area
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                finish();
            }

        return super.dispatchTouchEvent(ev);
    }

    public void onCheckboxClicked(View view) {

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row 0 is the toggle or the notice, and getItem returns null for it and for an empty
        // list, so only real subscription rows open the unsubscribe dialog.
        if (isFinishing()) {
            return;
        }

        if (position == CHOICE_TYPE) {
            return;
        }

        final Subscription sub = (Subscription) getListAdapter().getItem(position);

        if (sub == null) {
            return;
        }

        new AlertDialog.Builder(this).setTitle(sub.getTitle()).setMessage(sub.getCountry())
                .setPositiveButton(R.string.btn_unsubscribe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The unsubscribe starts only after the network check reports a positive
                        // result. No negative handler is set here.
                        new NetworkConnectionChecker(Subscriptions.this).setPositiveResult(new BaseChecker.OnPositiveResult() {
                            @Override
                            public void onPositiveResult() {
                                mProgressDialog = ProgressDialog.show(Subscriptions.this, "", getString(R.string.dlg_processing), true);
                                mProgressDialog.setCancelable(true);

                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        sub.deleteSubscription(false, true);
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void result) {
                                        // Dismissal is guarded and any exception is swallowed,
                                        // since the activity may be finishing by the time the
                                        // background task completes.
                                        try {
                                            if (mProgressDialog.isShowing() && !isFinishing()) {
                                                mProgressDialog.dismiss();
                                            }
                                        } catch (Exception ex) {
                                        }

                                        if (!isFinishing()) {
                                            // A fresh adapter reloads from the database and then
                                            // the server, so the removed subscription drops out of
                                            // the list. It also shows its own loading dialog.
                                            setListAdapter(new SubscriptionsListAdapter());
                                        }
                                    }

                                }.execute((Void) null);
                            }

                        }).check();
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Sorts by service name, then by title within a service. This keeps each service's
     * subscriptions contiguous, which getView relies on to show a header only on the first row of
     * each run.
     */
    private final class ByServiceComparator implements Comparator<Subscription> {
        @Override
        public int compare(Subscription item1, Subscription item2) {
            int result = item1.getServiceName().compareTo(item2.getServiceName());
            if (result == 0) {
                result = item1.getTitle().compareTo(item2.getTitle());
            }
            return result;
        }
    }

    private class SubscriptionsListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private List<Subscription> mSubscriptions = null;
        /**
         * Set when the loading dialog is cancelled. Both load tasks check it, so results that
         * arrive after cancellation are dropped.
         */
        private boolean mFlag = false;

        public SubscriptionsListAdapter() {
            // The loading dialog appears as soon as the adapter is built. It stays up through the
            // database load and until the server load completes.
            mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(Subscriptions.this, "", Subscriptions.this.getText(R.string.dlg_processing), true, false,
                    null);

            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mFlag = true;
                    Subscriptions.this.finish();
                }
            });

            new AsyncTask<Void, Void, List<Subscription>>() {

                @Override
                protected List<Subscription> doInBackground(Void... params) {
                    return Subscription.loadSubscriptionsFromDb();
                }

                @Override
                protected void onPostExecute(List<Subscription> result) {
                    // The server load is chained here, so it begins only after the database rows
                    // are in place and sorted.
                    if (!mFlag) {
                        mSubscriptions = result;
                        sortByService();
                        notifyDataSetChanged();
                        loadSubscriptionsFromServer();
                    }
                }

            }.execute((Void) null);

        }

        /**
         * If the network check fails, the activity finishes. If it passes, the server list
         * replaces the database list and the loading dialog is dismissed.
         */
        private void loadSubscriptionsFromServer() {

            new NetworkConnectionChecker(Subscriptions.this).setNegativeResult(new BaseChecker.OnNegativeResult() {
                @Override
                public void onNegativeResult() {
                    Subscriptions.this.finish();
                }
            }).setPositiveResult(new BaseChecker.OnPositiveResult() {
                @Override
                public void onPositiveResult() {
                    // The check may report back after the activity has begun finishing; in that
                    // case no request is made.
                    if (isFinishing()) {
                        return;
                    }

                    new AsyncTask<Void, Void, List<Subscription>>() {

                        @Override
                        protected List<Subscription> doInBackground(Void... params) {
                            return Subscription.loadSubscriptionsFromServer();
                        }

                        @Override
                        protected void onPostExecute(List<Subscription> result) {
                            if (!mFlag) {

                                mFlag = false;

                                try {
                                    if (mProgressDialog.isShowing() && !isFinishing()) {
                                        mProgressDialog.dismiss();
                                    }
                                } catch (Exception ex) {
                                }

                                mSubscriptions = result;
                                sortByService();
                                notifyDataSetChanged();
                            }
                        }

                    }.execute((Void) null);
                }

            }).check();

        }

        private void sortByService() {
            if (mSubscriptions != null) {
                Collections.sort(mSubscriptions, new ByServiceComparator());
            }
        }

        @Override
        public int getCount() {
            // Adds one row for the toggle, and an empty or not-yet-loaded list still yields the
            // single notice row. Example: 3 subscriptions give 4 rows, and none gives 1.
            return mSubscriptions == null || mSubscriptions.isEmpty() ? 1 : mSubscriptions.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == CHOICE_TYPE || mSubscriptions == null || mSubscriptions.isEmpty()) {
                return null;
            }

            return mSubscriptions.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? CHOICE_TYPE : ITEM_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result;
            // Row 0 uses the checkbox layout only when subscriptions exist. Otherwise row 0 and
            // every subscription row use the preference layout. A new view is inflated on every
            // call, and convertView is not reused.
            if (position == CHOICE_TYPE && mSubscriptions != null && !mSubscriptions.isEmpty()) {
                result = LayoutInflater.from(Subscriptions.this).inflate(R.layout.dataaccess, parent, false);
            } else {
                result = LayoutInflater.from(Subscriptions.this).inflate(R.layout.preference, parent, false);
            }
            final boolean isChecked = GApp.sInstance.getUserSettings().isAutoDelivery();

            switch (position) {

                case CHOICE_TYPE:

                    if (mSubscriptions != null && !mSubscriptions.isEmpty()) {
                        CheckBox checkBox = (CheckBox) result.findViewById(R.id.data_access_check);
                        checkBox.setText(R.string.pref_autodelivery_caption);
                        checkBox.setChecked(isChecked);
                        checkBox.setOnCheckedChangeListener(this);
                    } else {
                        TextView title = (TextView) result.findViewById(R.id.pref_title);
                        title.setText(R.string.subscriptions_no_subscriptions_title);
                        TextView summary = (TextView) result.findViewById(R.id.pref_summary);
                        summary.setText(R.string.subscriptions_no_subscriptions_title_summary);
                        // The notice row is disabled and given an empty click listener, so tapping
                        // it does nothing.
                        result.setEnabled(false);
                        result.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }

                    break;

                default:
                    final Subscription sub = mSubscriptions.get(position - 1);
                    TextView title = (TextView) result.findViewById(R.id.pref_title);
                    title.setText(sub.getTitle());
                    TextView summary = (TextView) result.findViewById(R.id.pref_summary);
                    summary.setText(sub.getCountry());

                    // Group headers appear only when more than one service exists. The header is
                    // visible on row 1 and on any row whose service name differs, ignoring case,
                    // from the row above. Example: services [A, A, B] show headers at positions 1
                    // and 3 and hide the one at 2.
                    if (Service.getServicesCount() > 1) {
                        TextView group_header = (TextView) result.findViewById(R.id.pref_group_header);
                        group_header.setText(sub.getServiceName());

                        if (position == 1) {
                            group_header.setVisibility(View.VISIBLE);
                        } else {
                            Subscription prevSub = mSubscriptions.get(position - 2);

                            if (sub.getServiceName().compareToIgnoreCase(prevSub.getServiceName()) == 0) {
                                group_header.setVisibility(View.GONE);
                            } else {
                                group_header.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
            }

            return result;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saves the toggle to user settings on every change. getView reads it back from there
            // each time the row is built.
            GApp.sInstance.getUserSettings().setAutoDelivery(isChecked, true);
        }
    }
}
