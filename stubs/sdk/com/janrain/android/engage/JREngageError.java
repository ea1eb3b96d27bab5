// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: an error with its message.
package com.janrain.android.engage;

public class JREngageError {
    private final String mMessage;

    public JREngageError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
