/*
 * Activity base that ties the app-wide in-app purchase service to the lifecycle: the service is
 * initialised after creation and destroyed after destruction, and activity results are offered to
 * it first.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evsanor.pressreader.android.core.iap.IapService;

public class BaseIapActivity extends BaseActivity {

    public static final String TAG = " :: BaseIapActivity ";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the service is null, the method also returns early, so results never reach super. A
        // true return from the service means it consumed the result.
        if (getIapService() == null || getIapService().handleActivityResult(requestCode, resultCode, data)) {
            Log.w(TAG, "onActivityResult handled by IABUtil.");
            return;

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getIapService() != null) {
            getIapService().destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIapService() != null) {
            getIapService().init();
        }
    }

    public IapService getIapService() {
        return GApp.sInstance.getIapService();
    }
}
