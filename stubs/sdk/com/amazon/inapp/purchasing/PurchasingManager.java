// Stand-in for the Amazon In-App Purchasing SDK (v1), which no registry serves. There is no Appstore here, so it
// answers unpaid: every user-id, purchase and update request fails and nothing is granted. Responses are posted to
// the main thread, as the SDK delivers them.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

public final class PurchasingManager {
    private static final String TAG = "PurchasingManager";
    /** The user id the stand-in reports; never null, because the app compares it with equals. */
    private static final String NO_USER = "";
    private static PurchasingObserver sObserver;

    private PurchasingManager() {
    }

    /**
     * Unlike the SDK, which answers a registration with onSdkAvailable, this stub never calls that
     * callback.
     */
    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateGetUserIdRequest() {
        final GetUserIdResponse response = new GetUserIdResponse(newRequestId(),
                GetUserIdResponse.GetUserIdRequestStatus.FAILED, null);
        post(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(response);
            }
        });
        return response.getRequestId();
    }

    public static String initiatePurchaseRequest(String sku) {
        Log.i(TAG, "purchase of " + sku + " not available");
        final PurchaseResponse response = new PurchaseResponse(newRequestId(), NO_USER,
                PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        post(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(response);
            }
        });
        return response.getRequestId();
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(newRequestId(), NO_USER,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED, Collections.<Receipt>emptySet(),
                Collections.<String>emptySet(), offset, false);
        post(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(response);
            }
        });
        return response.getRequestId();
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void post(Runnable callback) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
