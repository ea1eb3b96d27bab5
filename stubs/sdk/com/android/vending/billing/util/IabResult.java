// Stand-in for the Google Play In-App Billing v3 helper's IabResult (no registry serves it): a response code with its
// message, in the form "message (response: code:description)" that OrderHelper reads.
package com.android.vending.billing.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Kept verbatim, unlike the real class, which appends " (response: code:description)"
        // itself, so callers here pass that text in.
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
