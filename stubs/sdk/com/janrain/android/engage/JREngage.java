// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves. Social sign-in is not available here:
// the authentication dialog reports that to the delegate and no provider or server is contacted.
package com.janrain.android.engage;

import android.app.Activity;

public class JREngage {
    private final JREngageDelegate mDelegate;

    private JREngage(JREngageDelegate delegate) {
        mDelegate = delegate;
    }

    public static JREngage initInstance(Activity activity, String appId, String tokenUrl, JREngageDelegate delegate) {
        return new JREngage(delegate);
    }

    public static void blockOnInitializationIo() {
    }

    public void showAuthenticationDialog(Activity fromActivity, boolean skipReturningUserLandingPage) {
        mDelegate.jrEngageDialogDidFailToShowWithError(new JREngageError("Social sign-in is not available"));
    }
}
