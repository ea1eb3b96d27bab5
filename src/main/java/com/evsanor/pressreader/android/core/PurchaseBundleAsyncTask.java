/*
 * Buys a newspaper bundle, or only checks it, off the UI thread and reports each outcome to the
 * caller's Handler as numbered messages. Message 0 goes out before the work and message 1 after
 * it, with result messages in between. Before anything else doInBackground asks the registration
 * controller whether purchases happen on an external site; if so, it only sends message 4 with a
 * browser intent and stops. Otherwise a purchase calls PRRequests.purchaseBundle and maps the
 * returned status string to a message, while an availability check sends the looked-up status as
 * message 7. Two failure statuses save the purchase inputs to GApp's purchase bundle history.
 */
package com.evsanor.pressreader.android.core;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.controller.RegistrationController;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.NonFlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.model.Extensions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PurchaseBundleAsyncTask extends AsyncTask<Boolean, Void, Void> {

    /**
     * This prefix is matched case-insensitively with startsWith; the other two constants are
     * matched exactly.
     */
    private static final String BUNDLE_ALREADY_APPLIED = "Promocode not applied:";
    private static final String CANNOT_CREATE_SUBSCRIPTION = "cannot create subscription";
    private static final String CREDIT_CARD_REQUIRED = "credit card required";
    private Handler mHandler;
    private BundlePurchaseStatus mPurchaseStatus;
    private ArrayList<Pair<String, Date>> mNewspaperCids;
    private String mBundleId;
    private String mSelectedNewspaperCid;
    private boolean mIsPurchase;
    private boolean mIsExternalPurchase;
    private String mPromoCode;
    /**
     * Holds a string resource id for the last error, or 0 after a successful purchase.
     */
    private int mPurchaseStatusCode;
    private int mBundleIdInt;

    public PurchaseBundleAsyncTask(Handler handler, String bundleId, ArrayList<Pair<String, Date>> newspaperCids, String mSelectedNewspaperCid, String promoCode) {
        super();
        mHandler = handler;
        mNewspaperCids = newspaperCids;
        mBundleId = bundleId;
        this.mSelectedNewspaperCid = mSelectedNewspaperCid;
        mPromoCode = promoCode;
        // Parsed once here, with 0 passed as the tryParse fallback; both request calls and message
        // 3's arg1 use this int, while the external URL and the saved history use the original
        // string.
        mBundleIdInt = Extensions.tryParse(mBundleId, 0);
        mPurchaseStatus = null;
    }

    public PurchaseBundleAsyncTask(Handler handler, Bundle bundle, ArrayList<Pair<String, Date>> newspaperCids, String selectedCid, String mPromoCode) {
        this(handler, bundle.getId(), newspaperCids, selectedCid, mPromoCode);

        // A non-flexible bundle gets a local status carrying its price, and this preset status
        // makes an availability check skip the remote lookup below.
        if (!bundle.isFlexible()) {
            mPurchaseStatus = new NonFlexibleBundlePurchaseStatus("", bundle.getBundlePrice());
        }
    }

    @Override
    protected void onPreExecute() {
        mHandler.sendEmptyMessage(0);
    }

    // params[0] == true = purchase now;
    // params[0] == false = only check availability
    @Override
    protected Void doInBackground(Boolean... params) {
        // A null params array counts as a purchase; otherwise params[0] decides, so callers must
        // pass at least one Boolean.
        mIsPurchase = (params == null || params[0]);
        mIsExternalPurchase = externalPurchase();
        if (!mIsExternalPurchase) {
            if (mIsPurchase) {
                try {
                    // The saved history is cleared before each new purchase, so only a purchase
                    // that ends in one of the two subscription or card statuses below leaves one
                    // behind.
                    GApp.sInstance.setPurchaseBundleHistory(null);
                    mPurchaseStatus = PRRequests.purchaseBundle(mBundleIdInt, mNewspaperCids, mSelectedNewspaperCid, mPromoCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    mPurchaseStatusCode = R.string.error_ordering_issue;
                    if (e instanceof HttpRequestHelper.ResponseException) {
                        if (100 == ((HttpRequestHelper.ResponseException) e).getResponseErrorCode()) {
                            mPurchaseStatusCode = R.string.error_response_100;
                        }
                    } else {
                        mPurchaseStatusCode = R.string.error_purchase_bundle;
                    }
                    sendErrorMessage(mPurchaseStatusCode);
                }

                if (mPurchaseStatus != null) {
                    // Status dispatch: a status containing "OK:" sends message 3 with the cid list
                    // and the bundle id in arg1. The two exact subscription and card statuses
                    // store the history and send 6 or 5. A status starting with the
                    // already-applied prefix sends 8. Any other status sends nothing beyond the
                    // final message 1.
                    if (mPurchaseStatus.getStatus().contains("OK:")) {
                        Message completeMsg = mHandler.obtainMessage(3, mNewspaperCids);
                        completeMsg.arg1 = mBundleIdInt;
                        mHandler.sendMessage(completeMsg);
                        mPurchaseStatusCode = 0;
                    } else if (CANNOT_CREATE_SUBSCRIPTION.equals(mPurchaseStatus.getStatus()) || CREDIT_CARD_REQUIRED.equals(mPurchaseStatus.getStatus())) {
                        Service activeService = Service.getActive();
                        // Message 6 goes out when there is no active service or it was not
                        // explicitly activated; otherwise message 5 carries the full status
                        // object.
                        if (activeService == null || !activeService.isExplicitlyActivated()) {
                            storePortBundlePurchase();
                            mHandler.sendEmptyMessage(6);
                        } else {
                            storePortBundlePurchase();
                            Message msg = mHandler.obtainMessage(5);
                            msg.obj = mPurchaseStatus;
                            mHandler.sendMessage(msg);
                        }
                    } else if (mPurchaseStatus.getStatus().toLowerCase().startsWith(BUNDLE_ALREADY_APPLIED.toLowerCase())) {
                        mHandler.sendEmptyMessage(8);
                    }
                } else {
                    // Reached whenever no status object exists, including after an exception when
                    // no status was preset by the constructor.
                    sendErrorMessage(R.string.error_purchase_bundle);
                }
            } else {
                if (mPurchaseStatus == null) { // this is not a local purchase, do remote lookup
                    try {
                        mPurchaseStatus = PRRequests.lookupBundle(mBundleIdInt, mNewspaperCids);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // sent even if the lookup failed, then with a null status
                final Message message = mHandler.obtainMessage(7);
                message.obj = mPurchaseStatus;
                mHandler.sendMessage(message);
            }
        }

        return null;
    }

    private void storePortBundlePurchase() {
        // Copies the bundle id string, the cid list, the selected cid and the promo code into GApp
        // so the purchase inputs stay available after this task ends.
        GApp.PurchaseBundleHistory purchaseBundleHistory = new GApp.PurchaseBundleHistory();
        purchaseBundleHistory.mBundle = mBundleId;
        purchaseBundleHistory.mCids = mNewspaperCids;
        purchaseBundleHistory.mSelectedCid = mSelectedNewspaperCid;
        purchaseBundleHistory.mPromoCode = mPromoCode;
        GApp.sInstance.setPurchaseBundleHistory(purchaseBundleHistory);
    }

    @Override
    protected void onPostExecute(Void result) {
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Message 2 carries the string resource id, boxed as an Integer, in obj.
     */
    private void sendErrorMessage(int statusCode) {
        Message completeMsg = mHandler.obtainMessage(2);
        completeMsg.obj = statusCode;
        mHandler.sendMessage(completeMsg);
    }

    private boolean externalPurchase() {
        // Class.cast throws ClassCastException if the activity controller's registration
        // controller is not a RegistrationController.
        final RegistrationController controller = RegistrationController.class.cast(GApp.sInstance.getActivityController().getRegistrationController());
        if (controller.isExternalPurchase()) {
            String purchaseUrl = controller.externalPurchaseUrl();
            // Builds comma-separated lists of cids and yyyyMMdd dates in one pass; a null date is
            // skipped, so DateList can hold fewer entries than CIDs and the two lists cannot be
            // paired by position.
            String cids = "";
            String dates = "";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            for (Pair<String, Date> news : mNewspaperCids) {
                String cid = news.first;
                Date date = news.second;
                // When no cid was selected, the first cid becomes the main one, and the field
                // keeps that value for the rest of the task.
                if (mSelectedNewspaperCid == null) {
                    mSelectedNewspaperCid = cid;
                }
                if (!cids.equals("")) {
                    cids += ",";
                }
                cids += cid;
                if (date != null) {
                    if (!dates.equals("")) {
                        dates += ",";
                    }
                    dates += simpleDateFormat.format(date);
                }
            }
            // The parameters are appended with no separator before CIDs, so the controller's URL
            // must already end where a query parameter can start. For cids a and b, with one null
            // date and bundle 7, the tail reads CIDs=a,b&mainCID=a&BundleID=7&DateList= followed
            // by the one date.
            purchaseUrl += "CIDs=" + cids;
            purchaseUrl += "&mainCID=" + mSelectedNewspaperCid;
            purchaseUrl += "&BundleID=" + mBundleId;
            if (!dates.equals("")) {
                purchaseUrl += "&DateList=" + dates;
            }
            Message completeMsg = mHandler.obtainMessage(4);
            completeMsg.obj = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl));
            mHandler.sendMessage(completeMsg);
            // Returning true makes doInBackground skip both the purchase and the availability
            // paths.
            return true;
        } else {
            return false;
        }
    }

}
