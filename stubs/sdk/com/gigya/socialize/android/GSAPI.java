// Stand-in for the Gigya socialize SDK, which no registry serves. Social sign-in is not available here: the login UI
// reports that to the listener's onError and no provider or server is contacted.
package com.gigya.socialize.android;

import android.app.Activity;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;

public class GSAPI {
    public static final int ERROR_NOT_AVAILABLE = 500001;

    public GSAPI(String apiKey, Activity activity) {
    }

    public void logout() {
    }

    public void showLoginUI(GSObject params, GSLoginUIListener listener, Object context) {
        listener.onError(new GSResponse(ERROR_NOT_AVAILABLE, "Social sign-in is not available"), context);
    }
}
