// Stand-in for the Janrain Engage social sign-in SDK, which no registry serves: the callbacks the app implements.
package com.janrain.android.engage;

import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

/**
 * Callbacks for sign-in and sharing; JREngage.showAuthenticationDialog in these stubs answers only
 * through jrEngageDialogDidFailToShowWithError, never a success.
 */
public interface JREngageDelegate {
    void jrEngageDialogDidFailToShowWithError(JREngageError error);

    void jrAuthenticationDidNotComplete();

    void jrAuthenticationDidSucceedForUser(JRDictionary authInfo, String provider);

    void jrAuthenticationDidFailWithError(JREngageError error, String provider);

    void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response, String payload,
                                          String provider);

    void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error, String provider);

    void jrSocialDidNotCompletePublishing();

    void jrSocialDidCompletePublishing();

    void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider);

    void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error, String provider);
}
