// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: an error, of which the app reads nothing.
package com.janrain.android.engage;

public class JREngageError {
    public JREngageError(String message) {
    }
}
