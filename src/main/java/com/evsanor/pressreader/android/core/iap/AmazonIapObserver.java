/*
 * Receives Amazon in-app purchasing SDK callbacks and drives the user and purchase-updates
 * exchange. When the SDK becomes available it asks for the user id. GetUserIdAsyncTask stores that
 * id and then requests purchase updates from the offset saved in a SharedPreferences file named
 * after the user. Each purchase-updates response is handled in PurchaseUpdatesAsyncTask, which
 * logs receipts, saves the returned offset and requests the next page while more remain. Item-data
 * and purchase responses go straight to the listener when one is set. The current user id links
 * these steps, since it selects the preference file.
 */
package com.evsanor.pressreader.android.core.iap;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evsanor.pressreader.android.GApp;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

public class AmazonIapObserver extends BasePurchasingObserver {

    private static final String START_DATE = "startDate";
    /**
     * Key of the stored purchase-updates offset in each user's preference file; it is read back to
     * resume updates where the last page ended.
     */
    public static final String OFFSET = "offset";
    private AmazonIapListener mListener;
    /**
     * User id from the SDK, null until set; it doubles as the SharedPreferences file name, so
     * changing it switches which stored offset is used.
     */
    private String mCurrentUser;

    public String getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.mCurrentUser = currentUser;
    }

    public static final int MSG_PURCHASE_RESPONSE = 0;
    public static final int MSG_REQUEST_DATA_MSG = 1;
    private static final String TAG = "Amazon-IAP :: ";

    /**
     * Needs GApp.sInstance to exist already, since the base observer is given its application
     * context.
     */
    public AmazonIapObserver() {
        super(GApp.sInstance.getApplicationContext());
    }

    public void setListener(AmazonIapListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

        // Handled in an AsyncTask; the follow-up purchase-updates request is made from its
        // onPostExecute.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
        // The listener may be null, for example after AmazonIapService.destroy clears it; the
        // response is then only logged.
        if (mListener != null) {
            mListener.onDataResponse(itemDataResponse);
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        if (mListener != null) {
            mListener.onPurchaseResponse(purchaseResponse);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

        // Each page of updates, including pages requested by the task itself, comes back here and
        // starts a new task.
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
    }

    /**
     * Logs the unavailable SKUs and the details of each returned item.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

        @Override
        protected Void doInBackground(final ItemDataResponse... params) {
            final ItemDataResponse itemDataResponse = params[0];

            switch (itemDataResponse.getItemDataRequestStatus()) {
                // No break: execution falls through, so the available items are logged after the
                // unavailable SKUs.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that can not be purchased are listed here.
                    for (final String s : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    for (final String key : items.keySet()) {
                        final Item i = items.get(key);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                                i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));

                    }
                    break;
                // A failed request logs nothing here.
                case FAILED:
                    break;
            }
            return null;
        }
    }

    /**
     * Maps a purchase status to a boolean: true for SUCCESSFUL and ALREADY_ENTITLED, false for
     * every other status.
     */
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            final PurchaseResponse purchaseResponse = params[0];


            String userId = getCurrentUser();

            // A response for a different user switches the current user and requests purchase
            // updates from that user's stored offset, defaulting to the beginning.
            if (!purchaseResponse.getUserId().equals(userId)) {
                setCurrentUser(purchaseResponse.getUserId());
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(GApp.sInstance.getSharedPreferences(getCurrentUser(), 0).getString(OFFSET, Offset.BEGINNING.toString())));
            }

            // Obtained after any user switch, so both refer to the new user's preference file.
            SharedPreferences settings = getSharedPreferencesForCurrentUser();
            SharedPreferences.Editor e = getSharedPreferencesEditor();
            boolean result = false;

            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    printReceipt(purchaseResponse.getReceipt());
                    result = true;
                    break;
                case FAILED:
                    result = false;
                    break;
                case ALREADY_ENTITLED:
                    final String requestId = purchaseResponse.getRequestId();

                    result = true;
                    break;
                case INVALID_SKU:
                    result = false;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {

            }
        }
    }

    /**
     * Processes one page of purchase updates only if it belongs to the current user; a page for
     * another user leaves result false.
     */
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];

            SharedPreferences.Editor e = getSharedPreferencesEditor();
            String userId = getCurrentUser();
            Boolean result = false;
            if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
            } else {
                // Revoked SKUs are only logged here; each iteration commits the editor.
                for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
                    Log.v(TAG, "Revoked Sku:" + sku);
                    e.commit();
                }

                switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                    case SUCCESSFUL:

                        // Track the subscription periods with the latest start date
                        SubscriptionPeriod mostGreatestSubscriptionPeriod = null;
                        // Collects every period that shares the latest start date seen so far.
                        // Example with start days 5, 9, 9, 3: after 5 the list is [5]; 9 is later,
                        // so it resets to [9]; the second 9 ties and gives [9, 9]; 3 is neither
                        // later nor equal and is dropped.
                        LinkedList<SubscriptionPeriod> greatestSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
                        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            final String sku = receipt.getSku();
                            switch (receipt.getItemType()) {
                                case ENTITLED:
                                    e.putBoolean("", true);
                                    e.commit();
                                    break;
                                case SUBSCRIPTION:
                                    SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                                    Date date = subscriptionPeriod.getStartDate();
                                    // Date.after is strict, so an equal start date takes this
                                    // branch and only the equals check keeps it.
                                    if (mostGreatestSubscriptionPeriod != null && !date.after(mostGreatestSubscriptionPeriod.getStartDate())) {
                                        // Not the most recent, keep it only if it starts at the same time
                                        if (date.equals(mostGreatestSubscriptionPeriod.getStartDate())) {
                                            greatestSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
                                        }
                                    } else {
                                        // Newer start date
                                        greatestSubscriptionPeriods.clear();
                                        mostGreatestSubscriptionPeriod = subscriptionPeriod;
                                        greatestSubscriptionPeriods.add(mostGreatestSubscriptionPeriod);
                                    }
                                    break;
                            }

                            // Every receipt is logged, whatever its item type.
                            printReceipt(receipt);

                        }
                        if (mostGreatestSubscriptionPeriod != null) {
                            for (final SubscriptionPeriod subscriptionPeriod : greatestSubscriptionPeriods) {
                                if (subscriptionPeriod.getEndDate() != null) {
                                    break;
                                }
                            }
                            e.commit();
                        }
                        // Saved after the receipts are handled, so the next request, here or after
                        // the next user id response, resumes after this page.
                        Offset newOffset = purchaseUpdatesResponse.getOffset();
                        e.putString(OFFSET, newOffset.toString());
                        e.commit();

                        // When more pages remain, the new request's response returns through
                        // onPurchaseUpdatesResponse, so paging repeats until isMore is false.
                        if (purchaseUpdatesResponse.isMore()) {
                            // Request the next page of purchase updates
                            Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
                            PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                        }

                        result = true;
                        break;
                    // A failed page stores no offset, so the next request starts again from the
                    // previously saved one.
                    case FAILED:
                        result = false;
                        break;
                }
            }
            return
                    result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {

            }
        }
    }

    /**
     * Stores the SDK user id in the background, then starts purchase updates on the main thread.
     */
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            final GetUserIdResponse getUserIdResponse = params[0];
            Boolean result = false;

            // Only a successful response changes the current user; otherwise the previous value
            // stays and no updates are requested.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                final String currentUserId = getUserIdResponse.getUserId();
                setCurrentUser(currentUserId);
                result = true;
            } else {
                Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
            }
            return
                    result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                // Mode 0 is private. With no saved offset the request starts at Offset.BEGINNING,
                // so a new user gets updates from the start.
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(GApp.sInstance.getApplicationContext().getSharedPreferences(getCurrentUser(), 0).getString(OFFSET, Offset.BEGINNING.toString())));
            }
        }
    }


    /**
     * Logs the item type, SKU and subscription period of a receipt for tracing.
     */
    private void printReceipt(Receipt r) {
        Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
    }

    /**
     * Preference file named by the current user id, opened in private mode (0).
     */
    private SharedPreferences getSharedPreferencesForCurrentUser() {
        SharedPreferences settings = GApp.sInstance.getSharedPreferences(getCurrentUser(), 0);
        return settings;
    }


    private SharedPreferences.Editor getSharedPreferencesEditor() {
        // Returns a new editor on each call, so writes must be committed through the same editor
        // to persist.
        return getSharedPreferencesForCurrentUser().edit();
    }
}
