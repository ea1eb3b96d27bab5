/*
 * Runs a device authorization check as soon as the activity is created and hands the outcome back
 * to the caller as the activity result: RESULT_OK after a positive result and RESULT_CANCELED
 * after a negative one, finishing the activity in both cases.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;

public class DeviceAuthorization extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(this);
        // The setters chain, and check() comes last, so both callbacks and the negative-result
        // message are in place before the check starts.
        checker.setPositiveResult(new BaseChecker.OnPositiveResult() {

            @Override
            public void onPositiveResult() {
                setResult(RESULT_OK);
                finish();
            }
        }).setNegativeResult(new BaseChecker.OnNegativeResult() {

            @Override
            public void onNegativeResult() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required)).check();
    }
}
