// Stand-in for the Gigya socialize SDK, which no registry serves: an error code and message.
package com.gigya.socialize;

public class GSResponse {
    private final int mErrorCode;
    private final String mErrorMessage;

    public GSResponse(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
